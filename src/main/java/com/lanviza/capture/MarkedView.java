package com.lanviza.capture;

import android.graphics.Rect;
import android.view.View;

/**
 * A view marked with a key, with its on-screen bounds at capture time.
 */
public class MarkedView {
	public final String key;
	public final View view;
	public final Rect bounds;

	public MarkedView(String key, View view, Rect bounds) {
		this.key = key;
		this.view = view;
		this.bounds = bounds;
	}
}
