/*
 * Builds a "Select All" row: a translated label, an optional animated tutorial arrow, and a button
 * whose clicks go to the activity with the tag "SELECT_ALL_BUTTON". After layout, the button's
 * touch area is enlarged through a TouchDelegate on its parent.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class RallyCommandsSelectorCell extends LinearCellView {

	 TextView textView;
	 TutorialArrow arrow;
	public RallyCommandsSelectorCell(PMActivity context, boolean showTutorialArrow) {
		super(context);
		
		final int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		
		textView = new TextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT, 
				1.0f
		);
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setPadding(pad, pad, 0 , pad);
		textView.setText(Translator.translate("Select All"));
		textView.setTypeface(ValorTypeface.getTrebuchet());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f * CompatibilityTester.compatibilityRatio);
		textView.setTextColor(Color.WHITE);
		addView(textView);
		
		if (showTutorialArrow) {
			arrow = new TutorialArrow(context);
			// Rotates the tutorial arrow by 90 degrees.
			arrow.rotateArrow(90.0f);
			addView(arrow);
			arrow.prepAnimation();
		}
		
		final ImageView image = new ImageView(context);
		image.setBackgroundDrawable(
				ImageManager.getButtonDrawable(
						context, "down_fill_btn"
				)
		);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT
		);
		params1.gravity = Gravity.CENTER_VERTICAL;
		params1.setMargins(pad, pad*2, pad, pad*2);
		image.setLayoutParams(params1);
		image.setOnClickListener(context);
		// Posting defers this until after layout, when getHitRect returns real bounds; each side
		// grows by 2 * pad, for example 12 px at pad 6, and the delegate is installed on the
		// parent view.
		image.post(new Runnable()
		  {
		   public void run()
		   {
		    Rect newArea=new Rect();
		    image.getHitRect(newArea);
		    newArea.left-=pad * 2; 
		    newArea.right+=pad * 2;
		    newArea.top-=pad * 2;
		    newArea.bottom+=pad * 2;  
		    TouchDelegate touchDelegate=new TouchDelegate(newArea, image);
		    if (View.class.isInstance(image.getParent())) {
		     ((View)image.getParent()).setTouchDelegate(touchDelegate);
		    }
		   }
		  });
		image.setTag("SELECT_ALL_BUTTON");
		addView(image);
	}
	
	/**
	 * Does nothing when the cell was built without an arrow; INVISIBLE keeps the arrow's space, so
	 * the row does not shift.
	 */
	public void setTutorialArrowVisible(boolean visible) {
		if (arrow != null) {
			arrow.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

}
