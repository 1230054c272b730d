/*
 * A row for choosing an amount: a "Buy" label at the left, a minus button, a number field and a
 * plus button centred, and a "Max" button at the right, all placed in this frame by gravity. The
 * row keeps no count itself. Taps on minus, plus and Max go to the hosting activity's onClick with
 * the tags decrement, increment and max. The minus and plus buttons show no image until
 * setMinusEnabled or setPlusEnabled is called.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QuantitySelectorCellView extends FrameCellView {
	
	private TextView leftText;
	ValorEditText editText;
	private ImageView increment;
	private ImageView decrement;
	
	public QuantitySelectorCellView(PMActivity context){
		super(context);
		
		// 4 scaled by the compatibility ratio, so 6 at a ratio of 1.5; vertical padding is twice
		// this.
		int pad = (int)(4f * CompatibilityTester.compatibilityRatio);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		
		setPadding(pad,pad * 2,pad,pad * 2);
		
		leftText = new TextView(context);
		leftText.setText("Buy");
		leftText.setTextColor(Color.WHITE);
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		leftText.setTypeface(ValorTypeface.getTrebuchet());
		
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		leftText.setLayoutParams(params);
		
		addView(leftText);
		
		LinearLayout plusMinusTextLayout = new LinearLayout(context);
		
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		plusMinusTextLayout.setLayoutParams(params);
		
		// One params object is shared by minus, field and plus, so changing it changes all three.
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		
		decrement = new ImageView(context);
		decrement.setLayoutParams(buttonParams);
		decrement.setTag("decrement");
		decrement.setPadding(pad,pad,pad,pad);
		decrement.setOnClickListener(context);
		plusMinusTextLayout.addView(decrement);
		
		editText = new ValorEditText(context);
		editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// Entry is capped at three characters and further limited by the number filter; the raw
		// input type only picks a numeric keyboard.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(3), ValorEditText.getNumberFilter() };
		editText.setFilters(filters);
		editText.setLayoutParams(buttonParams);
		// Equal minimum and maximum ems fix the field's width whatever digits are entered.
		editText.setMaxEms(3);
		editText.setMinEms(3);
		editText.setGravity(Gravity.CENTER);
		plusMinusTextLayout.addView(editText);
		
		increment = new ImageView(context);
		increment.setLayoutParams(buttonParams);
		increment.setTag("increment");
		increment.setPadding(pad,pad,pad,pad);
		increment.setOnClickListener(context);
		plusMinusTextLayout.addView(increment);
		
		addView(plusMinusTextLayout);
		
		TextView rowMax = new TextView(context);
		rowMax.setBackgroundDrawable(ImageManager.getButtonDrawable(context,"mini_brown_btn"));
		rowMax.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rowMax.setText("Max");
		rowMax.setGravity(Gravity.CENTER);
		rowMax.setTextColor(Color.BLACK);
		rowMax.setShadowLayer(.1f, 0, 1.0f, Color.argb(77,255,255,255));
		rowMax.setTypeface(ValorTypeface.getTrajan());
		
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		rowMax.setLayoutParams(params);
		
		// Like the plus and minus buttons, Max reports to the activity's onClick, which tells the
		// three apart only by tag.
		rowMax.setTag("max");
		rowMax.setOnClickListener(context);
		
		addView(rowMax);
	}
	
	public void setMinusEnabled(boolean enabled){
		// Only the drawable is swapped; the click listener stays attached, so taps still reach
		// onClick with the decrement tag.
		decrement.setImageDrawable(ImageManager.getButtonDrawable(getContext(), (enabled ? "minus_btn" : "minus_gray")));
	}
	
	public void setPlusEnabled(boolean enabled){
		// Same as setMinusEnabled for the plus button, whose disabled image is plus_gray_btn.
		increment.setImageDrawable(ImageManager.getButtonDrawable(getContext(), (enabled ? "plus_btn" : "plus_gray_btn")));
	}
	
	public void setLeftTextColor(int color){
		leftText.setTextColor(color);

	}


}
