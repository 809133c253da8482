/*
 * A plain view placed over a surface; on each draw it has the wrapped surface holder paint its
 * content into this view's canvas, and it draws nothing until content is set.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanviza.WrappedSurfaceHolder;

public class OverlayView
	extends View
{
	private WrappedSurfaceHolder content;

	public OverlayView(Context context)
	{
		super(context);
	}

	public void setContent(WrappedSurfaceHolder content)
	{
		this.content = content;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (content != null) {
			content.drawTo(canvas);
		}
	}
}
