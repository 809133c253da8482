package com.lanviza.util;

import android.graphics.Bitmap;
import android.opengl.GLException;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Turns pixels read from GL into bitmap pixels.
 */
public class GlUtils {

	/**
	 * Returns a new array with the rows in reverse order, as GL's first row is the bottom one, and
	 * red and blue swapped in each pixel, as GL's RGBA bytes read as ints give ABGR.
	 */
	public static int[] convertGlPixels(int[] pixels, int width, int height) {
		int[] converted = new int[width * height];
		for (int row = 0; row < height; row++) {
			int from = row * width;
			int to = (height - row - 1) * width;
			for (int col = 0; col < width; col++) {
				int pixel = pixels[from + col];
				converted[to + col] = (pixel & 0xff00ff00) | ((pixel << 16) & 0x00ff0000) | ((pixel >> 16) & 0xff);
			}
		}
		return converted;
	}

	/**
	 * Reads the rectangle from the current GL surface. Returns null where the read fails.
	 */
	public static Bitmap createBitmapFromGLSurface(int x, int y, int width, int height, GL10 gl) {
		int[] pixels = new int[width * height];
		IntBuffer buffer = IntBuffer.wrap(pixels);
		buffer.position(0);
		try {
			gl.glReadPixels(x, y, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		}
		catch (GLException e) {
			return null;
		}
		return Bitmap.createBitmap(convertGlPixels(pixels, width, height), width, height, Bitmap.Config.ARGB_8888);
	}
}
