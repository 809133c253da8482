/*
 * Takes a temporarily added view out of whatever parent holds it when restore runs; the view must
 * still have a parent at that point.
 */
package com.lanviza.capture;

import android.view.View;
import android.view.ViewGroup;

public class ViewRemover implements Restorer {
	private View view;

	public ViewRemover(View view) {
		this.view = view;
	}

	@Override
	public void restore() {
		((ViewGroup) (view.getParent())).removeView(view);
	}
}
