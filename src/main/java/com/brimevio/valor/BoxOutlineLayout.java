package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.RelativeLayout;

/**
 * One square of a row of boxes: a RelativeLayout with a thin outline. The left edge is skipped
 * when drawLeft is false, so neighbouring boxes share one line.
 */
public class BoxOutlineLayout extends RelativeLayout {
	public boolean drawLeft = true;

	private Paint mPaint = new Paint();

	public BoxOutlineLayout(Context context) {
		super(context);
		// RelativeLayout skips onDraw by default, so this is needed for the outline to be drawn.
		setWillNotDraw(false);
		mPaint.setColor(Color.argb(128, 255, 255, 255));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth() - 1;
		int h = getHeight() - 1;
		canvas.drawLine(0, 0, w, 0, mPaint);
		canvas.drawLine(w, 0, w, h, mPaint);
		canvas.drawLine(0, h, w, h, mPaint);
		if (drawLeft) {
			canvas.drawLine(0, 0, 0, h, mPaint);
		}
	}
}
