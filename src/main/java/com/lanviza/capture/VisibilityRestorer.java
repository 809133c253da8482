/*
 * Records a view's visibility when built and reapplies that value on restore, undoing a temporary
 * show or hide.
 */
package com.lanviza.capture;

import android.view.View;

public class VisibilityRestorer implements Restorer {
	private View view;
	private int originalVisibility;

	public VisibilityRestorer(View view) {
		this.view = view;
		this.originalVisibility = view.getVisibility();
	}

	@Override
	public void restore() {
		view.setVisibility(originalVisibility);
	}
}
