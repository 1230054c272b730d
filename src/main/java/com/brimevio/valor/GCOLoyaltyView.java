/*
 * Adds a waving flag to the building view. The flag's frames are coloured by the city's
 * beginners-protection property and wrapped in a looping AnimationDrawable. The flag image is
 * inserted just before the hit box among the children. Starting the animation is posted, so it
 * runs later on the view's message queue, after construction has finished.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class GCOLoyaltyView extends GCOBuildingView
{
	private ImageView mFlag;
	
	public GCOLoyaltyView(Context context, CityOverviewAdapter mAdapter) {
		super(context, mAdapter);
	}
	
	private static int kDuration = 8;
	private static final int FLAG_OFFSET_X = 2;
	private static final int FLAG_OFFSET_Y = 2;
	/**
	 * The flag size scales with compatibilityRatio: at 1.5 the width is 51 and the height 68 after
	 * truncation.
	 */
	private static final int FLAG_OFFSET_W = (int)((380 / 11.0) * CompatibilityTester.compatibilityRatio);
	private static final int FLAG_OFFSET_H = (int)((500 / 11.0) * CompatibilityTester.compatibilityRatio);
	
	public GCOLoyaltyView(Context context, BuildingUtils.BuildingViewInfo buildInfo, int x, int y, boolean isSavage, final CityOverviewAdapter mAdapter) {
		super(context, buildInfo, x, y, false, isSavage, mAdapter);
		
		final AnimationDrawable drawable = new AnimationDrawable();
		int i = 0;
		
		String beginnersProtection = "red";
		Boolean protectionOn = (Boolean)ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtection");
		
		if (protectionOn == true)
			beginnersProtection = "green";
		
		// Frames are loaded as index 0, 1, 2 and so on until the first missing image, and each
		// frame lasts 1000 / kDuration = 125 ms.
		do {
			String imageName = String.format("gc_flag_%s_anim_%d", beginnersProtection, i);
			Drawable frame = ImageManager.getImageDrawable(getContext(), imageName);
			
			if (frame == null)
				break;
			
			else {
				drawable.addFrame(frame, 1000 / kDuration);
				i++;
			}
		} while (true);
		
		mRunnable = new Runnable()
	    {
	        public void run()
	        {
	        	drawable.setCallback(mFlag);
	        	drawable.setVisible(true, true);
	        	drawable.setOneShot(false);
	        	drawable.start();
	        }
	    };
		
		mFlag = new ImageView(context);
		mFlag.setImageDrawable(drawable);
		
		GCOBuildingView.LayoutParams s_layoutParams = (GCOBuildingView.LayoutParams)mBuildingImageView.getLayoutParams();
		// Takes the building image's x plus 2 and y minus 2, so the flag sits slightly right of
		// and above that anchor.
		GCOBuildingView.LayoutParams s_layoutParamsFlag = new GCOBuildingView.LayoutParams(s_layoutParams.x + FLAG_OFFSET_X, s_layoutParams.y - FLAG_OFFSET_Y, FLAG_OFFSET_W, FLAG_OFFSET_H);
		mFlag.setLayoutParams(s_layoutParamsFlag);
		
		// Inserting at the hit box's index puts the flag before it, so the hit box draws on top
		// and receives touches first.
		addView(mFlag, indexOfChild(mHitBox));
		
		post(mRunnable);
	}
}
