/*
 * Builds a vertical cell whose header row holds a tap arrow, a title, an optional info button and
 * right-aligned level text, and whose details view is shown or hidden on tap. Subclasses call
 * initLayout once, and after that taps go through handleCellExpansion. The first opening calls
 * openCellShowContents with the stored data, and later taps only toggle the details' visibility.
 * mExpanded picks the arrow image and decides whether the info button can be seen and tapped.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableCell<DataType> extends LinearCellView {

    /**
     * Values passed as whoClicked; only these two, unlike the "cell" value from a tap on the body,
     * can collapse an open cell.
     */
    public static final String EXPAND_BUTTON = "expandButton";
    public static final String ARROW = "arrow";

    boolean   mExpanded;
    DataType  mData;

    TextView  mCellHeaderText;
    ImageView mArrow;
    ImageView mGetInfo;

    ViewGroup mCellHeader  = null;
    /**
     * Null means the cell was never opened, so handleCellExpansion calls openCellShowContents;
     * after that it only switches between VISIBLE and GONE.
     */
    ViewGroup mCellDetails = null;

    TextView  mLevelTV;

    public ExpandableCell(Context context, DataType data) {
	super(context);
	mData = data;
    }

    public ExpandableCell(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    protected void initLayout(String headerText, String levelText) {
	initLayout(headerText, levelText, false);
    }

    protected void initLayout(String headerText, String levelText, boolean infoButton) {
	// Base 4px scaled by the shared ratio and truncated: a ratio of 1.5 gives 6px of padding on
	// each side.
	int margin = (int)(4 * CompatibilityTester.compatibilityRatio);
	setPadding(margin, margin, margin, margin);
	setOrientation(LinearLayout.VERTICAL);
	setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

	mCellHeader = new LinearLayout(getContext());
	mCellHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	mCellHeader.setPadding(0, margin, 0, margin);

	mArrow = new ImageView(getContext());
	mCellHeader.addView(mArrow);
	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	lp.gravity = Gravity.CENTER_VERTICAL;
	lp.rightMargin = margin;
	mArrow.setLayoutParams(lp);

	// Must come after mArrow is created, since rotateArrow sets its background; mExpanded starts
	// false, so the collapsed image shows first.
	rotateArrow(mExpanded);

	// |--------------------------------------|
	// | CELL FOR COLLAPSED CELL HEADER DATA  |
	// |--------------------------------------|

	mCellHeaderText = new TextView(getContext());
	lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0.0f);
	lp.gravity = Gravity.CENTER;
	lp.setMargins(0, 0, 0, 0);
	mCellHeaderText.setLayoutParams(lp);
	mCellHeaderText.setText(headerText);
	mCellHeaderText.setTextColor(Color.WHITE);
	mCellHeaderText.setGravity(Gravity.CENTER);
	mCellHeaderText.setTypeface(ValorTypeface.getTrajan());
	mCellHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18.66f * CompatibilityTester.compatibilityRatio);

	mCellHeader.addView(mCellHeaderText);



	if (infoButton) {
	    // |----------------------------------|
	    // | OPTIONAL - get info button       |
	    // |----------------------------------|

	    mGetInfo = new ImageView(getContext());
	    mGetInfo.setPadding(margin, 0, margin, 0);
	    mGetInfo.setImageDrawable(ImageManager.getImageDrawable(getContext(), "button_info"));
	    mGetInfo.setScaleType(ImageView.ScaleType.CENTER);
	    mGetInfo.setAdjustViewBounds(true);
	    lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0.0f);
	    lp.gravity = Gravity.CENTER;
	    mGetInfo.setLayoutParams(lp);
	    // Posted so it runs after layout, when getHitRect returns the button's real bounds inside
	    // its parent.
	    mGetInfo.post(new Runnable() {

		@Override
		public void run() {
		    Rect hitRect = new Rect();
		    mGetInfo.getHitRect(hitRect);

		    // Grows the touch area by 20px times the ratio on each side, e.g. 30px with a ratio of
		    // 1.5, so a 40px wide button answers taps across 100px.
		    hitRect.left -= 20 * CompatibilityTester.compatibilityRatio;
		    hitRect.right += 20 * CompatibilityTester.compatibilityRatio;
		    hitRect.top -= 20 * CompatibilityTester.compatibilityRatio;
		    hitRect.bottom += 20 * CompatibilityTester.compatibilityRatio;

		    TouchDelegate touchDelegate = new TouchDelegate(hitRect, mGetInfo);
		    // The delegate goes on the parent, mCellHeader, because a TouchDelegate forwards
		    // touches that the parent receives within the rectangle.
		    if (View.class.isInstance(mGetInfo.getParent())) {
			((View)mGetInfo.getParent()).setTouchDelegate(touchDelegate);
		    }
		}
	    });

	    mGetInfo.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View view) {
		    handleGetInfo();
		}
	    });
	    // INVISIBLE rather than GONE keeps the button's space, so the level text does not shift
	    // when the cell opens; it turns visible and clickable only while expanded.
	    mGetInfo.setClickable(false);
	    mGetInfo.setVisibility(View.INVISIBLE);
	    mCellHeader.addView(mGetInfo);
	}

	// |--------------------------------------------|
	// | LEVEL TEXT FOR COLLAPSED CELL HEADER DATA  |
	// |--------------------------------------------|

	mLevelTV = new TextView(getContext());
	lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
	lp.gravity = Gravity.CENTER;
	mLevelTV.setLayoutParams(lp);
	mLevelTV.setText(levelText);
	mLevelTV.setTextColor(Color.WHITE);
	mLevelTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	mLevelTV.setTypeface(ValorTypeface.getTrajan());
	mLevelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0f * CompatibilityTester.compatibilityRatio);

	mCellHeader.addView(mLevelTV);

	// |--------------------------------------|
	// | LISTENERS TO OPEN/CLOSE THE CELL     |
	// |--------------------------------------|

	mArrow.setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View view) {
		handleCellExpansion(ExpandableCell.ARROW);
	    }
	});

	// Taps on the cell outside the arrow and info button arrive here; with the "cell" value they
	// can open the details but never close them.
	setOnClickListener(new OnClickListener() {
	    @Override
	    public void onClick(View view) {
		handleCellExpansion("cell");
	    }
	});

	addView(mCellHeader);

    }

    private void rotateArrow(boolean expanded) {
	mArrow.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), expanded ? "button_expand" : "button_collapse"));
    }

    protected void handleGetInfo() {

    }

    /**
     * Null details open for the first time, GONE details reopen, and VISIBLE details close only
     * for the arrow or expand-button values, so a body tap on an open cell changes nothing. When
     * bubble is true the context is cast to PMActivity and notified first, so the cell must live
     * in a PMActivity. The arrow image is refreshed in every case.
     */
    protected void handleCellExpansion(String whoClicked, boolean bubble) {
	if (mCellDetails == null) {
	    if(bubble) ((PMActivity)getContext()).onClick(null);
	    openCellShowContents(mData);
	    if (null != mGetInfo) {
		mGetInfo.setVisibility(View.VISIBLE);
		mGetInfo.setClickable(true);
	    }
	    mExpanded = true;
	}
	else if (mCellDetails.getVisibility() == View.GONE) {
	    if(bubble) ((PMActivity)getContext()).onClick(null);
	    mCellDetails.setVisibility(View.VISIBLE);
	    if (null != mGetInfo) {
		mGetInfo.setVisibility(View.VISIBLE);
		mGetInfo.setClickable(true);
	    }
	    mExpanded = true;
	}
	else if (mCellDetails.getVisibility() == View.VISIBLE) {
	    if (whoClicked.equals(ARROW) || whoClicked.equals(EXPAND_BUTTON)) {
		if(bubble) ((PMActivity)getContext()).onClick(null);
		mCellDetails.setVisibility(View.GONE);
		if (null != mGetInfo) {
		    mGetInfo.setVisibility(View.INVISIBLE);
		    mGetInfo.setClickable(false);
		}
		mExpanded = false;
	    }
	}
	rotateArrow(mExpanded);
    }


    protected void handleCellExpansion(String whoClicked) {
	handleCellExpansion(whoClicked, true);
    }
    protected void openCellShowContents(DataType data) {
    	addView(mCellDetails);
    }
}
