/*
 * Shows two side-by-side buttons acting as a two-way toggle, with mRightDepressed recording which
 * side is selected. Each tap is forwarded to the owning PMActivity's onClick. The state flips only
 * when the other side is tapped, and then both buttons are repainted and flipperButtonAction is
 * called. setButtonLayout ends with onClick(null), which paints the starting state without
 * forwarding, flipping or reporting.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class FlipperButtons extends LinearLayout implements View.OnClickListener {

    PMActivity mContext;

    Button     mLeftButton,
               mRightButton;

    /**
     * True by default; in this state the left button gets the _d images and white text, and the
     * right button gets the plain images and black text.
     */
    boolean    mRightDepressed = true;

    public FlipperButtons(PMActivity context) {
	super(context);
	mContext = context;
	setButtonLayout("", "");
    }

    public FlipperButtons(PMActivity context, boolean shouldRightButtonBeDepressed, String leftText, String rightText) {
    	super(context);
    	mContext = context;
    	mRightDepressed = shouldRightButtonBeDepressed;
    	setButtonLayout(leftText, rightText);
    }

    private void setButtonLayout(String leftButtonText, String rightButtonText) {
    	int margin = (int)(4 * CompatibilityTester.compatibilityRatio);
    	setPadding(margin, margin * 2, margin, margin * 2);
    	setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	setOrientation(LinearLayout.HORIZONTAL);

    	Typeface trebuchet = ValorTypeface.getTrebuchet();

    	// |------------------------|
    	// | BUTTONS                |
    	// |------------------------|

    	// LEFT BUTTON
    	mLeftButton = new Button(mContext);
    	mLeftButton.setText(leftButtonText);
    	// Equal weights of 1 give each button half the row.
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
    	lp.gravity = Gravity.CENTER_VERTICAL;
    	mLeftButton.setLayoutParams(lp);
    	mLeftButton.setOnClickListener(this);
    	mLeftButton.setTypeface(trebuchet);
    	mLeftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * 13.0f);
    	// onClick tells the two buttons apart by these tags.
    	mLeftButton.setTag("LEFT_FLIPPER");
    	mLeftButton.setGravity(Gravity.CENTER);
    	addView(mLeftButton);

    	lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
    	lp.gravity = Gravity.CENTER_VERTICAL;
    	// RIGHT BUTTON
    	mRightButton = new Button(mContext);
    	mRightButton.setText(rightButtonText);
    	mRightButton.setLayoutParams(lp);
    	mRightButton.setOnClickListener(this);
    	mRightButton.setTypeface(trebuchet);
    	mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * 13.0f);
    	mRightButton.setTag("RIGHT_FLIPPER");
    	mRightButton.setGravity(Gravity.CENTER);
    	addView(mRightButton);

    	// Must run after both buttons exist, since the repaint sets each of them; a null view
    	// skips forwarding and flipping.
    	onClick(null);
    }

    @Override
    public void onClick(View v) {
    	if (null != v) {
    	    // The activity sees every tap, including one on the side already chosen, which then
    	    // returns below without a repaint.
    	    mContext.onClick(v);
    	}

    	if (v != null) {
    	    Object obj = v.getTag();
    	    // A tap on the side already chosen (the left one while mRightDepressed is true) returns
    	    // here and leaves the state as it is.
    	    if ((!mRightDepressed && "RIGHT_FLIPPER".equals(obj)) || (mRightDepressed && "LEFT_FLIPPER".equals(obj))) return;
    	    mRightDepressed = !mRightDepressed;
    	}

    	int black = Color.argb(255, 0, 0, 0);
    	// Alpha 77 of 255, about 30 percent opaque white, used as the shadow under black text.
    	int translucentWhite = Color.argb(77, 255, 255, 255);
    	mLeftButton.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), (mRightDepressed == true ? "left_flipper_btn_d" : "left_flipper_btn")) );
    	mLeftButton.setTextColor(mRightDepressed == true ? Color.WHITE : Color.BLACK);
    	// The shadow sits 1px up in black under white text and 1px down in translucent white under
    	// black text, and each side mirrors the other.
    	mLeftButton.setShadowLayer(.1f, 0, (mRightDepressed == true ? -1 : 1), mRightDepressed == true ? black : translucentWhite );

    	mRightButton.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), (mRightDepressed == true ? "right_flipper_btn" : "right_flipper_btn_d")) );
    	mRightButton.setTextColor(mRightDepressed == true ? Color.BLACK : Color.WHITE);
    	mRightButton.setShadowLayer(.1f, 0, (mRightDepressed == true ? 1 : -1), mRightDepressed == true ? translucentWhite : black);
    	// Reported only for real taps that changed the state, after the repaint.
    	if (v != null) mContext.flipperButtonAction(this);
    }
}
