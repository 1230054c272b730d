/*
 * Builds one header row for the player's gold: a label, a coin icon, the amount and a button
 * leading to the gold page. doLayout adds these four views in that order. Only the constructor
 * taking a PMActivity calls doLayout, and that activity also becomes the button's click listener.
 * The AttributeSet constructor adds no children.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class GoldHeaderCell extends LinearCellView
{
	public static final String GOLD_PAGE = "gold_page";
	
	protected void doLayout(int gold, int selectedColor) 
	{
		LinearLayout.LayoutParams layoutParams;

		// Layout parameters.
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// This single params object is shared by the label and the button, so changing it alters
		// both.
		layoutParams.gravity = Gravity.CENTER;

		// (Scaled) Padding.
		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);

		// You own: [1000] (icon) [Get More!]
		final TextView preText = new TextView(getContext());
		// Padding and text size scale with compatibilityRatio: at 1.5, pad is 6 px and the text is
		// 18 px.
		preText.setText(Translator.translate("You Own:"));
		preText.setTextColor(selectedColor);
		preText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
		preText.setPadding(pad, pad, 0, pad);
		preText.setTypeface(ValorTypeface.getTrebuchet());
		preText.setLayoutParams(layoutParams);
		addView(preText);

		{
			final ImageView goldImage = new ImageView(getContext());
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			newParams.gravity = Gravity.CENTER;
			newParams.setMargins(pad, pad, pad, pad);
			goldImage.setLayoutParams(newParams);
			goldImage.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "gold_coins"));
			addView(goldImage);
		}

		{
			final TextView goldAmount = new TextView(getContext());
			// Weight 1 lets the amount fill the width left over by the label, icon and button,
			// which pushes the button to the right end.
			LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			newParams.gravity = Gravity.CENTER_VERTICAL;
			goldAmount.setText(Integer.toString(gold));
			goldAmount.setTextColor(selectedColor);
			goldAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * CompatibilityTester.compatibilityRatio);
			goldAmount.setLayoutParams(newParams);
			goldAmount.setTypeface(ValorTypeface.getTrebuchet());
			addView(goldAmount);
		}

		{
			final ImageView getMoreGoldButton = new ImageView(getContext());
			getMoreGoldButton.setLayoutParams(layoutParams);
			getMoreGoldButton.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "get_more_gold_button"));
			// The cast needs the context to be a PMActivity. The GOLD_PAGE tag identifies this
			// button to that listener.
			getMoreGoldButton.setOnClickListener((PMActivity)getContext());
			getMoreGoldButton.setTag(GOLD_PAGE);
			getMoreGoldButton.setPadding(0, pad, 0, pad);
			addView(getMoreGoldButton);
		}
	}
	
	public GoldHeaderCell(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	public GoldHeaderCell(PMActivity context, int gold, int selectedColor) {
		super(context);	
		doLayout(gold,selectedColor);
	}
}
