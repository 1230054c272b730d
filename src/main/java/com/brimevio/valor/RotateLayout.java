package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws its children rotated by rotation degrees around its centre.
 */
public class RotateLayout extends FrameLayout {
	protected float rotation = 0.0f;

	public RotateLayout(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (rotation == 0.0f) {
			super.dispatchDraw(canvas);
			return;
		}
		canvas.save();
		canvas.rotate(rotation, getWidth() / 2.0f, getHeight() / 2.0f);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
