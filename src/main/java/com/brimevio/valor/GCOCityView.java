/*
 * A GCOLayout subclass whose addView override forwards each child to GCOLayout unchanged.
 */
package com.brimevio.valor;

import android.content.Context;
import android.view.View;

class GCOCityView extends GCOLayout {
	

	public GCOCityView(Context context) {
		super(context);
	    	
	}
    
    @Override
    public void addView(View child) {
    	super.addView(child);
    }
    
}
