/*
 * Stacks two children vertically, centred horizontally, with the second child's vertical centre on
 * the bottom edge of the first, so it overlaps the first by half its own height. onMeasure sizes
 * the box from that arrangement, and onLayout places the children to match. With a single child,
 * that child is centred and may fill the box. bottomMargin adds extra height to the measured size.
 */
package com.brimevio.valor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class OverlappedLayout extends ViewGroup {

	/**
	 * Extra pixels added to the measured height in both the one-child and two-child cases.
	 */
	public int bottomMargin;

	public OverlappedLayout(Context context) {
		super(context);
	}
	public OverlappedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public OverlappedLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ViewGroup.LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Accepts any ViewGroup.LayoutParams; the generate methods keep only width and height.
		return p instanceof ViewGroup.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new ViewGroup.LayoutParams(p);
	}

	@Override
	protected void onLayout(boolean ch, int l, int t, int r, int b) {
		// At least one child is required, because child 0 is used without a null check. Children
		// after the second are measured but never laid out.
		final View aboveChild = getChildAt(0);
		final View underChild = getChildAt(1);

		final int width = r - l;
		final int height = b - t;

		final int childLeft = 0;
		final int childTop = 0;

		int aboveW = aboveChild.getMeasuredWidth();
		int aboveH = aboveChild.getMeasuredHeight();

		if (underChild != null) {
			int underW = underChild.getMeasuredWidth();
			int underH = underChild.getMeasuredHeight();

			final int centerX = childLeft + this.getPaddingLeft()
					+ (width - this.getPaddingLeft() - this.getPaddingRight()) / 2;
			aboveChild.layout(centerX - aboveW/2, childTop + this.getPaddingTop(),
					centerX - aboveW/2 + aboveW, childTop + this.getPaddingTop() + aboveH);

			// The top edge is aboveH - underH/2 plus top padding, so aboveH 80 and underH 40 place
			// the second child from 60 to 100.
			underChild.layout(centerX - underW/2, aboveH - underH/2 + this.getPaddingTop(),
					centerX - underW/2 + underW, aboveH - underH/2 + underH + this.getPaddingTop());
		} else {
			int w = aboveW;
			int h = aboveH;
			// FILL_PARENT stretches the child to the full box in that dimension; otherwise its
			// measured size is used.
			if (aboveChild.getLayoutParams().width==ViewGroup.LayoutParams.FILL_PARENT) {
				w = width;
			}
			if (aboveChild.getLayoutParams().height==ViewGroup.LayoutParams.FILL_PARENT) {
				h = height;
			}
			// Padding moves the left and top edges inward and pulls the right and bottom edges
			// inward too, so the child shrinks by the padding.
			aboveChild.layout(childLeft + width/2 - w/2 + this.getPaddingLeft(), childTop + height/2 - h/2 + this.getPaddingTop(),
					childLeft + width/2 + w/2 - this.getPaddingRight(), childTop + height/2 + h/2 - this.getPaddingBottom());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure child views first
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		final View aboveChild = getChildAt(0);
		final View underChild = getChildAt(1);

		int w, h;

		if (underChild != null) {
			// the second child overlaps the bottom half of the first one
			int aboveH = aboveChild.getMeasuredHeight();
			int underH = underChild.getMeasuredHeight() / 2;

			int underW = Math.max(underChild.getMeasuredWidth(),
					aboveChild.getMeasuredWidth());

			w = underW + this.getPaddingLeft() + this.getPaddingRight();
			// Only half the second child's height is added to the first's: 80 + 40/2 = 100 before
			// padding, which matches onLayout.
			h = aboveH + underH + this.getPaddingTop() + this.getPaddingBottom();

			w = Math.max(w, getSuggestedMinimumWidth());
			h = Math.max(h, getSuggestedMinimumHeight());
			w = resolveSize(w, widthMeasureSpec);
			h = resolveSize(h, heightMeasureSpec);
		} else {
			// A single child's measured size is used as is, without padding, minimum size or
			// resolveSize.
			w = aboveChild.getMeasuredWidth();
			h = aboveChild.getMeasuredHeight();
		}
		
		h+=this.bottomMargin;
		
		setMeasuredDimension(w, h);
	}

}
