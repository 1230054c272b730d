/*
 * Lays out children in a FrameLayout and paints cell dividers over them after the normal draw,
 * using its own CellViewDividers instance. The setters change the divider state that the next
 * onDraw reads.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

public class FrameCellView extends FrameLayout implements CellViewDividerState {
	private CellViewDividers mDividers = new CellViewDividers();

	public FrameCellView(Context context) {  
		super(context);
		// A FrameLayout skips onDraw by default, so without this the dividers would never be
		// painted.
		setWillNotDraw(false);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mDividers.drawDividers(canvas, this.getWidth(), this.getHeight());
	}

	@Override
	public void setDividerState(DividerState divider) {
		mDividers.shouldDrawDivider = divider;
	}

	@Override
	public void setBottomDivider(boolean bottomDivider) {
		mDividers.shouldDrawDivider.bottomDivider = bottomDivider;
	}

	@Override
	public void setTopDivider(boolean topDivider) {
		mDividers.shouldDrawDivider.topDivider = topDivider;
	}
}
