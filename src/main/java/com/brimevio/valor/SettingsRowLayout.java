/*
 * Builds a horizontal settings row with a label that takes the free width and a checkbox on the
 * right, checked or not from the constructor flag. Click listeners are attached to the checkbox,
 * so taps on the label do nothing and listeners receive the CheckBox as their view. Padding and
 * text size scale with the values in CompatibilityTester and ValorFontSize.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsRowLayout extends LinearCellView {

	private CheckBox mCheckbox;
	private TextView mSettingText;
	private boolean mCheckBoxOn = false;
	private Context mCtx;
	
	public SettingsRowLayout(Context context, boolean checkboxOn)
	{
		super(context);
		
		mCtx = context;
		mCheckBoxOn = checkboxOn;
		
		// Padding scales with the device ratio: a ratio of 1.5 gives 6 pixels, and 1.3 gives 5.2,
		// truncated to 5.
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		// width, height, weight
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		setPadding(0, padding, 0, padding );
		setLayoutParams(lp);
		
		mSettingText = new TextView(mCtx);
		mSettingText.setPadding(padding, padding, 0, padding);
		mSettingText.setTextColor(Color.BLACK);
		mSettingText.setTextSize(0, ValorFontSize.kBodyText.size());
		mSettingText.setTypeface(ValorTypeface.getTrebuchet());

		// width, height, weight
		LayoutParams lp1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		// Weight 1 lets the label take the remaining width, which pushes the checkbox to the right
		// edge.
		lp1.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		
		mSettingText.setLayoutParams(lp1);
		
		this.addView(mSettingText);
		
		mCheckbox = new CheckBox(mCtx);
		// A new CheckBox starts unchecked, so only the true case needs setting.
		if( mCheckBoxOn )
			mCheckbox.setChecked(mCheckBoxOn);
		
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		lp2.setMargins(0, padding, 0, padding);
		
		mCheckbox.setLayoutParams(lp2);
		
		this.addView(mCheckbox);
	}

	protected CheckBox getCheckbox() {
		return mCheckbox;
	}
    
	protected TextView getTextView() {
		return mSettingText;
	}

	protected void setText(String text)
	{
		mSettingText.setText(text);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mCheckbox.setOnClickListener(onClickListener);
	}
	
}
