/*
 * A full-screen loading spinner. onCreate builds an AnimationDrawable from numbered images and
 * centers it, window focus changes start and stop it, and four base-class hooks are replaced with
 * no-ops. Transitions are suppressed on create and on pause, so it appears and leaves without
 * animation.
 */
package com.brimevio.valor;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SpinnerActivity extends PMActivity {
	public final static int SpinnerActivityRequest = 0;
	
	
	private ImageView mSpinnerView;
	private AnimationDrawable mAnimation;	
	private FrameLayout mFrame;
	
	static final int kDuration = 10;
 	
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 // Detaches the image drawable's callback, if there is one, so the drawable no longer
		 // refers to the view.
		 if (mSpinnerView.getDrawable() != null) {
	         mSpinnerView.getDrawable().setCallback(null);
	     }
	     System.gc();
	 }
	        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(0, 0);
        mFrame = new FrameLayout(this);
        
        mAnimation = new AnimationDrawable();
        
        // The first frame's size sets the view's box; every frame is drawn inside it.
        Rect spinnerSize = ImageManager.getImageRect(this, "spinner_anim_1");
        
        // load numbered frames until one is missing
        int index= 1;
        // Example: images spinner_anim_1 to spinner_anim_12 give 12 frames of 100 ms each, a 1.2 s
        // loop; the first missing number ends the loop.
        while(true) {
        	String name = String.format("spinner_anim_%d", index);
        	Drawable rframe = ImageManager.getImageDrawable(this, name);
            if ( rframe == null ) break;
            mAnimation.addFrame(rframe, 100);
            index++;
        }
	
		mSpinnerView = new ImageView(this); 
		mSpinnerView.setBackgroundDrawable(mAnimation);
		mSpinnerView.setAdjustViewBounds(true);
	    mSpinnerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
	    		spinnerSize.width(), spinnerSize.height());
	    spinnerParams.gravity = Gravity.CENTER;
	    mSpinnerView.setLayoutParams(spinnerParams);
	    

	    
		
		// The view is set as the callback so frame changes redraw it, and setOneShot(false) makes
		// the animation loop.
		mAnimation.setCallback(mSpinnerView);
		mAnimation.setVisible(true, true);
		mAnimation.setOneShot(false);
		
		mFrame.addView(mSpinnerView);

		setContentView(mFrame);
    }
    
    @Override 
	 public void onPause() {
	     super.onPause();
	     this.overridePendingTransition(0, 0);
    } 
    
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Starting is done here rather than in onCreate because an AnimationDrawable cannot start
		// before its view is attached to a window.
		if (hasFocus) {
			mAnimation.start();
		} else {
			mAnimation.stop();
		}
	}
    
	/**
	 * This screen disables the base class's guild chat, update delegate and activity-flow logging
	 * hooks.
	 */
	@Override
	protected void onResumeGuildChat() {}
	
	@Override
	protected void onPauseGuildChat() {}
	
	@Override 
	protected void onResumeUpdateDelegate() {}
	
	@Override 
	protected void logActivityFlow() {}
}
