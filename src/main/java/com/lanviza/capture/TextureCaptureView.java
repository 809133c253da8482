/*
 * Draws a TextureView's current frame into its own canvas, so drawing a view tree that contains
 * this view includes that content. Nothing is drawn before setTexture, and exceptions or
 * out-of-memory errors while grabbing the frame are swallowed, leaving the area blank.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public class TextureCaptureView
	extends View
{
	private TextureView texture;

	public TextureCaptureView(Context ctx)
	{
		super(ctx);
	}

	public void setTexture(TextureView texture)
	{
		this.texture = texture;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		try {
			if (texture != null) {
				Bitmap bitmap = texture.getBitmap();
				canvas.drawBitmap(bitmap, new Matrix(), new Paint());
			}
		}
		catch (OutOfMemoryError e) {
			// ignore capture failures
		}
		catch (Exception e) {
			// ignore capture failures
		}
	}
}
