/*
 * Each search asks allViews for the whole tree from the root, root included, and keeps the views
 * that match a type, an id, a tag or a block list. allViews lists views breadth first, so results
 * put a parent before its children and keep sibling order.
 */
package com.lanviza.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Searches of a view tree. Each search includes the root itself.
 */
public class ViewUtils {

	public static <T> ArrayList<T> findViewsOfType(View root, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		for (View view : allViews(root)) {
			if (type.isInstance(view)) {
				found.add(type.cast(view));
			}
		}
		return found;
	}

	public static List<View> findViewsById(View root, int id) {
		List<View> found = new ArrayList<View>();
		for (View view : allViews(root)) {
			if (view.getId() == id) {
				found.add(view);
			}
		}
		return found;
	}

	/**
	 * The views whose tag equals key.
	 */
	public static List<View> findMarkedViews(View root, Object key) {
		List<View> found = new ArrayList<View>();
		for (View view : allViews(root)) {
			// Called on the key, so views with no tag never match.
			if (key.equals(view.getTag())) {
				found.add(view);
			}
		}
		return found;
	}

	public static int indexInParent(View view) {
		return ((ViewGroup) view.getParent()).indexOfChild(view);
	}

	/**
	 * The on-screen bounds of each visible view with a size whose id is in blockList.
	 */
	public static BlockedRegions findBlockedRegions(View root, Set blockList) {
		BlockedRegions regions = new BlockedRegions();
		for (View view : allViews(root)) {
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			// Gone, invisible or unmeasured views give no region. Bounds are the screen location
			// plus the measured size, so a 120x40 view at (0, 50) gives Rect(0, 50, 120, 90).
			if (blockList.contains(view.getId()) && view.getVisibility() == View.VISIBLE && width > 0 && height > 0) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				regions.add(new Rect(location[0], location[1], location[0] + width, location[1] + height));
			}
		}
		return regions;
	}

	private static List<View> allViews(View root) {
		List<View> views = new ArrayList<View>();
		views.add(root);
		// The list grows while it is read, so index i walks each level after the one before
		// without a separate queue.
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) views.get(i);
				for (int j = 0; j < group.getChildCount(); j++) {
					views.add(group.getChildAt(j));
				}
			}
		}
		return views;
	}
}
