/*
 * Checks, under Robolectric with native graphics, how ScreenshotRequest turns its two kinds of
 * input into a Bitmap. The first input is a Bitmap set through setScreenshot, and the second is a
 * CapturedFrame of GL pixels set through setCapture; each test calls toBitmap and reads back size
 * and pixels.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.lanviza.capture.CapturedFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotRequestTest {

	@Test
	public void screenshotBecomesACopyOfItsBitmap() {
		Bitmap screenshot = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		screenshot.eraseColor(Color.GREEN);

		// The Bitmap passed in is expected back as a different object of the same 3-by-2 size and
		// colour.
		Bitmap bitmap = new ScreenshotRequest("menu", "").setScreenshot(screenshot).toBitmap();

		assertNotSame(screenshot, bitmap);
		assertEquals(3, bitmap.getWidth());
		assertEquals(Color.GREEN, bitmap.getPixel(2, 1));
	}

	@Test
	public void glPixelsBecomeAnUprightArgbBitmap() {
		// glReadPixels' RGBA bytes read as ints: 0xAABBGGRR. GL's first row is the bottom one.
		int red = 0xff0000ff;
		int blue = 0xffff0000;
		int green = 0xff00ff00;
		ScreenshotRequest request = new ScreenshotRequest("game", "");
		// Rows come bottom first: {red, green} is GL's bottom row and {blue, blue} its top, so
		// once flipped the bitmap's top row is blue and its bottom row is red then green.
		request.setCapture(new CapturedFrame(new int[] {red, green, blue, blue}, 2, 2));

		Bitmap bitmap = request.toBitmap();

		assertEquals(Color.BLUE, bitmap.getPixel(0, 0));
		assertEquals(Color.BLUE, bitmap.getPixel(1, 0));
		assertEquals(Color.RED, bitmap.getPixel(0, 1));
		assertEquals(Color.GREEN, bitmap.getPixel(1, 1));
	}
}
