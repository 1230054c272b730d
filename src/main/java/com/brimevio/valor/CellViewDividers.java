/*
 * Draws one-pixel divider lines along a cell's edges: a translucent dark line at the bottom and a
 * translucent light line at the top, each only when the DividerState flags ask for it.
 */
package com.brimevio.valor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class CellViewDividers {
	DividerState	shouldDrawDivider = new DividerState();

	private ShapeDrawable mBotDraw;
	private ShapeDrawable mTopDraw;
	
	public CellViewDividers() {
	    mBotDraw = new ShapeDrawable(new RectShape());
	    mBotDraw.getPaint().setColor(Color.argb(50, 0, 0, 0));
	    
	    mTopDraw = new ShapeDrawable(new RectShape());
	    mTopDraw.getPaint().setColor(Color.argb(50, 255, 255, 255));
	}
	
	public void drawDividers(Canvas c, int w, int h) {
		if (shouldDrawDivider.bottomDivider) {
		    mBotDraw.setBounds(0, h-1, w, h);
		    mBotDraw.draw(c);
		}
		
		if (shouldDrawDivider.topDivider) {
		    mTopDraw.setBounds(0, 0, w, 1);
		    mTopDraw.draw(c);
		}
	}
	/**
	 * Stores the reference rather than copying the flags, so later changes to the passed object
	 * take effect on the next draw.
	 */
	public void setDividerState(DividerState shouldDrawDividers) {
		shouldDrawDivider = shouldDrawDividers;
	}


}
