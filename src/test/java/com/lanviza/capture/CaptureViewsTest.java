/*
 * Checks two views that draw another view's content into a canvas. TextureCaptureView draws the
 * Bitmap its TextureView gives, and GlCaptureView reads pixels from a GLSurfaceView. Each test
 * draws into a 4-by-4 white Bitmap and reads pixel (3, 3), so white there means the view drew
 * nothing.
 */
package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureViewsTest {

	private Activity activity;
	private Bitmap capture;
	private Canvas canvas;

	@Before
	public void prepare() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		capture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		capture.eraseColor(Color.WHITE);
		canvas = new Canvas(capture);
	}

	@Test
	public void textureContentIsDrawnIntoTheCapture() {
		// getBitmap is overridden to hand back a full green frame, since a plain TextureView here
		// has no frame, as the next test relies on.
		TextureView texture = new TextureView(activity) {
			@Override
			public Bitmap getBitmap() {
				Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
				frame.eraseColor(Color.GREEN);
				return frame;
			}
		};
		TextureCaptureView view = new TextureCaptureView(activity);
		view.setTexture(texture);

		view.draw(canvas);

		assertEquals(Color.GREEN, capture.getPixel(3, 3));
	}

	@Test
	public void textureWithoutAFrameAndGlSourceWithoutASizeDrawNothing() {
		TextureCaptureView textureView = new TextureCaptureView(activity);
		// A plain TextureView has no frame to give, and the GLSurfaceView below is never laid out,
		// so it has no size; neither case may touch the canvas.
		textureView.setTexture(new TextureView(activity));
		textureView.draw(canvas);

		new GlCaptureView(activity, new GLSurfaceView(activity)).draw(canvas);

		assertEquals(Color.WHITE, capture.getPixel(3, 3));
	}

	@Test
	public void glDrawReturnsWhenTheReadFailsOrItsThreadIsPaused() throws Exception {
		// No renderer, so no GL thread: queueing the read fails at once.
		final GLSurfaceView unstarted = new GLSurfaceView(activity);
		// Laid out to 4 by 4 so the draw gets past the no-size case and actually tries the read.
		unstarted.layout(0, 0, 4, 4);
		// A paused GL thread holds the read and never runs it.
		final GLSurfaceView paused = new GLSurfaceView(activity) {
			@Override
			public void queueEvent(Runnable r) {
			}
		};
		paused.layout(0, 0, 4, 4);
		// The draws run on a thread of their own, so a draw that blocks shows up as that thread
		// still being alive after the 10-second join instead of hanging the test.
		Thread drawing = new Thread(new Runnable() {
			@Override
			public void run() {
				new GlCaptureView(activity, unstarted).draw(canvas);
				new GlCaptureView(activity, paused).draw(canvas);
			}
		});
		// A daemon thread, so a draw that is stuck for good does not keep the JVM from exiting
		// once the test has failed.
		drawing.setDaemon(true);
		drawing.start();
		drawing.join(10000);

		assertFalse(drawing.isAlive());
		assertEquals(Color.WHITE, capture.getPixel(3, 3));
	}
}
