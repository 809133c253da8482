/*
 * Lists the hooks a capturer reports through: GL pixel frames with read latency, finished bitmaps
 * with blocked regions and optional view lists, and wrapping of surface holders.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import com.lanviza.util.BlockedRegions;

import java.util.List;

/**
 * Receives the results of a screen capture.
 */
public interface CaptureCallback {
	void onFrameRead(CapturedFrame frame, long latencyMs);

	void onBitmap(Bitmap bitmap, BlockedRegions result);

	void onBitmapWithViews(Bitmap bitmap, BlockedRegions result, List list);

	SurfaceHolder wrapHolder(SurfaceHolder current);
}
