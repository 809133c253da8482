/*
 * Runs the capture and lifecycle code on a Robolectric activity drawn with native graphics. A
 * LifecycleTracker registered on the application prints each event its listener receives. A
 * ScreenCapturer captures the form's content view with one id blocked, and its callback keeps the
 * bitmap in a field. The test reads that field right after captureView, so the capture must call
 * back before it returns. The same view is then captured in secure mode, and the controllers step
 * through opening another activity and coming back, so the tracker's events print in order.
 */
package com.lanviza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.capture.CaptureCallback;
import com.lanviza.capture.CapturedFrame;
import com.lanviza.capture.MarkedView;
import com.lanviza.capture.ScreenCapturer;
import com.lanviza.lifecycle.LifecycleTracker;
import com.lanviza.util.BlockedRegions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Does the embedding SDK's part: tracks the app's lifecycle and captures a screen.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCaptureExample {

	/**
	 * Given to the red view and put in the block list, so that view's bounds come back as a
	 * blocked region.
	 */
	private static final int BLOCKED_ID = 7;

	/**
	 * A screen with text, a password, a blocked view, a marked view and a surface.
	 */
	public static class FormActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setBackgroundColor(Color.WHITE);
			TextView text = new TextView(this);
			text.setText("Hello from the example");
			text.setTextColor(Color.BLACK);
			root.addView(text);
			EditText password = new EditText(this);
			password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			password.setText("secret");
			password.setTextColor(Color.BLACK);
			root.addView(password);
			View blocked = new View(this);
			blocked.setId(BLOCKED_ID);
			blocked.setBackgroundColor(Color.RED);
			// The fixed 120x40 size matters, because findBlockedRegions skips views whose measured
			// width or height is zero.
			root.addView(blocked, new LinearLayout.LayoutParams(120, 40));
			View marked = new View(this);
			// Tagged with the marked-view key, so this view is expected in the marked-view list
			// with its bounds.
			marked.setTag(SdkStrings.MARKED_VIEW_KEY);
			marked.setBackgroundColor(Color.BLUE);
			root.addView(marked, new LinearLayout.LayoutParams(80, 40));
			// The surface class whose holder the capturer wraps through wrapHolder.
			root.addView(new SurfaceView(this), new LinearLayout.LayoutParams(80, 80));
			setContentView(root);
		}
	}

	/**
	 * Empty; it only moves the form into the background and back.
	 */
	public static class OtherActivity extends Activity {
	}

	private Bitmap captured;

	@Test
	public void run() throws Exception {
		// Registered before any activity is set up, so the tracker sees the form's first start and
		// resume.
		LifecycleTracker tracker = new LifecycleTracker(RuntimeEnvironment.getApplication(), new LifecycleTracker.Listener() {
			public void onForeground() {
				System.out.println("==> tracker: foreground");
			}

			public void onBackground() {
				System.out.println("==> tracker: background");
			}

			public void onActivityChanged(String name) {
				System.out.println("==> tracker: activity changed to " + name);
			}

			public void onResumed(Activity activity) {
				System.out.println("==> tracker: resumed " + activity.getClass().getSimpleName());
			}

			public void onPaused(Activity activity) {
				System.out.println("==> tracker: paused " + activity.getClass().getSimpleName());
			}
		});
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(tracker);

		ActivityController<FormActivity> form = Robolectric.buildActivity(FormActivity.class).setup();
		View content = form.get().findViewById(android.R.id.content);

		ScreenCapturer capturer = new ScreenCapturer(new CaptureCallback() {
			public void onFrameRead(CapturedFrame frame, long latencyMs) {
				System.out.println("==> frame read in " + latencyMs + " ms");
			}

			public void onBitmap(Bitmap bitmap, BlockedRegions result) {
				System.out.println("==> no frame: " + bitmap);
			}

			public void onBitmapWithViews(Bitmap bitmap, BlockedRegions result, List list) {
				captured = bitmap;
				System.out.println("==> bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
				System.out.println("==> blocked regions " + result);
				for (Object view : list) {
					// The list is raw, so each element is cast to MarkedView.
					MarkedView marked = (MarkedView) view;
					System.out.println("==> marked view " + marked.key + " at " + marked.bounds);
				}
			}

			public SurfaceHolder wrapHolder(SurfaceHolder current) {
				System.out.println("==> wrapping holder " + current);
				// The wrapper keeps the surface's last posted frame, so that frame can be drawn
				// again into a capture.
				return new WrappedSurfaceHolder(current);
			}
		});

		Set<Integer> blockList = Collections.singleton(BLOCKED_ID);
		System.out.println("==> Capture with id " + BLOCKED_ID + " blocked");
		capturer.captureView(content, blockList, null);
		String png = "target/screen-capture-example.png";
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality of 100 has no effect; the file under target can be
		// opened after the run.
		captured.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("==> saved " + png);
		Bitmap again = new ScreenshotRequest("form", "").setScreenshot(captured).toBitmap();
		System.out.println("==> screenshot request bitmap " + again.getWidth() + "x" + again.getHeight());

		System.out.println("==> Capture in secure mode");
		// Only the mode differs from the first capture: the capturer, view and block list are the
		// same.
		capturer.setSecureMode(true);
		capturer.captureView(content, blockList, null);

		System.out.println("==> Open another activity, come back, finish");
		// Follows Android's order when one activity opens over another: the form pauses, the other
		// activity is created and resumed, and only then does the form stop.
		form.pause();
		ActivityController<OtherActivity> other = Robolectric.buildActivity(OtherActivity.class).setup();
		form.stop();
		other.pause();
		// Coming back reverses it: the form restarts and resumes before the other activity stops
		// and is destroyed.
		form.restart().start().resume();
		other.stop().destroy();
		form.pause().stop().destroy();
	}
}
