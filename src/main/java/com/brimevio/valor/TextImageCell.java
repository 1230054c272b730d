/*
 * Builds a row cell with a text label, optional left and right images, an optional animated
 * tutorial arrow and an optional trailing drill-down arrow image. Every constructor passes its
 * flags to one setup routine, filling in false and null for the flags it lacks. The order of the
 * addView calls there fixes the left-to-right order of the children. The left image and the right
 * image are both stored in the same imageView field, so the image setters act on whichever was
 * created last.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public 	class	TextImageCell		extends LinearCellView
{
	private	TextView	textView;
	private	ImageView	imageView;
	/**
	 * Set only for drillable cells; the tutorial arrow is a separate local view and is never
	 * stored here.
	 */
	private	ImageView	arrow;
	private	boolean		drillable;
	
	public	TextImageCell(Context ctx, String leftResourceString)
	{
		super(ctx);
		setUpCell(ctx, leftResourceString, false, false, false, false, null);
	}
	public	TextImageCell(Context ctx, String leftResourceString, boolean isDrillable)
	{
		super(ctx);
		setUpCell(ctx, leftResourceString, isDrillable, false, false, false, null);
	}
	public	TextImageCell(Context ctx, String leftResourceString, boolean isDrillable, boolean leftImageHidden)
	{
		super(ctx);
		setUpCell(ctx, leftResourceString, isDrillable, leftImageHidden, false, false, null);
	}
	public	TextImageCell(Context ctx, String leftResourceString, boolean isDrillable, boolean leftImageHidden, boolean showTutorialArrow){
		super(ctx);
		setUpCell(ctx, leftResourceString, isDrillable, leftImageHidden, showTutorialArrow, false, null);
	}
	public	TextImageCell(Context ctx, String leftResourceString, boolean isDrillable, boolean leftImageHidden, boolean hasRightImage, String rightResourceString)
	{
		super(ctx);
		setUpCell(ctx, leftResourceString, isDrillable, leftImageHidden, false, hasRightImage, rightResourceString);
	}
	private void	setUpCell(Context ctx, String leftResourceString, boolean isDrillable, boolean leftImageHidden, boolean showTutorialArrow, boolean hasRightImage, String rightResourceString)
	{
		drillable = isDrillable;
		// Scales 4 by the device ratio and truncates, e.g. ratio 1.5 gives 6 pixels and ratio 1.2
		// gives 4.
		int	padding = (int)(4 * CompatibilityTester.compatibilityRatio);
        // Weight 1 lets the label take the space left after the zero-weight images and arrow.
        LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        setPadding(0, padding, 0, padding);
        textViewLayout.gravity = Gravity.LEFT;
        textView = new TextView(ctx);
		textView.setPadding(padding, padding, padding, padding);
		textView.setLayoutParams(textViewLayout);
		textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		textView.setTypeface(ValorTypeface.getTrebuchet());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		// With leftImageHidden false the label goes first; with it true the label is added after
		// the left image, so the flag changes the order rather than hiding the image.
		if (!leftImageHidden)	{	addView(textView); }
		
		if(showTutorialArrow){
			TutorialArrow arrow = new TutorialArrow(ctx);
			arrow.rotateArrow(90F);
	        LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        arrowLayout.gravity = Gravity.CENTER_VERTICAL;
			arrow.setLayoutParams(arrowLayout);
			addView(arrow);
			arrow.prepAnimation();
		}
		if (leftResourceString != null)
		{
	        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
	        imageLayout.gravity = Gravity.CENTER_VERTICAL;
	        imageView = new ImageView(ctx);
			imageView.setLayoutParams(imageLayout);
			imageView.setImageDrawable(ImageManager.getImageDrawable(ctx, leftResourceString));
			imageView.setPadding(padding, padding, padding, padding);
			addView(imageView);
		}
		if (leftImageHidden)	{	addView(textView); }
		if (hasRightImage)
		{
	        LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
	        imageLayout.gravity = Gravity.CENTER_VERTICAL;
	        // Overwrites imageView if a left image was made, so later image setters reach only
	        // this right image.
	        imageView = new ImageView(ctx);
			imageView.setLayoutParams(imageLayout);
			imageView.setImageDrawable(ImageManager.getImageDrawable(ctx, rightResourceString));
			imageView.setPadding(padding, padding, padding, padding);
			addView(imageView);
		}
		
		if (isDrillable)
		{
	        LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
	        arrowLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			arrow = new ImageView(ctx);
			arrow.setLayoutParams(arrowLayout);
			arrow.setImageDrawable(ImageManager.getImageDrawable(ctx, "tan_arrow_img"));
			arrow.setPadding(0, 0, padding, 0);
			addView(arrow);
		}
	}
	
	public	void	setTextSize(float fontSize)
	{
		// Multiplies by the device ratio and sets raw pixels, e.g. 12 at ratio 1.5 gives 18 px;
		// the ValorFontSize default set during setup is not multiplied.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize*CompatibilityTester.compatibilityRatio);
	}
	public	void	setTextFont(Typeface font) {
		textView.setTypeface(font);
	}
	public	void	setText(String text) {	textView.setText(text); }
	void	setTextColor(int color) {	textView.setTextColor(color); }
	public	boolean	isDrillable() { return drillable; }
	public	void	setImageAlpha(int imageAlpha) {	imageView.setAlpha(imageAlpha); }
	public  void setImagePadding(int left, int top, int right, int bottom){
		imageView.setPadding(left, top, right, bottom);
	}
	/**
	 * Throws NullPointerException unless the cell was built drillable, since arrow is assigned
	 * only then.
	 */
	public	void	setArrowVisibility(int visibility)	{	arrow.setVisibility(visibility); }
	public	int		getImageWidth()
	{
		// Returns 0 when no image was created or the image has no drawable.
		if (imageView == null || imageView.getDrawable() == null)	{ return 0; }
		return imageView.getDrawable().getIntrinsicWidth();
	}
	/**
	 * Makes the image a setWidth by setWidth square with CENTER_INSIDE scaling and uses
	 * setHeightPadding as equal left and right margins; an image must exist.
	 */
	public void setImageDimensions(int setWidth, int setHeightPadding) {
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.getLayoutParams().width = setWidth;
		imageView.getLayoutParams().height = setWidth;
		((LinearLayout.LayoutParams)imageView.getLayoutParams()).setMargins(setHeightPadding, 0, setHeightPadding, 0);
	}
}
