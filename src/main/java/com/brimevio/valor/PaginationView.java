package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar of page controls laid out as Left, First, Prev, text, Next, Last, Right. Each child is shown
 * only if its field is non-null, so a new bar shows just the text and any side views.
 */
public class PaginationView extends LinearCellView {

	/**
	 * Use the inherited method addView in addition to the PaginationView
	 * methods to add items. (e.g. for adding a "Send to All" button next to the
	 * pagebar, or Search button) The View will be added as a linear weight=0.
	 * The user of PaginationView should also seek correct positioning of the
	 * view.
	 * 
	 */
	
	View mLeft = null;
	View mRight = null;
	
	ImageView mGotoFirst = null;
	ImageView mGotoLast = null;
	ImageView mGotoPrev = null;
	ImageView mGotoNext = null;
	TextView mTextDisplay = null;

	String mPageFormat = "%d/%d";	// 'X/Y'
	int mPage = 1;
	int mTotalPages = 0;

	/**
	 * Layout order: Left, First, Prev, TextDisplay, Next, Last, Right
	 */

	/**
	 * Constructor with default settings.
	 * Totalpage is zero. 
	 */
	public PaginationView(Context c) {
		super(c);
		buildLayout();
	}

	/**
	 * Constructor with a custom page format.
	 * @param fmt	page format, default value is "%d/%d"
	 */
	public PaginationView(Context c, String fmt) {
		super(c);
		mPageFormat = fmt;
		buildLayout();
	}

	/**
	 * Constructor with typical usage (e.g. an Add button next to the pagebar)
	 * and default settings.
	 * Totalpage is zero. 
	 * @param left	view placed before the page controls
	 */
	public PaginationView(Context c, String fmt, View left) {
		super(c);
		mPageFormat = fmt;
		mLeft = left;
		buildLayout();
	}

	/**
	 * Constructor with typical usage (e.g. an Add button next to the pagebar,
	 * or an Add button on the right) and default settings.
	 * Default page is page 1, desired total page is zero. 
	 * @param left,right	views placed before and after the page controls
	 */
	public PaginationView(Context c, String fmt, View left, View right) {
		super(c);
		mPageFormat = fmt;
		mLeft = left;
		mRight = right;
		
		buildLayout();
	}

	/**
	 * When this function is to be overriden, beware that mTotalPages and
	 * mPage are variables that need to be actively maintained (e.g.
	 * setTotalPages), instead of just changing a state variable and then
	 * building layout.
	 * 
	 */
	private void buildLayout() {
		// Every child is removed before re-adding, so each rebuild adds each view exactly once. A
		// view that still has a parent cannot be added again.
		removeAllViews();

		// Base spacing is 4 scaled by the ratio and truncated to whole pixels, e.g. a ratio of 1.5
		// gives 6 px.
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

		if (mLeft != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
			lp.setMargins(padding, padding, padding, padding);
			lp.gravity = Gravity.CENTER_VERTICAL;
			
			mLeft.setLayoutParams(lp);
			addView(mLeft);
		}
		
		// A button joins the bar only after an enable or disable call has created it. Until then
		// its slot is simply skipped.
		if (mGotoFirst != null)
			addView(mGotoFirst);
		if (mGotoPrev != null)
			addView(mGotoPrev);

		// Any rebuild recreates the text view if it is null, so a page, format or side-view change
		// after disableTextView brings the text back.
		if (mTextDisplay == null) {
			createText();
		}
		// The text has weight 1 and every other child has weight 0, so the text takes all leftover
		// width between the side groups.
		addView(mTextDisplay);

		if (mGotoNext != null)
			addView(mGotoNext);
		if (mGotoLast != null)
			addView(mGotoLast);

		if (mRight != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
			mRight.setLayoutParams(lp);
			addView(mRight);
		}
	}

	int getPage() {
		return mPage;
	}

	void setPage(int p) {
		// No clamping and no text refresh happen here. The shown text changes only through
		// updateText or when the text view is created.
		mPage = p;
		buildLayout();
	}

	int getTotalPages() {
		return mTotalPages;
	}

	void setTotalPages(int t) {
		mTotalPages = t;
	
		// The page is clamped down only, never up. A total of 0 makes the page 0, so the default
		// format shows "0/0".
		if (mPage > mTotalPages)
			mPage = mTotalPages;
		buildLayout();
	}

	String getFormat() {
		return mPageFormat;
	}

	void setFormat(String f) {
		mPageFormat = f;
		buildLayout();
	}

	void updateText() {
		// The format receives the page, then the total. For example, "%d/%d" with 3 and 10 gives
		// "3/10", and a format expecting other argument types throws. Call this only while the
		// text view exists, since disableTextView sets it to null.
		mTextDisplay.setText(String.format(mPageFormat, mPage, mTotalPages));
	}

	TextView getTextView() {
		return mTextDisplay;
	}

	void enableTextView() {
		if (mTextDisplay == null) {
			createText();
			buildLayout();
		}
	}

	void disableTextView() {
		if (mTextDisplay != null) {
			// The text view is detached without a rebuild, so the other children keep their
			// positions.
			removeView(mTextDisplay);
			mTextDisplay = null;
		}
	}

	View getLeftView() {
		return mLeft;
	}

	void setLeftView(View l) {
		mLeft = l;
		buildLayout();		
	}

	View getRightView() {
		return mRight;
	}

	void setRightView(View r) {
		mRight = r;
		buildLayout();		
	}

	ImageView getGotoFirst() {
		return mGotoFirst;
	}

	/**
	 * On first use the button is created and the bar rebuilt so it lands in its slot. Later calls
	 * only swap the drawable and clickability.
	 */
	void enableGotoFirst() {
		if (mGotoFirst == null) {
			createGotoFirst();
			buildLayout();
		}
		mGotoFirst.setBackgroundDrawable(ImageManager.getButtonDrawable(
				getContext(), "brown_first_btn"));
		mGotoFirst.setClickable(true);
	}

	void disableGotoFirst() {
		// Disabling also creates a missing button, so a greyed-out button can appear where none
		// was shown before.
		if (mGotoFirst == null) {
			createGotoFirst();
			buildLayout();
		}
		mGotoFirst.setBackgroundDrawable(ImageManager.getImageDrawable(
				getContext(), "gray_first_btn"));
		mGotoFirst.setClickable(false);
	}

	ImageView getGotoNext() {
		return mGotoNext;
	}

	void enableGotoNext() {
		if (mGotoNext == null) {
			createGotoNext();
			buildLayout();
		}
		mGotoNext.setBackgroundDrawable(ImageManager.getButtonDrawable(
				getContext(), "small_right_btn"));
		mGotoNext.setClickable(true);
	}

	void disableGotoNext() {
		if (mGotoNext == null) {
			createGotoNext();
			buildLayout();
		}
		mGotoNext.setBackgroundDrawable(ImageManager.getImageDrawable(
				getContext(), "small_right_gray_btn"));
		mGotoNext.setClickable(false);
	}

	ImageView getGotoPrev() {
		return mGotoPrev;
	}

	void enableGotoPrev() {
		if (mGotoPrev == null) {
			createGotoPrev();
			buildLayout();
		}
		mGotoPrev.setBackgroundDrawable(ImageManager.getButtonDrawable(
				getContext(), "small_left_btn"));
		mGotoPrev.setClickable(true);
	}

	void disableGotoPrev() {
		if (mGotoPrev == null) {
			createGotoPrev();
			buildLayout();
		}
		mGotoPrev.setBackgroundDrawable(ImageManager.getImageDrawable(
				getContext(), "small_left_gray_btn"));
		mGotoPrev.setClickable(false);
	}

	/**
	 * Sets the same click listener on every existing navigation button.
	 * The buttons can be told apart by their tags.
	 */
	public void setOnClickListenerForButtons(View.OnClickListener l) {
		if (mGotoFirst != null)
			mGotoFirst.setOnClickListener(l);
		if (mGotoLast != null)
			mGotoLast.setOnClickListener(l);
		if (mGotoPrev != null)
			mGotoPrev.setOnClickListener(l);
		if (mGotoNext != null)
			mGotoNext.setOnClickListener(l);
	}

	/**
	 * createGotoFirst: only creates this ImageView using
	 * ImageManager.getButtonDrawable, and set its properties
	 * Default color: brown. 
	 * See enableGotoFirst and disableGotoFirst.
	 */
	protected void createGotoFirst() {
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);
		/**
		 * Build the first page ImageView.
		 */
		mGotoFirst = new ImageView(getContext());

		mGotoFirst.setPadding(padding, padding, padding, padding);

		// A shared listener tells the buttons apart by this tag, so the tags must stay distinct.
		mGotoFirst.setTag("PAGINATION_GOTO_FIRST");
		mGotoFirst.setBackgroundDrawable(ImageManager.getButtonDrawable(
				getContext(), "brown_first_btn"));
		mGotoFirst.setScaleType(ImageView.ScaleType.CENTER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);

		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		lp.setMargins(padding, padding, padding, padding);

		mGotoFirst.setLayoutParams(lp);
	}

	/**
	 * GotoPrev: only creates this ImageView using
	 * ImageManager.getButtonDrawable, and set its properties 
	 * See enableGotoPrev and
	 * disableGotoPrev.
	 */
	protected void createGotoPrev() {
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

		mGotoPrev = new ImageView(getContext());

		mGotoPrev.setPadding(padding, padding, padding, padding);

		mGotoPrev.setTag("PAGINATION_GOTO_PREV");
		mGotoPrev.setBackgroundDrawable(ImageManager.getButtonDrawable(
				getContext(), "small_left_btn"));
		mGotoPrev.setScaleType(ImageView.ScaleType.CENTER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);

		lp.setMargins(padding, padding, padding, padding);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		mGotoPrev.setLayoutParams(lp);
	}

	/**
	 * GotoNext: only creates this ImageView using
	 * ImageManager.getButtonDrawable, and set its properties
	 * See enableGotoNext and disableGotoNext.
	 * 
	 */
	protected void createGotoNext() {
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

		mGotoNext = new ImageView(getContext());

		mGotoNext.setPadding(padding, padding, padding, padding);

		mGotoNext.setTag("PAGINATION_GOTO_NEXT");
		mGotoNext.setBackgroundDrawable(ImageManager.getButtonDrawable(
				getContext(), "small_right_btn"));
		mGotoNext.setScaleType(ImageView.ScaleType.CENTER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		lp.setMargins(padding, padding, padding, padding);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		mGotoNext.setLayoutParams(lp);
	}

	protected void createText() {
		mTextDisplay = new TextView(getContext());
		mTextDisplay.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams pageTVParams;
		pageTVParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1f);
		pageTVParams.gravity = Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL;
		mTextDisplay.setLayoutParams(pageTVParams);
		mTextDisplay.setText(String.format(mPageFormat, mPage, mTotalPages));
		mTextDisplay.setTextColor(Color.WHITE);
		mTextDisplay.setTypeface(ValorTypeface.getTrebuchet());
		// Dark shadow one pixel above the glyphs, at alpha 204 of 255.
		mTextDisplay.setShadowLayer(.1f, 0f, -1f, Color.argb(204, 0, 0, 0));
		// The size is given in raw pixels, so it is not scaled again by the system.
		mTextDisplay.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
	}
}
