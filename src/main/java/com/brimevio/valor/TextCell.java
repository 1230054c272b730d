/*
 * Builds a horizontal cell from an optional leading view, a left text that takes the spare width,
 * a right text shown only when it has content, and an arrow image. Every constructor except the
 * attribute one calls setUpCell, which creates the three children and stores them in fields. The
 * setters then change those children, so they rely on setUpCell having run. Header cells get
 * doubled padding, larger bold text and, without a custom background, a divider image.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text cell that consists of a left text component, a right text component and a disclosure
 * indicator
 * 
 */
public class TextCell extends LinearCellView {

	public static final int DARK_ARROW = 0;
	public static final int LIGHT_ARROW = 1;
	public static final int GREEN_ARROW = 2;
	public static final int WHITE_ARROW = 3;
	public static final int NO_ARROW = -1;
	
	private TextView leftText;
	private TextView rightText;
	private ImageView arrow;

	/**
	 * This constructor does not call setUpCell, so leftText, rightText and arrow stay null and the
	 * getters return null.
	 */
	public TextCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextCell(Context context) {
		super(context);
		// Constructors without an arrow color pass -1, which is NO_ARROW, so no arrow image is
		// set.
		setUpCell(context, false, null, false, -1, null);
	}

	public TextCell(Context context, boolean header) {
		super(context);
		setUpCell(context, header, null, false, -1, null);
	}

	public TextCell(Context context, boolean header, Drawable background) {
		super(context);
		setUpCell(context, header, background, false, -1, null);
	}

	public TextCell(Context context, boolean header, Drawable background,
			boolean showArrow) {
		super(context);
		setUpCell(context, header, background, showArrow, -1, null);
	}

	public TextCell(Context context, boolean header, Drawable background,
			boolean showArrow, int arrowColor) {
		super(context);
		setUpCell(context, header, background, showArrow, arrowColor, null);
	}

	public TextCell(Context context, boolean header, Drawable background, boolean showArrow, int arrowColor,
			View preView) {
		super(context);
		setUpCell(context, header, background, showArrow, arrowColor, preView);
	}

	/**
	 * Sets the properties for the text cell
	 * 
	 * @param context
	 *            the context
	 * @param header
	 *            if the row is a header
	 * @param background
	 *            a custom background
	 * @param showArrow
	 *            if the arrow should be shown
	 * @param arrowColor
	 *            the type of the arrow
	 * @param preView
	 *            an optional view placed before the left text
	 */
	private void setUpCell(Context context, boolean header, Drawable background, boolean showArrow, int arrowColor,
			View preView) {
		// At a ratio of 1 the padding is 4, so a plain cell gets 4 above and below it and a header
		// gets 8.
		int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		int cellPadding = padding;
		if (header) {
			cellPadding = padding * 2;
		}
		setPadding(0, cellPadding, 0, cellPadding);
		
		if (preView != null)
			addView(preView);

		// text attributes
		LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		// With a leading view the left margin is dropped, so the text sits right against that
		// view.
		if (preView == null)
			textLayoutParams.setMargins(padding, padding, padding, padding);
		else
			textLayoutParams.setMargins(0, padding, padding, padding);
		// left text
		leftText = new TextView(context);
		leftText.setLayoutParams(textLayoutParams);
		leftText.setTypeface(ValorTypeface.getTrebuchet());
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kBodyText.size());
		addView(leftText);

		// right text
		textLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		// Weight 0 keeps the right text and the arrow at their own width, so the left text's
		// weight 1 takes all spare space and pushes them right.
		textLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		textLayoutParams.setMargins(padding, padding, padding, padding);
		rightText = new TextView(context);
		rightText.setLayoutParams(textLayoutParams);
		rightText.setTypeface(ValorTypeface.getTrebuchet());
		rightText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kBodyText.size());
		// GONE keeps this view from taking any space until setRightText gives it content.
		rightText.setVisibility(TextView.GONE);
		addView(rightText);

		// arrow settings
		arrow = new ImageView(context);
		textLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		textLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		textLayoutParams.setMargins(padding, padding, padding, padding);

		arrow.setLayoutParams(textLayoutParams);
		setArrowImage(arrow, arrowColor);
		arrow.setScaleType(ScaleType.CENTER);
		addView(arrow);

		// the drill through arrow
		if (!showArrow) {
			// INVISIBLE, unlike GONE, keeps the arrow's space, so the text lines up across cells
			// with and without arrows.
			arrow.setVisibility(INVISIBLE);
		}

		if (header) {

			// Only the default divider background gets extra top padding, which adds twice the
			// base padding to the current top padding; a custom background keeps the header
			// padding as it is.
			if (background == null) {
				Drawable separatorDrawable = ImageManager.getImageDrawable(
						getContext(), "details_section_div");
				setBackgroundDrawable(separatorDrawable);
				// adjusts padding for header cells. this is done to prevent the
				// text from being clipped by the image
				setPadding(getPaddingLeft(), getPaddingTop() + padding * 2,
						getPaddingRight(), getPaddingBottom());
			}

			leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ValorFontSize.kSubHeader.size());
			rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					ValorFontSize.kSubHeader.size());

			leftText.setTypeface(ValorTypeface.getTrebuchetBold());
			rightText.setTypeface(ValorTypeface.getTrebuchetBold());
		}
		// A custom background is set last, for header and body cells alike.
		if (background != null)
			setBackgroundDrawable(background);
	}

	public TextView getLeftText() {
		return leftText;
	}

	public void setLeftText(String leftText) {
		// A null argument is ignored and the old text stays. Otherwise the Linkifier's adjusted
		// text is set first, and then linkify is applied to the view that holds it.
		if (leftText != null) {
			Linkifier linkifier = new Linkifier(leftText);
			String adjustedText = linkifier.getRegexedText();
			this.leftText.setText(adjustedText);
			linkifier.linkify(this.leftText);
		}
	}

	public TextView getRightText() {
		return rightText;
	}

	public void setRightText(String rightText) {

		this.rightText.setText(rightText);

		// Null or empty text hides the right view with GONE so the left text can use its room; any
		// other text shows it.
		boolean rightTextExists = rightText != null && rightText.length() > 0;

		this.rightText
				.setVisibility(rightTextExists ? TextView.VISIBLE : TextView.GONE);
	}

	public void setFontSize(float fontSize) {
		// The size is scaled by the device ratio, so 12 at a ratio of 1.5 becomes 18 pixels. It
		// also replaces the header sizes.
		leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize
				* CompatibilityTester.compatibilityRatio);
		rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize
				* CompatibilityTester.compatibilityRatio);
	}

	public void setTextColor(int color) {
		leftText.setTextColor(color);
		rightText.setTextColor(color);
	}
	
	public void setTypeface(Typeface typeface) {
		leftText.setTypeface(typeface);
		rightText.setTypeface(typeface);
	}
	
	public void setLeftTextPadding(int left, int top, int right, int bottom) {
		leftText.setPadding(left, top, right, bottom);
	}
	
	public void setRightTextPadding(int left, int top, int right, int bottom) {
		rightText.setPadding(left, top, right, bottom);
	}
	
	public void setArrowPadding(int left, int top, int right, int bottom) {
		if (arrow != null)
			arrow.setPadding(left, top, right, bottom);
	}
	
	/**
	 * The cast holds because setUpCell gives the arrow LinearLayout.LayoutParams.
	 */
	public LinearLayout.LayoutParams getArrowParams() {
		return (LinearLayout.LayoutParams)arrow.getLayoutParams();
	}
	
	public void setArrowVisibility(int visibility) {
		arrow.setVisibility(visibility);
	}
	
	/**
	 * Changes the value of the arrow image. You can view the different arrow types above
	 *  
	 * @param arrow - ImageView to set the image to
	 * @param value - arrow icon to use
	 */
	public void setArrowImage(ImageView arrow, int value)
	{
		// Any value other than the five constants, such as 4 or -2, throws IllegalStateException,
		// and NO_ARROW clears the image. It changes the ImageView passed in, which need not be the
		// arrow field.
		if(value == NO_ARROW)
		{
			arrow.setImageDrawable(null);
		}
		else if(value == DARK_ARROW)
		{
			arrow.setImageDrawable(ImageManager
					.getImageDrawable(getContext(), "black_arrow_img"));
		}
		else if(value == LIGHT_ARROW)
		{
			arrow.setImageDrawable(ImageManager
					.getImageDrawable(getContext(), "tan_arrow_img"));
		}
		else if(value == GREEN_ARROW)
		{
			arrow.setImageDrawable(ImageManager
					.getImageDrawable(getContext(), "quest_collect_arrow_img"));
		}
		else if(value == WHITE_ARROW) 
		{
			arrow.setImageDrawable(ImageManager.getImageDrawable(getContext(), "accessory_img"));
		}
		else
			throw new IllegalStateException("Invalid arrow type");
	}
}
