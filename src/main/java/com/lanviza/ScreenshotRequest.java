package com.lanviza;

import android.graphics.Bitmap;

import com.lanviza.capture.CapturedFrame;
import com.lanviza.util.GlUtils;

/**
 * A labelled screenshot, held either as a bitmap or as captured GL pixels.
 */
public class ScreenshotRequest {
	private String label;
	private String data;
	private Bitmap screenshot;
	private CapturedFrame capture;

	public ScreenshotRequest(String label, String data) {
		this.label = label;
		this.data = data;
	}

	public String getLabel() {
		return label;
	}

	public String getData() {
		return data;
	}

	/**
	 * A captured GL frame takes priority over a stored bitmap. Returns null when neither is set.
	 */
	public Bitmap toBitmap() {
		Bitmap bitmap = null;
		if (capture != null) {
			// Converts into a new array and leaves capture.pixels as read, so each call gives the
			// same bitmap.
			int[] pixels = GlUtils.convertGlPixels(capture.getPixels(), capture.getWidth(), capture.getHeight());
			bitmap = Bitmap.createBitmap(pixels, capture.getWidth(), capture.getHeight(), Bitmap.Config.ARGB_8888);
		} else {
			if (null != screenshot) {
				bitmap = Bitmap.createBitmap(screenshot);
			}
		}
		return bitmap;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public ScreenshotRequest setScreenshot(Bitmap screenshot) {
		this.screenshot = screenshot;
		return this;
	}

	public void setCapture(CapturedFrame capture) {
		this.capture = capture;
	}

}
