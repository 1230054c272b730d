/*
 * Lays out a row of image views that split the width equally, each loaded by name through
 * ImageManager and kept in imageArray so setImagesVisible can show or hide them together.
 */
package com.brimevio.valor;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ImagesCellView extends LinearCellView {
	private ArrayList<ImageView> imageArray;
	
	public ImagesCellView(Context context, String[] images, float weightSum) {
		super(context);
		
		// At a ratio of 1.5 the side margins are 3 px and top and bottom 6 px; the casts truncate,
		// so 1.33 gives 2 and 5.
		int minipad = (int) (2 * CompatibilityTester.compatibilityRatio);
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		imageArray = new ArrayList<ImageView>(images.length);
		
		// One params object with weight 1 is shared by every child, so each gets an equal share
		// and a change to it affects them all.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(minipad, pad, minipad, pad);
		
		for(String image : images){
			ImageView imView = new ImageView(context);
			imView.setImageDrawable(ImageManager.getImageDrawable(context, image));
			
			imView.setLayoutParams(params);
			
			imageArray.add(imView);
			addView(imView);
		}
	}
	
	public ImagesCellView(Context context, String[] images) {
		super(context);
		
		int pad = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		imageArray = new ArrayList<ImageView>(images.length);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(0, pad, 0, pad);
		
		for(String image : images){
			ImageView imView = new ImageView(context);
			// Set as background, so unlike the other constructor the image stretches to the view's
			// bounds, and the side margins are zero.
			imView.setBackgroundDrawable(ImageManager.getImageDrawable(context, image));
			imageArray.add(imView);
			imView.setLayoutParams(params);
			addView(imView);
		}
		
	}
	
	/**
	 * Sets all the Images within to the state passed in
	 */
	public void setImagesVisible(int visibility)
	{
		//Iterates through the ArrayList of images and sets at state
		for (ImageView image : imageArray)
		{
			image.setVisibility(visibility);
		}
	}
}
