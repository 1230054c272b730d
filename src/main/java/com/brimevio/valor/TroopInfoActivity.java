/*
 * Builds the troop info screen, and rebuilds it on every resume. It adds a translated title bar
 * and a divider image to the content view, then a full-width table background to the cell layout,
 * before the inherited setLayout finishes the screen.
 */
package com.brimevio.valor;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

public class TroopInfoActivity extends PMActivity
{
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The layout is redone on each resume rather than once at creation, so the title bar gets
		// a fresh time value each time the screen returns.
		doLayout();
	}

	@Override
	protected void doLayout()
	{
		super.doLayout();
		
        mTitleBar = new TitleBar(this, Translator.translate("Troop Info"), PMTime.timeDelta);
        mContentView.addView(mTitleBar);
    	
        ImageView div = new ImageView(this);
        div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(div);
        
        // Insert table background
        ImageView grid = new ImageView(this);
        grid.setBackgroundDrawable(ImageManager.getImageDrawable(this, "unit_table"));
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	mCellLayout.addView(grid);
        
        setLayout();
	}

}
