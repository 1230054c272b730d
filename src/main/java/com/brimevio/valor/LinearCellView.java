package com.brimevio.valor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout sibling of FrameCellView and RelativeCellView: its dividers are painted by
 * mDividers on top of the normal drawing.
 */
public class LinearCellView extends LinearLayout implements CellViewDividerState {
	private CellViewDividers mDividers = new CellViewDividers();

	public LinearCellView(Context context) {
		super(context);
		// LinearLayout skips onDraw by default, so this is needed for the dividers to be drawn.
		setWillNotDraw(false);
	}

	public LinearCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearCellView);
		mDividers.shouldDrawDivider.topDivider = a.getBoolean(R.styleable.LinearCellView_draw_top_divider, true);
		mDividers.shouldDrawDivider.bottomDivider = a.getBoolean(R.styleable.LinearCellView_draw_bottom_divider, true);
		a.recycle();
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mDividers.drawDividers(canvas, this.getWidth(), this.getHeight());
	}

	@Override
	public void setDividerState(DividerState divider) {
		mDividers.setDividerState(divider);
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
