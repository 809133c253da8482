package com.lanviza.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lanviza.SdkConstants;

import java.lang.ref.WeakReference;

/**
 * This class tracks the current state of the app, running in foreground or background.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

	/**
	 * Receives changes in this tracker
	 */
	public interface Listener {
		/**
		 * Called when an activity resumes for the first time, or after {@link #onBackground()}.
		 */
		void onForeground();

		/**
		 * Called when an activity stops while no other activity is resumed.
		 */
		void onBackground();

		/**
		 * Called when another activity is opened.
		 *
		 * @param name The activity class name that is now opened.
		 */
		void onActivityChanged(String name);

		/**
		 * Called when an activity is resumed.
		 *
		 * @param activity The activity that is just resumed.
		 */
		void onResumed(Activity activity);

		/**
		 * Called when the current activity is paused.
		 *
		 * @param activity The activity that is just paused.
		 */
		void onPaused(Activity activity);
	}

	/**
	 * Starting true makes the first resume report onForeground once.
	 */
	private boolean inBackground = true;
	private String currentActivityName;
	private String lastActivityName;
	/**
	 * Weak, so the tracker does not keep a finished activity alive.
	 */
	private WeakReference activityRef;
	private final Listener listener;

	/**
	 * @param listener  This tracker will report events to this listener.
	 */
	public LifecycleTracker(Context context, Listener listener) {
		this.listener = listener;
		if (context instanceof Activity) {
			setActivity((Activity) context);
		}
	}

	/**
	 * Obtain the currently active activity. Will return null if there is no
	 * active activity currently. The activity reference is weak, thus the activity may
	 * be garbage collected after this method returns.
	 *
	 * @return The currently active activity, null if no activity is active.
	 */
	public Activity getActivity() {
		if (activityRef != null) {
			return (Activity) activityRef.get();
		}

		return null;
	}

	/**
	 * Set a new activity reference (wrapped in a weak reference).
	 */
	public void setActivity(Activity activity) {
		activityRef = new WeakReference(activity);
	}

	/**
	 * Runs on every resume but reports listener.onForeground only on the first resume or after a
	 * stop-driven report. It then clears inBackground.
	 */
	private void notifyForeground() {
		if (inBackground) {
			listener.onForeground();
		}
		inBackground = false;
	}

	/**
	 * Reports listener.onBackground only if a resume happened since the last report, then sets
	 * inBackground.
	 */
	private void notifyBackground() {
		if (!inBackground) {
			listener.onBackground();
		}
		inBackground = true;
	}

	/**
	 * Reports only when the resumed class differs from the last one reported. Resuming A, A, B
	 * reports A then B.
	 */
	private void reportActivityChange() {
		if (currentActivityName != null && !currentActivityName.equals(lastActivityName)) {
			lastActivityName = currentActivityName;
			listener.onActivityChanged(currentActivityName);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		// nop
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivityStarted(Activity activity) {
		// nop
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivityResumed(Activity activity) {
		currentActivityName = activity.getClass().getName();
		// The activity change is reported before the resume notifications.
		reportActivityChange();
		setActivity(activity);
		notifyForeground();
		Log.d(SdkConstants.TAG, "onActivityResumed " + currentActivityName);
		listener.onResumed(activity);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivityPaused(Activity activity) {
		// Clearing the reference lets onActivityStopped tell whether another activity resumed in
		// between. When switching from A to B, B resumes before A stops and sets the reference
		// again.
		activityRef = null;
		listener.onPaused(activity);
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivityStopped(Activity activity) {
		if (activityRef == null) {
			notifyBackground();
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
		// nop
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void onActivityDestroyed(Activity activity) {
		// nop
	}

}
