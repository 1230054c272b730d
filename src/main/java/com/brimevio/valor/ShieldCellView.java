/*
 * Wraps one ShieldView in a LinearCellView, centred horizontally with double padding at the
 * bottom. setValue and setImage pass their arguments straight through to that view, so callers can
 * drive it without building their own.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Common;

public class ShieldCellView extends LinearCellView {

	ShieldView mShieldView;
	
	public ShieldCellView (Context context) {
		super(context);
		
		mShieldView = new ShieldView(context);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		mShieldView.setPadding(Common.pad, Common.pad, Common.pad, Common.pad * 2);

		params.gravity = Gravity.CENTER_HORIZONTAL;
		mShieldView.setLayoutParams(params);
		addView(mShieldView);
		
	}

	public void setValue (int value) {
		mShieldView.setValue(value);
	}
	
	public void setImage (Drawable d) {
		mShieldView.setImageDrawable(d);
	}
	
}
