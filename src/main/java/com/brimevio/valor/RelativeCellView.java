/*
 * A RelativeLayout that paints top and bottom divider lines over its own content by handing its
 * size to a CellViewDividers instance, which also holds the divider flags. The setters change
 * those flags and onDraw reads them on the next draw pass.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

public class RelativeCellView extends RelativeLayout implements CellViewDividerState {
    CellViewDividers mDividers = new CellViewDividers();
    
    public RelativeCellView(Context context) {
        super(context);
        
        // Layouts skip onDraw by default, so without this flag the dividers would never be
        // painted.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
        
        // draw the dividers based on the current divider state
        mDividers.drawDividers(canvas, getWidth(), getHeight());
    }
    

	/* (non-Javadoc)
	 * @see com.brimevio.valor.CellViewDividerState#setDividerState(com.brimevio.valor.DividerState)
	 */
	public void setDividerState(DividerState dividerState) {
		mDividers.setDividerState(dividerState);
	}
    
	/* (non-Javadoc)
	 * @see com.brimevio.valor.CellViewDividerState#setBottomDivider(boolean)
	 */
    public void setBottomDivider(boolean draw) {
    	// Only the flag is changed and no invalidate is issued, so the change shows on the next
    	// draw.
    	mDividers.shouldDrawDivider.bottomDivider = draw;
    }
    
	/* (non-Javadoc)
	 * @see com.brimevio.valor.CellViewDividerState#setTopDivider(boolean)
	 */
    public void setTopDivider(boolean draw) {
    	mDividers.shouldDrawDivider.topDivider = draw;
    }
    
}
