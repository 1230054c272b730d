/*
 * Lets one child larger than the view be panned in any direction by dragging or flinging. Touches
 * are intercepted only after they pass the touch slop, so taps still reach the child. onTouchEvent
 * then moves the content by finger deltas and starts an OverScroller fling on release, which
 * computeScroll advances frame by frame. Every position passes through scrollTo, which clamps it
 * to the child's size.
 */
package com.brimevio.valor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Single-child FrameLayout that scrolls on both axes. The child is measured UNSPECIFIED with the
 * viewport size, and drags and flings stay inside the child.
 */
public class TwoDScrollView extends FrameLayout {
	private OverScroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastX, mLastY;
	private boolean mIsDragging = false;
	private int mTouchSlop;
	private int mMinFlingVelocity;

	public TwoDScrollView(Context context) {
		super(context);
		mScroller = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// The parent size is kept only as a hint. UNSPECIFIED lets the child grow past the
		// viewport on both axes, which is what makes it scrollable.
		child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentWidthMeasureSpec), MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightMeasureSpec), MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// Margins and used space are ignored, so FrameLayout's own measuring also takes the
		// unconstrained path.
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	private int maxScrollX() {
		// With no child, or with a child no wider than the view, the range is 0. A 1200 px child
		// in a 480 px view can scroll from 0 to 720.
		return (getChildCount() == 0) ? 0 : Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	private int maxScrollY() {
		return (getChildCount() == 0) ? 0 : Math.max(0, getChildAt(0).getHeight() - getHeight());
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps asking for frames until the fling ends. The clamp in scrollTo holds the view
			// at the edge even if the scroller overshoots.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			// A touch during a fling stops it and takes over the drag.
			mIsDragging = !mScroller.isFinished();
			mScroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement past the slop on either axis starts the drag. The position is reset here so
			// the first scroll step does not jump by the slop distance.
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop) {
				mIsDragging = true;
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsDragging = false;
			break;
		}
		return mIsDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Content moves against the finger, so dragging left by 30 px raises the scroll by 30.
			// The int cast drops fractions of a pixel on each step.
			scrollBy((int) (mLastX - ev.getX()), (int) (mLastY - ev.getY()));
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int vx = (int) mVelocityTracker.getXVelocity();
			int vy = (int) mVelocityTracker.getYVelocity();
			if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
				// Velocity is negated for the same reason as the drag. The bounds keep the fling
				// inside the scrollable range.
				mScroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
				postInvalidate();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// The tracker is released at the end of every gesture and obtained again on the next
			// event.
			mIsDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		return true;
	}
}
