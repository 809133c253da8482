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


	private GLSurfaceView source;
	private final Object lock = new Object();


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
	 * Blocks the drawing thread until the GL thread reports back. source must be set before
	 * drawing, because its size is read here.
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

		readGlSurface(source, new BitmapCallback()
		{
			@Override
			public void onBitmap(Bitmap bitmap)
			{
				// Runs on the GL thread, drawing into the canvas of the thread that is waiting
				// below.
				canvas.drawBitmap(bitmap, new Matrix(), new Paint());
				synchronized (lock) {
					lock.notify();
				}
			}

			@Override
			public void onError(String error)
			{
				Log.d(SdkConstants.TAG, error);
				synchronized (lock) {
					lock.notify();
				}
			}
		});


		// need to block the main thread here, as we are trying to read in another thread
		synchronized (lock) {
			try {
				// There is no timeout. The draw returns only after onBitmap or onError sends a
				// notify.
				lock.wait();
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
