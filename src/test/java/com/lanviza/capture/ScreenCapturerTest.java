/*
 * Drives ScreenCapturer.captureView over a laid-out view tree and checks, through a Recorder
 * callback, what it reports: a Bitmap of the target's size, screen rectangles of views whose ids
 * are in the block list, and views tagged with the marked-view key. Further tests check that
 * password text, blocked views and, in secure mode, each EditText are hidden only for the draw and
 * restored after it, even when a draw throws. Others check that a SurfaceView's holder is wrapped
 * once with an overlay present only during drawing, and that queueReadPixels queues one read on a
 * UnityPlayer.
 */
package com.lanviza.capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.SdkStrings;
import com.lanviza.WrappedSurfaceHolder;
import com.lanviza.util.BlockedRegions;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenCapturerTest {

	/**
	 * The id given to the blocked view and the single entry of the block list that most tests
	 * pass.
	 */
	private static final int BLOCKED_ID = 42;
	private static final Set<Integer> BLOCK_LIST = Collections.singleton(BLOCKED_ID);

	/**
	 * Keeps what the capturer reports.
	 */
	static class Recorder implements CaptureCallback {
		Bitmap bitmap;
		BlockedRegions regions;
		List markedViews;
		boolean nullFrame;
		int wraps;

		@Override
		public void onFrameRead(CapturedFrame frame, long latencyMs) {
		}

		@Override
		public void onBitmap(Bitmap bitmap, BlockedRegions result) {
			// A null frame counts only when bitmap and regions are both null; real frames are read
			// from onBitmapWithViews instead.
			nullFrame = bitmap == null && result == null;
		}

		@Override
		public void onBitmapWithViews(Bitmap bitmap, BlockedRegions result, List list) {
			// A copy is kept, so pixel checks read a bitmap of their own in ARGB_8888.
			this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
			regions = result;
			markedViews = list;
		}

		@Override
		public SurfaceHolder wrapHolder(SurfaceHolder current) {
			// Counted so a test can tell the holder is wrapped only once across repeated captures.
			wraps++;
			return new WrappedSurfaceHolder(current);
		}
	}

	/**
	 * Notes, while it is drawn, whether an overlay stands beside it.
	 */
	static class OverlayProbe extends View {
		boolean sawOverlay;

		OverlayProbe(Activity activity) {
			super(activity);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Set inside onDraw, so it tells whether an OverlayView was a sibling at the moment
			// the capture drew this view.
			sawOverlay = hasOverlay((ViewGroup) getParent());
		}
	}

	private final Recorder recorder = new Recorder();
	/**
	 * The capturer reports each result to the recorder above, which is where every assertion reads
	 * from.
	 */
	private final ScreenCapturer capturer = new ScreenCapturer(recorder);
	private Activity activity;
	private LinearLayout root;
	private TextView text;
	private EditText password;
	private EditText plain;
	private View blocked;
	private View marked;

	@Before
	public void showViews() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		text = add(new TextView(activity), "Visible");
		password = add(new EditText(activity), "secret");
		// A text password variation, which the capturer is expected to hide while plain EditText
		// content stays visible.
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		plain = add(new EditText(activity), "hello");
		// Fixed sizes give these bare Views a non-empty area, since they have no content to
		// measure.
		blocked = add(new View(activity), 100, 40);
		blocked.setId(BLOCKED_ID);
		blocked.setBackgroundColor(Color.RED);
		marked = add(new View(activity), 50, 30);
		// Tagging with the marked-view key is what makes the capturer report this view as marked.
		marked.setTag(SdkStrings.MARKED_VIEW_KEY);
		activity.setContentView(root);
		layOut();
	}

	/**
	 * Black text, no background and no cursor, so on the white root the only non-white pixels a
	 * text view leaves are its text, which shows() relies on.
	 */
	private <T extends TextView> T add(T view, String content) {
		view.setText(content);
		view.setTextColor(Color.BLACK);
		view.setTextSize(24);
		view.setBackground(null);
		view.setCursorVisible(false);
		root.addView(view);
		return view;
	}

	private <T extends View> T add(T view, int width, int height) {
		root.addView(view, new LinearLayout.LayoutParams(width, height));
		return view;
	}

	private static void layOut() {
		// Running the main looper's pending work performs the layout pass, so views have sizes and
		// positions before they are captured.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean hasOverlay(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i) instanceof OverlayView) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether anything but the white background shows where the view stands.
	 */
	private boolean shows(View view) {
		// Parent-relative bounds match bitmap coordinates here because every checked view is a
		// direct child of the root and the bitmap has the root's size.
		for (int x = view.getLeft(); x < view.getRight(); x++) {
			for (int y = view.getTop(); y < view.getBottom(); y++) {
				if (recorder.bitmap.getPixel(x, y) != Color.WHITE) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Screen coordinates, the form in which the capturer's blocked regions and marked-view bounds
	 * are compared.
	 */
	private static Rect onScreen(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	@Test
	public void captureReportsTheBitmapBlockedRegionsAndMarkedViews() {
		capturer.captureView(root, BLOCK_LIST, null);

		assertEquals(root.getWidth(), recorder.bitmap.getWidth());
		assertEquals(root.getHeight(), recorder.bitmap.getHeight());
		// Only the blocked view's rectangle is expected; the password field is hidden but is not
		// reported as a region.
		assertEquals(Collections.singletonList(onScreen(blocked)), recorder.regions);
		assertEquals(1, recorder.markedViews.size());
		MarkedView view = (MarkedView) recorder.markedViews.get(0);
		assertSame(marked, view.view);
		assertEquals(SdkStrings.MARKED_VIEW_KEY, view.key);
		assertEquals(onScreen(marked), view.bounds);
	}

	@Test
	public void passwordTextAndBlockedViewsAreHiddenOnlyWhileDrawing() {
		EditText pin = add(new EditText(activity), "1234");
		// A numeric password variation, to check that number passwords are hidden as well as text
		// ones.
		pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		layOut();
		capturer.captureView(root, BLOCK_LIST, null);

		assertTrue(shows(text));
		assertTrue(shows(plain));
		assertFalse(shows(password));
		assertFalse(shows(pin));
		assertFalse(shows(blocked));
		// Text colour and alpha are back to their values after the capture, so the hiding lasts
		// only for the draw.
		assertEquals(Color.BLACK, password.getCurrentTextColor());
		assertEquals(1f, blocked.getAlpha(), 0f);
	}

	@Test
	public void aFailedDrawStillRestoresWhatWasHidden() {
		// A child whose onDraw throws makes the whole draw fail; the capturer must then answer
		// with a null frame and still restore what it hid.
		add(new View(activity) {
			@Override
			protected void onDraw(Canvas canvas) {
				throw new IllegalStateException("draw failed");
			}
		}, 10, 10);
		layOut();

		capturer.captureView(root, BLOCK_LIST, null);

		assertTrue(recorder.nullFrame);
		assertEquals(Color.BLACK, password.getCurrentTextColor());
		assertEquals(1f, blocked.getAlpha(), 0f);
	}

	@Test
	public void secureModeHidesEveryVisibleEditText() {
		capturer.setSecureMode(true);
		// An empty block list, so the red blocked view still shows and only the EditTexts vanish.
		capturer.captureView(root, Collections.emptySet(), null);

		assertTrue(shows(text));
		assertFalse(shows(plain));
		assertFalse(shows(password));
		assertTrue(shows(blocked));
		assertEquals(Color.BLACK, plain.getCurrentTextColor());
	}

	@Test
	public void targetWithNoSizeAnswersANullFrame() {
		// A View that is never attached or laid out has zero width and height, so no bitmap can be
		// made for it.
		capturer.captureView(new View(activity), BLOCK_LIST, null);

		assertTrue(recorder.nullFrame);
		assertNull(recorder.bitmap);
	}

	@Test
	public void surfaceHolderIsWrappedOnceWithAnOverlayOnlyWhileDrawing() throws Exception {
		SurfaceView surface = add(new SurfaceView(activity), 40, 40);
		OverlayProbe probe = add(new OverlayProbe(activity), 10, 10);
		layOut();

		// Robolectric's getHolder gives a holder of its own: the field is read as the capturer reads it.
		Field field = SurfaceView.class.getDeclaredField(SdkStrings.SURFACE_HOLDER_FIELD);
		field.setAccessible(true);
		// Two captures with the holder read in between show that the wrapped holder stays in place
		// and wrapHolder is not called a second time.
		capturer.captureView(root, BLOCK_LIST, null);
		Object holder = field.get(surface);
		capturer.captureView(root, BLOCK_LIST, null);

		assertEquals(1, recorder.wraps);
		assertTrue(holder instanceof WrappedSurfaceHolder);
		assertSame(holder, field.get(surface));
		assertTrue(probe.sawOverlay);
		assertFalse(hasOverlay(root));
		// The SurfaceView is also expected to be left marked as not drawing after the capture.
		assertTrue(surface.willNotDraw());
	}

	@Test
	public void readPixelsQueuesOneReadOnTheGlQueue() {
		UnityPlayer player = new UnityPlayer(activity);
		player.layout(0, 0, 4, 4);

		// The TextView is no UnityPlayer, so nothing is queued for it; two calls on the player are
		// expected to leave just one read in its queue, which nothing here drains.
		capturer.queueReadPixels(text);
		capturer.queueReadPixels(player);
		capturer.queueReadPixels(player);

		assertEquals(1, player.glThreadQueue.size());
	}
}
