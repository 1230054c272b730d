/*
 * Builds the tutorial prompt overlay: a background image sized to the prompt image, the current
 * step text in a fixed-width column on the right, and a skip button at the bottom right. The
 * constructor also computes the public width and height, so callers can size or place the popup.
 * refreshText later updates the text, or hides the overlay once the tutorial is complete.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialLayout extends FrameLayout
{
    /**
     * width is the prompt image width; height is the measured text plus padding, at least
     * MINIMUM_HEIGHT, plus the skip button's height.
     */
    public int width;
    public int height;

    private TextView tutorialText;
    private static final int kTextWidth = 200;
    /**
     * Scaled by the device ratio, so a ratio of 1.5 gives 126 pixels.
     */
    private static final int MINIMUM_HEIGHT = (int) (84 * CompatibilityTester.compatibilityRatio);


    public TutorialLayout(PMActivity context)
    {
        super(context);

        float dynamicRatio= CompatibilityTester.compatibilityRatio;
        final Rect r = ImageManager.getImageRect(context, "tutorial_prompt_img");
        width = r.width();

        // All margins are multiples of this scaled 4-pixel unit.
        int pad = (int) (4 * dynamicRatio);

        FrameLayout.LayoutParams tutorialParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        this.setLayoutParams(tutorialParams);

        ImageView background = new ImageView(context);
        background.setImageDrawable( ImageManager.getImageDrawable(context, "tutorial_prompt_img") );
        // Explicitly set the size of the tutorial popup
        background.setLayoutParams(new FrameLayout.LayoutParams(r.width(), r.height()));
        ((FrameLayout.LayoutParams)background.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        this.addView(background);

        tutorialText = new TextView(context);
        tutorialText.setTextColor(Color.WHITE);
        tutorialText.setTypeface(ValorTypeface.getTrebuchet());
        tutorialText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        tutorialText.setText(Tutorial.getCurrentDescription());


        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) (kTextWidth * dynamicRatio), FrameLayout.LayoutParams.WRAP_CONTENT);

        textParams.gravity = Gravity.RIGHT;
        textParams.topMargin = 7 * pad;
        textParams.rightMargin = 3 * pad;

        tutorialText.setLayoutParams(textParams);
        this.addView(tutorialText);


        // Add some padding
        StaticLayout tutorialTextLayout = new StaticLayout(
                Tutorial.getCurrentDescription(), tutorialText.getPaint(),
                (int) (kTextWidth * dynamicRatio), Layout.Alignment.ALIGN_NORMAL, 1.0f,
                4 * dynamicRatio, true
                );

        // The text is measured with the TextView's own paint and width, so the height matches how
        // the view wraps it. For example, 60 pixels of text with pad 4 gives 76, which is raised
        // to 84 at ratio 1.
        height = tutorialTextLayout.getHeight() + (4 *pad);

        // Limit the height to at least MINIMUM_HEIGHT
        height = Math.max(height, MINIMUM_HEIGHT);

        ImageView skipButton = new ImageView(context);
        Drawable button = ImageManager.getImageDrawable(context, "skip_btn");
        skipButton.setBackgroundDrawable(button);
        // The button sits below the text, so its height is added after the minimum is applied.
        height += button.getIntrinsicHeight();

        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
        skipParams.setMargins(0, 0, 4 * pad, 2 * pad);
        skipParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        skipButton.setLayoutParams(skipParams);

        // The hosting activity receives the skip click and can recognise it by the tag.
        skipButton.setOnClickListener(context);
        skipButton.setTag("tutorial_skip_button");
        this.addView(skipButton);

    }

    /**
     * Only the text changes; the height computed in the constructor is not recalculated for longer
     * descriptions.
     */
    public void refreshText() {
    	if (Tutorial.isComplete())
    	{
    		setVisibility(View.GONE);
    	}
    	else
    	{
	    	tutorialText.setText(Tutorial.getCurrentDescription());
    	}
    }
}
