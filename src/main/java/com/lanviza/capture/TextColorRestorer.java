/*
 * Keeps a text view's full color state list when built, so restore brings back every state's color
 * after the text was made transparent.
 */
package com.lanviza.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class TextColorRestorer implements Restorer {
	private TextView textView;
	private ColorStateList originalColors;

	public TextColorRestorer(TextView textView) {
		this.textView = textView;
		this.originalColors = textView.getTextColors();
	}

	@Override
	public void restore() {
		textView.setTextColor(originalColors);
	}
}
