/*
 * Registers a LifecycleTracker on the Robolectric application and checks the order of its Listener
 * calls as activities are driven through their lifecycles. Each callback appends a short string to
 * reports, so each test compares a single list. The expected lists show foreground reported when
 * the app comes forward, background only when the last started activity stops, and a name change
 * only when a different activity resumes.
 */
package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackerTest {

	public static class First extends Activity {
	}

	public static class Second extends Activity {
	}

	private final List<String> reports = new ArrayList<String>();
	private LifecycleTracker tracker;

	@Before
	public void register() {
		tracker = new LifecycleTracker(RuntimeEnvironment.getApplication(), new LifecycleTracker.Listener() {
			@Override
			public void onForeground() {
				reports.add("foreground");
			}

			@Override
			public void onBackground() {
				reports.add("background");
			}

			@Override
			public void onActivityChanged(String name) {
				// Names arrive as full class names, and the nested test activities are cut to
				// First or Second after the last '$'.
				reports.add("changed " + name.substring(name.lastIndexOf('$') + 1));
			}

			@Override
			public void onResumed(Activity activity) {
				reports.add("resumed " + activity.getClass().getSimpleName());
			}

			@Override
			public void onPaused(Activity activity) {
				reports.add("paused " + activity.getClass().getSimpleName());
			}
		});
		((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(tracker);
	}

	@Test
	public void oneActivityComesForwardThenGoesToTheBackground() {
		ActivityController<First> first = Robolectric.buildActivity(First.class).setup();
		// After setup the tracker holds the resumed activity as its current one.
		assertSame(first.get(), tracker.getActivity());

		// Stopping the only activity is what sends the app to the background; starting and
		// resuming the same activity brings it forward again without a new name change.
		first.pause().stop();
		first.start().resume();

		assertEquals(Arrays.asList("changed First", "foreground", "resumed First", "paused First", "background",
				"foreground", "resumed First"), reports);
	}

	@Test
	public void switchingBetweenActivitiesStaysInTheForeground() {
		ActivityController<First> first = Robolectric.buildActivity(First.class).setup();
		// First is only paused when Second comes up, so one activity is always started and neither
		// background nor a second foreground is reported.
		first.pause();
		ActivityController<Second> second = Robolectric.buildActivity(Second.class).setup();
		first.stop();
		second.pause();
		first.restart().start().resume();
		// Destroying Second after First has resumed adds nothing to the list.
		second.stop().destroy();

		assertEquals(Arrays.asList("changed First", "foreground", "resumed First", "paused First",
				"changed Second", "resumed Second", "paused Second", "changed First", "resumed First"), reports);
	}
}
