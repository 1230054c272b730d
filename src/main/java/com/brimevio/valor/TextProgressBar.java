/*
 * Draws the bar as usual, then writes its progress as a whole percentage of max, centred on the
 * bar in white bold text with a black drop shadow.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar with its value as a percentage of max drawn over the bar.
 */
public class TextProgressBar extends ProgressBar {
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(ValorTypeface.getTrebuchetBold());
		mTextPaint.setShadowLayer(1.0f, 0, 1.0f, Color.BLACK);
	}

	/**
	 * @param size in pixels
	 */
	public void setTextSize(float size) {
		mTextPaint.setTextSize(size);
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Integer division truncates, so progress 37 of max 40 gives 3700 / 40 = 92. A max of 0
		// shows 0% instead of dividing by zero.
		int percent = (getMax() > 0) ? (getProgress() * 100 / getMax()) : 0;
		String text = percent + "%";
		// ascent is negative and descent positive, so subtracting their mean centres the glyphs on
		// the bar's middle rather than setting the baseline there.
		float y = getHeight() / 2.0f - (mTextPaint.descent() + mTextPaint.ascent()) / 2.0f;
		canvas.drawText(text, getWidth() / 2.0f, y, mTextPaint);
	}
}
