/*
 * Adds one centred text label per given string, each with weight 1 so they share the cell equally,
 * and lets callers recolour or resize all labels at once.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TextsCellView extends LinearCellView{

	private ArrayList<TextView> textArray;


	public TextsCellView(Context ctx, String[] properties) {
		super(ctx);
		int	padding = (int)(CompatibilityTester.compatibilityRatio * 4 );
		Typeface plainTextTypeface = ValorTypeface.getTrebuchet();
		textArray = new ArrayList<TextView>(properties.length);
		// One params object is shared by every label; vertical margins are twice the scaled
		// padding, e.g. 12 px at ratio 1.5.
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		textLayoutParams.setMargins(0, padding*2, 0, padding*2);
		for(String property : properties){
			TextView newText = new TextView(ctx);
			newText.setGravity(Gravity.CENTER);
			newText.setTypeface(plainTextTypeface);
			newText.setText(property);
			textArray.add(newText);
			newText.setLayoutParams(textLayoutParams);
			addView(newText);
		}
	}
	
	public void setTextsColor(int color){
		for(TextView textView : textArray){
			textView.setTextColor(color);
		}
	}
	
	public void setFontSize(float size){
		for(TextView textView : textArray){
			// Scaled by the device ratio and applied in pixels.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  size * CompatibilityTester.compatibilityRatio);
		}
	}
}
