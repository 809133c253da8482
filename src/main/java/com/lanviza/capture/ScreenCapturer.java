/*
 * Renders a view tree into a reused ARGB bitmap and reports the result to a CaptureCallback,
 * hiding sensitive content only while the draw runs. captureView builds a list of temporary
 * changes: overlay views for surface content, transparent text in password fields or all edit
 * fields, and zero alpha for blocked ids. It then draws, undoes every change in a finally block
 * and reports. Empty views and failures are reported as onBitmap(null, null). Separately,
 * queueReadPixels adds a task to a queue found by reflection, and that task reads GL pixels on the
 * GL thread; the capturing flag allows only one pending read at a time.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanviza.SdkConstants;
import com.lanviza.SdkStrings;
import com.lanviza.WrappedSurfaceHolder;
import com.lanviza.util.BlockedRegions;
import com.lanviza.util.ViewUtils;

import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class ScreenCapturer {

	public interface CaptureListener {
		void onCaptured(Bitmap bitmap, BlockedRegions result);

		void onCapturedWithViews(Bitmap bitmap, BlockedRegions result, List list);

		void onDrawGl(Canvas canvas, GLSurfaceView view);
	}

	private static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
	/**
	 * Both flags of a pair must be present. The check below masks the input type and compares
	 * against each pair.
	 */
	private static final int PASSWORD_INPUT_TYPE = InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT;
	private static final int NUMBER_PASSWORD_INPUT_TYPE = InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER;
	/**
	 * Zero alpha, so recolored text draws nothing while the field keeps its size and layout.
	 */
	private static final int TRANSPARENT = Color.argb(0, 0, 0, 0);

	/**
	 * Reused while the target keeps its size and passed to the listener, so the next capture
	 * overwrites the same bitmap.
	 */
	private Bitmap bitmap = null;

	/**
	 * Volatile because it is set on the caller's thread and cleared on the GL thread by
	 * ReadPixelsTask.
	 */
	private volatile boolean capturing = false;
	/**
	 * When true, every visible EditText is blanked, not just password fields.
	 */
	private boolean secureMode = false;

	private final CaptureCallback listener;

	public ScreenCapturer(CaptureCallback listener) {
		this.listener = listener;
	}

	/**
	 * Applies each change at once and records a Restorer for it; the caller must run restoreAll on
	 * the result even if drawing fails, or the views stay altered and the added overlays stay in
	 * the hierarchy. callback is used only to wrap surface holders.
	 */
	private RestoreList buildRestoreList(View target, Set blockList, CaptureCallback callback) {
		RestoreList restoreList = new RestoreList();

		// find all surface views in the hierarchy and add overlay views that draw their content
		ArrayList<SurfaceView> surfaceViews = ViewUtils.findViewsOfType(target, SurfaceView.class);
		for (SurfaceView sv : surfaceViews)
		{
			// A SurfaceView normally skips onDraw, so drawing is turned on so that draw() reaches
			// it; the restorer sets the flag back afterwards.
			if (sv.willNotDraw())
			{
				sv.setWillNotDraw(false);
				WillNotDrawRestorer restorer = new WillNotDrawRestorer(sv);
				restoreList.restorers.add(restorer);
			}

			ViewGroup group = (ViewGroup) sv.getParent();
			if (sv instanceof GLSurfaceView) {

				// Index idx + 1 places the capture view right after the surface in the same
				// parent, so it draws on top of the surface's area.
				int idx = ViewUtils.indexInParent(sv);
				GlCaptureView captureView = new GlCaptureView(sv.getContext(), (GLSurfaceView) sv);
				// The bounds are set by hand so the view already has a size when target.draw runs
				// in this same call.
				captureView.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());

				captureView.invalidate();
				captureView.setWillNotDraw(false);

				group.addView(captureView, idx + 1);
				ViewRemover remover = new ViewRemover(captureView);
				restoreList.restorers.add(remover);
			}

			if (sv.getClass().getName().equals(SdkStrings.GL_OVERLAY_SURFACE_CLASS)) {
				ViewGroup vg = (ViewGroup) sv.getParent();
				int idx = ViewUtils.indexInParent(sv);
				GlCaptureView captureView = new GlCaptureView(sv.getContext());
				captureView.setSource(null);

				captureView.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
				vg.addView(captureView, idx + 1);
				captureView.invalidate();
				ViewRemover remover = new ViewRemover(captureView);
				restoreList.restorers.add(remover);
			}

			if (sv.getClass().getName().equals(SdkStrings.HOLDER_SURFACE_CLASS)) {
				// If the holder cannot be read or wrapped, the result is null and this surface
				// gets no overlay; with a null callback an unwrapped holder cannot be wrapped, so
				// the result is also null.
				WrappedSurfaceHolder holder = getOrCreateHolder(sv, callback);

				if (null != holder) {
					ViewGroup vg = (ViewGroup) sv.getParent();
					int idx = ViewUtils.indexInParent(sv);
					OverlayView view = new OverlayView(sv.getContext());
					view.setContent(holder);

					view.layout(sv.getLeft(), sv.getTop(), sv.getRight(), sv.getBottom());
					vg.addView(view, idx + 1);
					view.invalidate();
					ViewRemover remover = new ViewRemover(view);
					restoreList.restorers.add(remover);
				}
			}
		}

		// hide the text of visible password fields
		if (!secureMode) {
			List<TextView> textViews = ViewUtils.findViewsOfType(target, TextView.class);
			for (TextView tv : textViews) {
				int inputType = tv.getInputType();

				// inputType 0x81 (text class 0x01 plus password variation 0x80) masks to 0x81 and
				// matches; plain text 0x01 masks to 0x01 and does not.
				boolean isPasswordInputType = (inputType & PASSWORD_INPUT_TYPE) == PASSWORD_INPUT_TYPE
					|| (inputType & NUMBER_PASSWORD_INPUT_TYPE) == NUMBER_PASSWORD_INPUT_TYPE;
				if (isPasswordInputType && tv.getVisibility() == View.VISIBLE) {
					TextColorRestorer restorer = new TextColorRestorer(tv);
					tv.setTextColor(TRANSPARENT);
					restoreList.restorers.add(restorer);
				}
			}
		}

		if (secureMode)
		{
			List<EditText> editTextViews = ViewUtils.findViewsOfType(target, EditText.class);
			for (EditText et : editTextViews) {
				if (et.getVisibility() == View.VISIBLE) {
					TextColorRestorer restorer = new TextColorRestorer(et);
					et.setTextColor(TRANSPARENT);
					restoreList.restorers.add(restorer);
				}
			}
		}

		// now take care of view ids to block
		Iterator it = blockList.iterator();
		while (it.hasNext()) {
			// Elements of blockList must be Integer view ids for this cast to work.
			int id = (Integer) it.next();
			List<View> viewsToHide = ViewUtils.findViewsById(target, id);
			for (View view : viewsToHide) {
				AlphaRestorer alphaRestorer = new AlphaRestorer(view);
				view.setAlpha(0f);
				restoreList.restorers.add(alphaRestorer);
			}
		}

		return restoreList;
	}

	private WrappedSurfaceHolder getOrCreateHolder(SurfaceView sv, CaptureCallback callback) {
		WrappedSurfaceHolder holder = null;
		try {
			// getDeclaredField searches only the concrete class, so a field declared in a
			// superclass is not found; the exception is caught and the result is null.
			Field surfaceHolderField = sv.getClass().getDeclaredField(SdkStrings.SURFACE_HOLDER_FIELD);
			surfaceHolderField.setAccessible(true);
			Object current = surfaceHolderField.get(sv);

			if (!(current instanceof WrappedSurfaceHolder)) {
				Log.d(SdkConstants.TAG, SdkStrings.WRAPPING_HOLDER_MESSAGE);
				// The wrapper replaces the view's own field, so later captures find it and reuse
				// it instead of wrapping again.
				holder = (WrappedSurfaceHolder) callback.wrapHolder((SurfaceHolder) current);
				surfaceHolderField.set(sv, holder);
				Log.d(SdkConstants.TAG, SdkStrings.WRAPPED_HOLDER_MESSAGE + current);
			}
			else {
				holder = (WrappedSurfaceHolder) current;
			}

			surfaceHolderField.setAccessible(false);
		}
		catch (Exception e) {
			// the holder could not be read or wrapped
			holder = null;
		}
		return holder;
	}

	private void restoreAll(RestoreList restoreList) {
		for (Restorer restorer : restoreList.restorers) {
			restorer.restore();
		}
	}

	public void setSecureMode(boolean e) {
		secureMode = e;
	}

	/**
	 * Does nothing while a read is pending or when no declared field of the queue type exists; if
	 * several fields match, the last one wins. The buffer holds width × height ints, so 1080×1920
	 * gives 2,073,600.
	 */
	public void queueReadPixels(View view) {
		Class viewClass = view.getClass();
		Field[] declaredFields = viewClass.getDeclaredFields();

		if (!capturing)
		{
			ConcurrentLinkedQueue queue = null;
			for (Field f : declaredFields) {
				if (f.getType().getName().equals(SdkStrings.QUEUE_FIELD_TYPE)) {
					f.setAccessible(true);
					try {
						queue = (ConcurrentLinkedQueue) f.get(view);
					} catch (IllegalAccessException e) {
						// field not accessible
					}
				}
			}

			if (queue != null) {
				capturing = true;
				int[] pixels = new int[view.getWidth() * view.getHeight()];
				IntBuffer buffer = IntBuffer.wrap(pixels);
				buffer.position(0);
				queue.add(new ReadPixelsTask(view, pixels, buffer));
			}
		}
	}

	/**
	 * Reports onBitmapWithViews on success, and onBitmap(null, null) on an early exit or a caught
	 * exception.
	 */
	public void captureView(View target, Set blockList, List markedViews) {
		try {
			// View alpha arrived in API 11, so before it blocked ids could not be hidden; the
			// capture is refused rather than drawn with them visible.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && (blockList.size() > 0)) {
				Log.v(SdkConstants.TAG, "API<11 and secure-view-id is set, won't be able to protected views. Disabling screenshots");
				listener.onBitmap(null, null); //callback with null frame
				return;
			}

			// skip empty views
			if (!(target.getWidth() > 0 && target.getHeight() > 0)) {
				listener.onBitmap(null, null); //callback with null frame
				return;
			}

			// verify the old bitmap has valid size
			if (bitmap != null) {
				// A size change drops the old bitmap, for example when rotation turns 1080×1920
				// into 1920×1080.
				if (bitmap.getWidth() != target.getWidth() ||
					bitmap.getHeight() != target.getHeight()) {
					bitmap = null;
				}
			}

			// create a bitmap if needed
			if (bitmap == null) {
				try {
					bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
				}
				catch (OutOfMemoryError e) {
					Log.e(SdkConstants.TAG, SdkStrings.BITMAP_ALLOCATION_FAILED_MESSAGE);
					bitmap = null;
					listener.onBitmap(null, null); //callback with null frame
					return;
				}
			}

			// setup the restore list
			RestoreList restoreList = buildRestoreList(target, blockList, listener);

			// draw into bitmap canvas
			Canvas canvas = new Canvas(bitmap);
			try {
				target.draw(canvas);
			}
			finally {
				// if something was modified. restore values
				restoreAll(restoreList);
			}

			// draw the marked views on top
			if (null != markedViews) {
				// Marked views are drawn after the target is restored, each with its own restore
				// list.
				drawMarkedViews(canvas, blockList, markedViews);
			}

			List markedViewBounds = collectMarkedViews(target);
			listener.onBitmapWithViews(bitmap, ViewUtils.findBlockedRegions(target, blockList), markedViewBounds);
		}
		catch (Exception e) {
			Log.e(SdkConstants.TAG, "Exception while drawing view tree", e);
			listener.onBitmap(null, null); //callback with null frame
		}
	}

	/**
	 * Returns null, not an empty list, when no view carries the marker key; sizes come from the
	 * last measure pass and positions are screen coordinates.
	 */
	private List collectMarkedViews(View target) {
		List<View> views = ViewUtils.findMarkedViews(target, SdkStrings.MARKED_VIEW_KEY);
		List<MarkedView> list = null;
		if (views.size() > 0) {
			list = new ArrayList();
			for (View view : views) {
				int width = view.getMeasuredWidth();
				int height = view.getMeasuredHeight();

				// skip empty views
				if (width <= 0 || height <= 0)
					continue;

				int[] location = new int[2];
				view.getLocationOnScreen(location);
				// A 200×100 view at screen (40, 300) gives Rect(40, 300, 240, 400).
				Rect bounds = new Rect(
					location[0],
					location[1],
					location[0] + width,
					location[1] + height);

				list.add(new MarkedView(SdkStrings.MARKED_VIEW_KEY, view, bounds));
			}
		}

		return list;
	}

	private void drawMarkedViews(Canvas canvas, Set blockList, List markedViews) {
		int[] location = new int[2];
		Matrix matrix = new Matrix();

		// draw all marked views
		for (Object obj : markedViews) {
			View view = (View) obj;
			// The id is autoboxed to Integer to match the elements of blockList; a marked view
			// whose id is blocked is skipped entirely.
			if ( !blockList.contains(view.getId()) )
			{
				view.getLocationOnScreen(location);
				// Each view is translated to its screen position, e.g. (40, 300), and setMatrix
				// replaces the previous view's translation rather than adding to it.
				matrix.setTranslate(location[0], location[1]);

				canvas.setMatrix(matrix);

				// build a restore list for this view, and hide protected components
				RestoreList restoreList = buildRestoreList(view, blockList, null);

				try {
					view.draw(canvas);
				}
				finally {
					// restore any changes
					restoreAll(restoreList);
				}
			}
		}
	}

	/**
	 * Runs on the GL thread once the queue's owner drains it, where the current EGL context is the
	 * one rendering the view.
	 */
	private class ReadPixelsTask implements Runnable {

		private final View view;
		private final IntBuffer buffer;
		private int[] pixels;

		public ReadPixelsTask(View view, int[] pixels, IntBuffer buffer) {
			this.view = view;
			this.buffer = buffer;
			this.pixels = pixels;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			try {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLContext eglContext = egl.eglGetCurrentContext();
				GL10 gl = (GL10) eglContext.getGL();

				// Writes into pixels through the wrapping buffer, so the frame shares that array;
				// rows arrive in GL order, bottom row first, unconverted.
				gl.glReadPixels(0, 0, view.getWidth(), view.getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

				CapturedFrame frame = new CapturedFrame(pixels, view.getWidth(), view.getHeight());

				// Latency covers the context lookup and the read, not the listener call.
				long elapsed = System.currentTimeMillis() - start;
				listener.onFrameRead(frame, elapsed);
			}
			finally {
				// Cleared on the GL thread after the frame is delivered, or when the read fails,
				// which allows the next queueReadPixels.
				capturing = false;
			}
		}
	}


	/**
	 * Holds restorers in the order their changes were applied, and restoreAll runs them in that
	 * same order.
	 */
	private static class RestoreList {
		public List<Restorer> restorers = new ArrayList<>();
	}

}
