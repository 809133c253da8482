/*
 * Saves a view's alpha when built and sets it back on restore, undoing a temporary transparency
 * change.
 */
package com.lanviza.capture;

import android.view.View;

public class AlphaRestorer implements Restorer {
	private View view;
	private float originalAlpha;

	public AlphaRestorer(View view) {
		this.view = view;
		this.originalAlpha = view.getAlpha();
	}

	@Override
	public void restore() {
		view.setAlpha(originalAlpha);
	}
}
