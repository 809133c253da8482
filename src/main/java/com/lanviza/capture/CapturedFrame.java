package com.lanviza.capture;

/**
 * A pixels data frame representing the state of the current frame buffer.
 */
public class CapturedFrame {
	/**
	 * Public and mutable. ScreenshotRequest.toBitmap converts a copy and leaves this array as read.
	 */
	public int[] pixels;

	private int width;
	private int height;

	/**
	 * pixels is expected to hold width * height entries.
	 */
	public CapturedFrame(int[] pixels, int width, int height) {
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	public int[] getPixels() {
		return pixels;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
