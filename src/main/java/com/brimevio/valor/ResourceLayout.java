/*
 * Builds a horizontal row of resource slots, each an image in a FrameLayout box followed by a
 * text, sized by one weight per slot. Every constructor funnels into doLayout, which fills three
 * parallel lists, so texts, images and imageBoxes at the same index belong to the same slot. The
 * public setters then reach into those lists by index, so they only work after construction has
 * built the slots.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ResourceLayout extends LinearLayout {
	public ResourceLayout(Context context, float[] weights) {
		super(context);
		// The default gap is 4 scaled by the compatibility ratio and truncated, so a ratio of 1.5
		// gives 6 px.
		this.doLayout(context, weights, (int)(4 * CompatibilityTester.compatibilityRatio));
	}
	
	public ResourceLayout(Context context, float[] weights, int hPadding) {
		super(context);
		this.doLayout(context, weights, hPadding);
	}

	public ResourceLayout(Context context, int vectorSize) {
		super(context);
		// Equal weights make the slots share the row width evenly; a vectorSize of 3 gives each
		// slot a third.
		float[] weights = new float[vectorSize];
		for (int i = 0; i < vectorSize; i++) {
			weights[i] = 1.0f;
		}
		this.doLayout(context, weights, (int)(4 * CompatibilityTester.compatibilityRatio));
	}
	
	public ResourceLayout(Context context, int vectorSize, int hPadding) {
		super(context);
		float[] weights = new float[vectorSize];
		for (int i = 0; i < vectorSize; i++) {
			weights[i] = 1.0f;
		}
		this.doLayout(context, weights, hPadding);
	}
	
	private void doLayout(Context context, float[] weights, int hPadding) {
		this.setOrientation(HORIZONTAL);
		int padding = hPadding;
		// The lists are recreated here, so each slot index stays aligned across all three lists.
		texts = new ArrayList<TextView>(weights.length);
		imageBoxes = new ArrayList<ViewGroup>(weights.length);
		images = new ArrayList<ImageView>(weights.length);
		for (int i = 0; i < weights.length; i++) {
			LinearLayout resource = new LinearLayout(context);
			resource.setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams params;
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT,
					weights[i]);
			// Outer edges get no margin and each inner gap is split in halves; with integer
			// division, a padding of 5 gives 2 + 2, so neighbours sit 4 px apart.
			params.leftMargin = (i == 0) ? 0 : padding / 2;
			params.rightMargin = (i == weights.length - 1) ? 0 : padding / 2;
			resource.setLayoutParams(params);
		
			// The image sits inside a FrameLayout so that addImageAtIndex can later stack a badge
			// over it.
			FrameLayout imageBox = new FrameLayout(context);
			params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				0);
			imageBox.setLayoutParams(params);
			ImageView resourceImage = new ImageView(context);
			resourceImage.setTag("resource_image");
			resourceImage.setScaleType(ImageView.ScaleType.CENTER);
			params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT,
				0);
			// The image also gets the full padding as a left margin, on top of the slot margin
			// above.
			params.setMargins(padding, 0, 0, 0);
			resourceImage.setLayoutParams(params);
			imageBox.addView(resourceImage);
			this.imageBoxes.add(imageBox);
			this.images.add(resourceImage);
			resource.addView(imageBox);
			
			TextView amount = new TextView(context);
			amount.setTag("resource_text");
			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.FILL_PARENT,
					1.0f);
			params.gravity = Gravity.CENTER;
			amount.setLayoutParams(params);
			amount.setTypeface(ValorTypeface.getTrebuchet());
			amount.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			texts.add(amount);
			resource.addView(amount);
			

			this.addView(resource);
		}
	}
	private ArrayList<TextView> texts;
	private ArrayList<ImageView> images;
	private ArrayList<ViewGroup> imageBoxes;
	
	public void setTextsColor(int color) {
		for (TextView ammount: this.texts) {
			ammount.setTextColor(color);
		}
	}
	
	public void setTextColor(int index, int color) {
		// An index at or past the slot count is ignored rather than thrown on.
		if (index < this.texts.size()) {
			this.texts.get(index).setTextColor(color);
		}
	}
	
	public void setTextsSize(float size) {
		for (TextView ammount: this.texts) {
			// The size is taken as pixels and scaled, so 12 at a ratio of 2 gives 24 px.
			ammount.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * CompatibilityTester.compatibilityRatio);
		}
	}
	
	public void setTypefaces(Typeface typeface) {
		for (TextView ammount: this.texts) {
			ammount.setTypeface(typeface);
		}
	}
	
	public void setStrings(String[] strings) {
		// By default each string gets a leading space to separate it from its image.
		this.setStrings(strings, true);
	}
	
	public void setStrings(String[] strings, boolean addSpace) {
		// Extra strings beyond the slot count are dropped, and slots without a string keep their
		// old text.
		for (int i = 0; i < strings.length; i++) {
			if (i < this.texts.size()) {
				texts.get(i).setText(addSpace ? " " + strings[i] : strings[i]);
			}
		}
	}
	
	public void setImages(String[] ims) {
		// The same rule holds as for strings: extra names are skipped and missing ones leave the
		// old image.
		for (int i = 0; i < ims.length; i++) {
			if (i < this.images.size()) {
				this.images.get(i).setImageDrawable(ImageManager.getImageDrawable(this.getContext(), ims[i]));
			}
		}
	}
	
	/**
	 * This adds a badge to slot i's box, anchored top-right with a negative right margin so it
	 * overhangs the box edge by 4 scaled px. The index must be valid, because ArrayList.get throws
	 * otherwise.
	 */
	public void addImageAtIndex(int i, String resource) {
		ImageView imageView = new ImageView(getContext());
		imageView.setImageDrawable(ImageManager.getImageDrawable(this.getContext(), resource));
		FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imageViewParams.rightMargin = (int) -(4 * CompatibilityTester.compatibilityRatio);
		imageViewParams.gravity = Gravity.TOP | Gravity.RIGHT;
		imageView.setLayoutParams(imageViewParams);
		this.imageBoxes.get(i).addView(imageView);
	}
	
	public void setTextGravity(int gravity) {
		for (TextView ammount: this.texts) {
			// This replaces the text's params with wrap-content sizes and no weight, so texts stop
			// filling the leftover slot width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = gravity;
			ammount.setLayoutParams(params);
		}
	}
}
