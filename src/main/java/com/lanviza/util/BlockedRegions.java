package com.lanviza.util;

import android.graphics.Rect;

import java.util.ArrayList;

/**
 * The on-screen bounds of the blocked views of a capture.
 */
public class BlockedRegions extends ArrayList<Rect> {
}
