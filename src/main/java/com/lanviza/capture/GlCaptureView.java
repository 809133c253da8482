package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lanviza.SdkConstants;
import com.lanviza.util.GlUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Overlay placed above a GLSurfaceView. While drawing, it copies the source's GL pixels into its
 * own canvas.
 */
public class GlCaptureView
	extends GLSurfaceView
{
	public interface BitmapCallback
	{
		void onBitmap(Bitmap bitmap);
		void onError(String error);
	}


	/**
	 * How long a draw waits for the GL thread, which may be paused and never run the read.
	 */
	private static final long READ_TIMEOUT_MS = 1000;

	private GLSurfaceView source;
	private final Object lock = new Object();
	/**
	 * Set before the read is queued, and cleared under the lock when it reports back or the draw
	 * stops waiting.
	 */
	private boolean waiting = false;


	public GlCaptureView(Context ctx)
	{
		super(ctx);
	}

	public GlCaptureView(Context ctx, GLSurfaceView source)
	{
		super(ctx);
		this.source = source;
	}

	public void setSource(GLSurfaceView source)
	{
		this.source = source;
	}

	/**
	 * Blocks the drawing thread until the GL thread reports back, for READ_TIMEOUT_MS at most.
	 * source must be set before drawing, because its size is read here.
	 */
	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		// skip empty views
		if (!(source.getWidth() > 0 && source.getHeight() > 0))
		{
			return;
		}

		waiting = true;
		readGlSurface(source, new BitmapCallback()
		{
			@Override
			public void onBitmap(Bitmap bitmap)
			{
				// Runs on the GL thread, drawing into the canvas of the thread that is waiting
				// below, unless that thread has stopped waiting.
				synchronized (lock) {
					if (waiting) {
						canvas.drawBitmap(bitmap, new Matrix(), new Paint());
					}
					waiting = false;
					lock.notify();
				}
			}

			@Override
			public void onError(String error)
			{
				Log.d(SdkConstants.TAG, error);
				synchronized (lock) {
					waiting = false;
					lock.notify();
				}
			}
		});


		// need to block the main thread here, as we are trying to read in another thread
		synchronized (lock) {
			try {
				// A report that came before this point has already cleared waiting. Else the draw
				// returns after onBitmap or onError, or after the timeout.
				if (waiting) {
					lock.wait(READ_TIMEOUT_MS);
				}
				waiting = false;
			}
			catch (InterruptedException e) {
				// continue
			}
		}
	}

	/**
	 * queueEvent runs the task on the source's GL thread, where its EGL context is current. The
	 * catches cover only failures of queueing itself.
	 */
	private void readGlSurface(final GLSurfaceView source, final BitmapCallback callback)
	{
		try {
			source.queueEvent(new Runnable() {
				@Override
				public void run() {
					EGL10 egl = (EGL10) EGLContext.getEGL();
					EGLContext eglContext = egl.eglGetCurrentContext();
					GL10 gl = (GL10) eglContext.getGL();
					// Reads the full surface starting at origin 0,0.
					Bitmap bitmap = GlUtils.createBitmapFromGLSurface(0, 0, source.getWidth(), source.getHeight(), gl);
					if (bitmap != null) {
						callback.onBitmap(bitmap);
					}
					else {
						callback.onError("createBitmapFromGLSurface returned null");
					}
				}
			});
		}
		catch (Exception e) {
			callback.onError("drawGLSurfaceViewOnTheCanvas Exception, " + e.getMessage());
		}
		catch (OutOfMemoryError e) {
			callback.onError("drawGLSurfaceViewOnTheCanvas OutOfMemoryError, " + e.getMessage());
		}
	}

}
