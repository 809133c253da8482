/*
 * Lets a surface's drawing be seen again. lockCanvas gives the caller a canvas on an off-screen
 * bitmap sized to the real canvas. unlockCanvasAndPost copies that bitmap onto the real canvas,
 * posts it and swaps the two bitmaps, so the posted frame is kept. drawTo draws that kept frame
 * into a capture from any thread, sharing the object's lock with the swap. Locks and unlocks must
 * come in pairs, since unlock uses the canvas the last lock stored.
 */
package com.lanviza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Hands every call on to the wrapped holder, but gives lockCanvas callers a canvas on a bitmap of
 * its own, so that the last posted frame can be drawn again into a capture.
 */
public class WrappedSurfaceHolder implements SurfaceHolder {
	private final SurfaceHolder holder;
	private Canvas target;
	/**
	 * drawing takes the frame being drawn and posted holds the last frame. They trade places on
	 * each post, so no bitmap is made while sizes stay the same.
	 */
	private Bitmap drawing;
	private Bitmap posted;

	public WrappedSurfaceHolder(SurfaceHolder holder) {
		this.holder = holder;
	}

	/**
	 * Draws the last posted frame, and nothing before the first.
	 */
	public synchronized void drawTo(Canvas canvas) {
		if (posted != null) {
			canvas.drawBitmap(posted, 0, 0, null);
		}
	}

	@Override
	public Canvas lockCanvas() {
		return wrap(holder.lockCanvas());
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return wrap(holder.lockCanvas(dirty));
	}

	private Canvas wrap(Canvas canvas) {
		target = canvas;
		if (canvas == null) {
			return null;
		}
		if (drawing == null || drawing.getWidth() != canvas.getWidth() || drawing.getHeight() != canvas.getHeight()) {
			drawing = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		}
		return new Canvas(drawing);
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		// The canvas argument is not used; the frame comes from drawing.
		target.drawBitmap(drawing, 0, 0, null);
		holder.unlockCanvasAndPost(target);
		synchronized (this) {
			Bitmap last = posted;
			posted = drawing;
			drawing = last;
		}
	}

	@Override
	public void addCallback(Callback callback) {
		holder.addCallback(callback);
	}

	@Override
	public void removeCallback(Callback callback) {
		holder.removeCallback(callback);
	}

	@Override
	public boolean isCreating() {
		return holder.isCreating();
	}

	@Override
	public void setType(int type) {
		holder.setType(type);
	}

	@Override
	public void setFixedSize(int width, int height) {
		holder.setFixedSize(width, height);
	}

	@Override
	public void setSizeFromLayout() {
		holder.setSizeFromLayout();
	}

	@Override
	public void setFormat(int format) {
		holder.setFormat(format);
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
		holder.setKeepScreenOn(screenOn);
	}

	@Override
	public Rect getSurfaceFrame() {
		return holder.getSurfaceFrame();
	}

	@Override
	public Surface getSurface() {
		return holder.getSurface();
	}
}
