/*
 * Lays out a horizontal row of text views whose widths follow the given layout weights. An
 * optional image can sit beside the first text and an optional arrow at the right end. Every
 * constructor funnels into the six-argument setUpCell, which builds the views once. The text views
 * are kept in textViews so the setters can later apply text, size, color and gravity by position.
 * The image and arrow are not in that list, so the setters leave them alone.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FlexCell extends LinearCellView {

    /**
     * One entry per weight, in order.
     */
    private ArrayList<TextView> textViews;

    public FlexCell(Context context, int numberOfElements) {
	super(context);
	// Equal weights of 1, so n elements share the row evenly.
	float[] array = new float[numberOfElements];
	for (int i = 0; i < numberOfElements; i++) {
	    array[i] = 1;
	}
	setUpCell(context, numberOfElements, array, false);
    }

    public FlexCell(Context context, float[] percentages) {
	super(context);
	setUpCell(context, percentages.length, percentages, false);
    }

    public FlexCell(Context context, float[] percentages, boolean needsRightArrow) {
	super(context);
	setUpCell(context, percentages.length, percentages, needsRightArrow);
    }

    public FlexCell(Context context,
                    float[] percentages,
                    boolean needsRightArrow,
                    String exclusiveDrawableForImage) {

	super(context);
	setUpCell(context,
		  percentages.length,
		  percentages,
		  needsRightArrow,
		  ImageManager.getImageDrawable(context, exclusiveDrawableForImage), 0);
    }

    public FlexCell(Context context,
            float[] percentages,
            boolean needsRightArrow,
            int drawable) {

        super(context);
        setUpCell(context,
                percentages.length,
                percentages,
                needsRightArrow,
                drawable > 0 ? context.getResources().getDrawable(drawable) : null, 0);
    }

    public FlexCell(Context context,
            float[] percentages,
            boolean needsRightArrow,
            int drawable,  int leftMarginV) {

        super(context);
        setUpCell(context,
                percentages.length,
                percentages,
                needsRightArrow,
                drawable > 0 ? context.getResources().getDrawable(drawable) : null, leftMarginV);
    }


    private void setUpCell(Context context,
                           int numberOfelements,
                           float[] widthPercentages,
                           boolean needsRightArrow) {

	setUpCell(context, numberOfelements, widthPercentages, needsRightArrow, null, 0);
    }

    private void setUpCell(Context context,
                           int numberOfelements,
                           float[] widthPercentages,
                           boolean needsRightArrow,
                           Drawable exclusiveDrawableForImage, int leftMarginV) {

	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	lp.gravity = Gravity.CENTER_VERTICAL;

	LayoutParams contents = null;

	int marginPixels = (int)(4 * CompatibilityTester.compatibilityRatio);

	setLayoutParams(lp);
	// Only the left padding is set, and leftMarginV is raw pixels, not scaled by the ratio.
	setPadding(leftMarginV, 0, 0, 0);
	textViews = new ArrayList<TextView>();

	TextView tv = null;
	int currentCount = 0;

	LinearLayout adminLayout = new LinearLayout(context);
	// Reads widthPercentages[0], so the array must hold at least one weight; this wrapper is added
	// only when a drawable is given, and then it carries the first weight.
	LinearLayout.LayoutParams adminParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, widthPercentages[0]);
	adminLayout.setLayoutParams(adminParams);

	for (float floatPercentage : widthPercentages) {
	    tv = new TextView(context);

	    // With an image, the first text view wraps its content inside adminLayout, which holds the
	    // weight instead; each other view gets its own weight.
	    contents = (currentCount == 0 && exclusiveDrawableForImage != null) ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, floatPercentage);

	    // Vertical margins are twice the base: with a ratio of 1.5, marginPixels is 6, giving 12px
	    // above and below each text view plus 6px on the left of the first only.
	    contents.setMargins((currentCount == 0 ? marginPixels : 0), marginPixels * 2, 0, marginPixels * 2);
	    contents.gravity = Gravity.CENTER_VERTICAL;
	    tv.setLayoutParams(contents);
	    tv.setTypeface(ValorTypeface.getTrebuchet());
	    tv.setGravity(Gravity.CENTER_VERTICAL);
	    textViews.add(tv);
	    if (currentCount == 0 && exclusiveDrawableForImage != null) {
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(exclusiveDrawableForImage);
		LinearLayout.LayoutParams imgLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imgLP.gravity = Gravity.CENTER;
		imageView.setLayoutParams(imgLP);
		// Text first, then image, so the image sits right after the first text inside the weighted
		// wrapper.
		adminLayout.addView(tv);
		adminLayout.addView(imageView);
		addView(adminLayout);
	    } else {
		addView(tv);
	    }

	    currentCount++;
	}

	// Only the last text view gets right padding
	if (tv != null) {
	    tv.setPadding(0, 0, marginPixels, 0);
	}

	// Weight 0 keeps the arrow at its own width, so the weighted text views share the rest of the
	// row.
	contents = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
	contents.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

	if (needsRightArrow) {
	    ImageView arrow = new ImageView(context);

	    contents.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
	    arrow.setLayoutParams(contents);
	    arrow.setImageDrawable(ImageManager.getImageDrawable(context, "tan_arrow_img"));

	    arrow.setPadding(0, 0, marginPixels, 0);

	    addView(arrow);
	}
    }

    public void setTexts(String[] textElements) {
	// Stops at the shorter length: extra strings are ignored, and text views past the end of the
	// array keep their text.
	for (int currentIndex = 0; currentIndex < textElements.length && currentIndex < textViews.size(); currentIndex++) {
	    textViews.get(currentIndex).setText(textElements[currentIndex]);
	}
    }

    public void setTextSize(float textSize) {
	for (TextView tv : textViews) {
	    // Sizes are given unscaled and turned into pixels: 12 with a ratio of 1.5 gives 18px.
	    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, CompatibilityTester.compatibilityRatio * textSize);
	}
    }

    public void setTextColor(int color) {
	for (TextView tv : textViews) {
	    tv.setTextColor(color);
	}
    }

    public void setGravities(int[] gravities) {
	for (int currentIndex = 0; currentIndex < gravities.length && currentIndex < textViews.size(); currentIndex++) {
	    textViews.get(currentIndex).setGravity(gravities[currentIndex]);
	}
    }
}
