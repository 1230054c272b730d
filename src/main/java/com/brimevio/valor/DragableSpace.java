/*
 * Touch handling is split in two. onInterceptTouchEvent takes the gesture away from the children
 * once the finger passes the touch slop. onTouchEvent then drags the scroll position by hand and,
 * on release, picks a page from the fling velocity and the nearest page. snapToScreen starts a
 * Scroller animation that computeScroll advances frame by frame. mCurrentScreen holds the target
 * page, which onLayout restores when no animation or drag is under way.
 */
package com.brimevio.valor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paging ViewGroup: the children are pages of pageWidth pixels side by side. A drag
 * or fling snaps to a page. While it scrolls it tells the activity through scrolledBy, and after a
 * page change the activity lays itself out again.
 */
public class DragableSpace extends ViewGroup {
	/**
	 * When above zero, this overrides the view's own width for measuring, laying out and snapping;
	 * zero or less falls back to getWidth().
	 */
	public int pageWidth;

	/**
	 * Velocity in pixels per second (computeCurrentVelocity(1000)); a release faster than this
	 * counts as a fling to the neighbouring page.
	 */
	private static final int SNAP_VELOCITY = 500;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Target page index, set as soon as a snap starts rather than when its animation ends.
	 */
	private int mCurrentScreen = 0;
	private float mLastMotionX;
	private boolean mIsDragging = false;
	/**
	 * Distance in pixels a move must exceed before the gesture is taken from the children.
	 */
	private int mTouchSlop;

	public DragableSpace(Context context) {
		super(context);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private int getPageWidth() {
		// Example: with pageWidth 0 on a 480 px wide view this returns 480.
		return (pageWidth > 0) ? pageWidth : getWidth();
	}

	public int getCurrentScreen() {
		return mCurrentScreen;
	}

	/**
	 * Jumps to the page without animation. The caller lays itself out afterwards (WorldsActivity
	 * runs setLayout), so this does not call doLayout.
	 */
	public void setToScreen(int whichScreen) {
		// Clamped to 0..childCount-1; with no children the min gives -1 and the max raises it to
		// 0.
		mCurrentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Stops a running snap so computeScroll does not carry the view away from this page
		// afterwards.
		mScroller.forceFinished(true);
		scrollTo(mCurrentScreen * getPageWidth(), 0);
	}

	/**
	 * Scrolls one page forward (1) or back (-1).
	 */
	public void turnPage(int direction) {
		snapToScreen(mCurrentScreen + direction);
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Read before mCurrentScreen is overwritten, so a snap back to the same page animates but
		// asks for no new layout.
		boolean changed = whichScreen != mCurrentScreen;
		mCurrentScreen = whichScreen;
		int delta = whichScreen * getPageWidth() - getScrollX();
		// The duration is twice the distance in milliseconds: from scroll 100 to page 1 of 480 px,
		// delta is 380 and the animation lasts 760 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		invalidate();
		if (changed) {
			pageChanged();
		}
	}

	private void pageChanged() {
		// Only a PMActivity is told; in any other context the page turn goes unreported.
		if (getContext() instanceof PMActivity) {
			((PMActivity) getContext()).doLayout();
		}
	}

	private void scrolledBy(int dx) {
		if (dx != 0 && getContext() instanceof PMActivity) {
			((PMActivity) getContext()).scrolledBy(dx);
		}
	}

	@Override
	public void computeScroll() {
		// True while the animation runs; the reported delta is the one the view actually moved.
		if (mScroller.computeScrollOffset()) {
			int oldX = getScrollX();
			scrollTo(mScroller.getCurrX(), 0);
			scrolledBy(getScrollX() - oldX);
			// Asks for another frame, which calls computeScroll again until the Scroller finishes.
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getPageWidth(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				// Hidden children take no slot, and left advances by the page width rather than
				// the child's width, so pages sit at multiples of getPageWidth.
				child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
				left += getPageWidth();
			}
		}
		// Realigns to the current page after a layout change such as a new width, but not
		// mid-animation or mid-drag, where it would make the view jump.
		if (mScroller.isFinished() && !mIsDragging) {
			scrollTo(mCurrentScreen * getPageWidth(), 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is running is taken at once, so the finger catches
			// the moving page.
			mIsDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsDragging = true;
				// Resetting here keeps the slop distance out of the first drag step in
				// onTouchEvent.
				mLastMotionX = ev.getX();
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
			mLastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which scrolls toward later pages.
			int dx = (int) (mLastMotionX - ev.getX());
			mLastMotionX = ev.getX();
			// Stays inside the first and the last page.
			int maxX = Math.max(0, (getChildCount() - 1) * getPageWidth());
			// Example: three pages of 480 px give maxX 960, so a scroll of 950 with dx 30 stops at
			// 960. The delta is reported before scrollTo, while getScrollX still holds the old
			// value.
			int newX = Math.max(0, Math.min(getScrollX() + dx, maxX));
			scrolledBy(newX - getScrollX());
			scrollTo(newX, 0);
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Rounds to the closest page: scroll 250 with 480 px pages gives (250+240)/480 = 1.
			// Math.max avoids a division by zero before the view has a width.
			int nearest = (getScrollX() + getPageWidth() / 2) / Math.max(1, getPageWidth());
			// A fling to the right goes back at least one page, and further if the drag already
			// reached an earlier page; the branch below mirrors this going forward.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(Math.min(nearest, mCurrentScreen - 1));
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				snapToScreen(Math.max(nearest, mCurrentScreen + 1));
			} else {
				snapToScreen(nearest);
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			// Clearing the flag lets onLayout realign again; the tracker is recycled and obtained
			// anew on the next touch.
			mIsDragging = false;
			if (mVelocityTracker != null) {
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		}
		// Always true, so the view keeps receiving the gesture even when no child took the down
		// event.
		return true;
	}
}
