/*
 * Draws a number centred in an image view, with "/max" in smaller text beneath it. The value's
 * colour comes from a two-state scheme chosen from the number itself. setValue stores the number
 * and its scheme, and onDraw measures both strings to place them around the view's centre.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.brimevio.valor_utils.Common;

public class ShieldView extends ImageView {

	public enum ShieldColorScheme {
		BLACK, GREEN, ;

		/**
		 * Zero maps to BLACK, and every other value maps to GREEN.
		 */
		public static ShieldColorScheme fromValue(int value) {
			if (value == 0)
				return BLACK;
			else
				return GREEN;
		}

		public int getValueTextColor() {
			switch (this) {
			case BLACK:
				return Common.Color.INFLUENCE_RED;
			case GREEN:
				return Color.WHITE;
			}
			return Color.WHITE;
		}

		public int GetMaxValueTextColor() {
			switch (this) {
			case BLACK:
				return Common.Color.MAIN_BG_TEXT_COLOR;
			case GREEN:
				return Common.Color.MAIN_BG_TEXT_COLOR;
			}
			return Common.Color.MAIN_BG_TEXT_COLOR;
		}

	}

	ShieldColorScheme mColorScheme = null;
	float mValueTextSize = ValorFontSize.kHeader.size();
	private Integer mValue;
	Integer mMax = 100;
	float mMaxTextSize = ValorFontSize.kSmallText.size();

	public ShieldView(Context context) {
		super(context);
		// Runs setValue(0) so that mColorScheme is set before the first draw.
		setValue(0);
	}

	public void setValue(int value) {
		// Out-of-range input is ignored and keeps the previous value and scheme; with mMax 100,
		// setValue(150) changes nothing.
		if ((value >= 0) && (value <= mMax)) {
			mValue = value;
			mColorScheme = ShieldColorScheme.fromValue(value);
		}
	}

	synchronized protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(mColorScheme.getValueTextColor());
		paint.setTextSize(mValueTextSize);
		Rect r = new Rect();
		String valueText = String.valueOf(mValue);
		paint.getTextBounds(valueText, 0, valueText.length(), r);
		Paint maxPaint = new Paint();
		maxPaint.setAntiAlias(true);
		maxPaint.setColor(mColorScheme.GetMaxValueTextColor());
		maxPaint.setTextSize(mMaxTextSize);
		Rect maxRect = new Rect();
		String maxText = "/" + mMax;
		maxPaint.getTextBounds(maxText, 0, maxText.length(), maxRect);
		// Value text centred above the "/max" line
		int y = (getHeight() / 2) - r.centerY() - maxRect.height();
		// Subtracting the bounds' centre offsets the text's origin so the glyphs, not the origin,
		// sit at mid-width.
		int x = (getWidth() / 2) - r.centerX();
		canvas.drawText(valueText, x, y, paint);
		// The "/max" baseline sits one value-text height below the value's baseline.
		y += r.height();
		canvas.drawText(maxText, getWidth() / 2 - maxRect.centerX(), y, maxPaint);
	}
}
