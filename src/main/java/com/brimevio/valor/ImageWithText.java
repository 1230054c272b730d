/*
 * Stacks a non-blinking IlluminatedImageLayout with a white caption TextView anchored
 * bottom-centre over it, and forwards blink, light-visibility and animation-state calls to that
 * layout. Constructors without a background image pass null, so the light layer then has no
 * drawable.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor.IlluminatedImageLayout.AnimationState;

public class ImageWithText extends FrameLayout {
	protected IlluminatedImageLayout iconImage;
	protected TextView textView;
	
	public ImageWithText(Context context, String image, String backgroundImage) {
		this(context, ImageManager.getImageDrawable(context, image), ImageManager.getImageDrawable(context, backgroundImage));
	}
	
	public ImageWithText(Context context, Drawable image, Drawable backgroundImage) {
		super(context);
		init(context,image, backgroundImage);
	}
	
	public ImageWithText(Context context, Drawable image) {
		super(context);
		init(context, image);
	}
	
	public ImageWithText(Context context, String image) {
		super(context);
		init(context, ImageManager.getImageDrawable(context, image));
	}
	
	public ImageWithText(Context context, int image) {
		super(context);
		init(context, this.getResources().getDrawable(image));
	}

	private void init(Context context, Drawable image) {
		init(context, image, null);
	}
	
	private void init(Context context, Drawable image, Drawable backgroundImage) {
		// Created with blinking off; blinking starts only through setAnimateBackgroundImage.
		iconImage = new IlluminatedImageLayout(context, image, backgroundImage, false);
		
		addView(iconImage);
		
		textView = new TextView(context);
		textView.setTextColor(Color.WHITE);

		FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		textView.setLayoutParams(textViewParams);
		
		addView(textView);
		
		// LinearLayout params, so the gravity takes effect when this view is placed in a
		// LinearLayout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		setLayoutParams(params);
	}
	
	/**
	 * Sets animation on BackgroundImage
	 */
	public void setAnimateBackgroundImage(boolean shouldAnimate)
	{
		// Blinking starts only if an AnimationState that allows animation is already set, so call
		// setAnimationState first; setting the state afterwards does not start it, and repeating
		// true has no effect.
		iconImage.setBlinking(shouldAnimate);
	}
	
	/**
	 * Sets BackgroundImage Visibility
	 */
	public void setBackgroundImageVisibility(int visibility)
	{
		// The light stays invisible while the blink state is not animating, whatever is passed.
		iconImage.setIlluminatedImageVisibility(visibility);
	}
	
	public void setText(String text) {
		textView.setText(text);
	}
	
	public void setTypeface(Typeface typeface) {
		textView.setTypeface(typeface);
	}
	
	public void setTextGravity(int gravity, int bottomMargin)
	{
		// Replaces the caption's params outright, so the default bottom-centre gravity is lost
		// unless included in gravity; the margin is in pixels.
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameParams.gravity = gravity;
		frameParams.bottomMargin = bottomMargin;
		
		textView.setLayoutParams(frameParams);	
	}
	
	public void setFontSize(float fontSize)
	{
		// Size is in pixels scaled by compatibilityRatio, e.g. 12 at a ratio of 1.5 gives 18 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * CompatibilityTester.compatibilityRatio);
	}
	public void setAnimationState(AnimationState animationState) {
		iconImage.setAnimationState(animationState);
	}
}
