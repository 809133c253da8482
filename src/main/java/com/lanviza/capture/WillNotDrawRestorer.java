/*
 * Sets willNotDraw back to true without recording the old value, so it fits only views whose flag
 * was true.
 */
package com.lanviza.capture;

import android.view.View;

public class WillNotDrawRestorer implements Restorer {
	private View view;

	public WillNotDrawRestorer(View view) {
		this.view = view;
	}

	@Override
	public void restore() {
		view.setWillNotDraw(true);
	}
}
