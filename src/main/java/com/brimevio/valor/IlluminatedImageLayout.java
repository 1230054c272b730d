/*
 * Shows an icon over a light layer that can blink in timed bursts. init stacks a full-size
 * lightImage under a wrap-content iconImage, both top-centred, and starts the fade-in when
 * blinking is on and blinkState allows it. Each fade's listener calls blinkWithRunnable, which
 * counts the end and posts the opposite fade. After mCutoff in/out cycles it hides the light and
 * posts mLaunchAnimationAfterDelay mInterval ms later to resume. The blinking flag, isIlluminated
 * and blinkState together decide whether the light shows.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class IlluminatedImageLayout extends FrameLayout {
	/**
	 * Reloaded by updatingBlinkingAnimation on every start; each one's listener queues the other,
	 * so the two alternate on lightImage until blinkWithRunnable stops them.
	 */
	Animation fadeIn,fadeOut;
	public ImageView iconImage;
	public ImageView lightImage;
	private Context mContext;
	private LocalFadeInAnimationListener myFadeInAnimationListener = new LocalFadeInAnimationListener();
	private LocalFadeOutAnimationListener myFadeOutAnimationListener = new LocalFadeOutAnimationListener();
	private static Handler mDelayHandler = new Handler();
	private boolean blinking = false;
	private boolean isIlluminated = false;
	/**
	 * Set by init or replaced by setAnimationState; the blink callbacks change its counter and
	 * mAnimate in place, so a state object handed in is mutated by this view.
	 */
	private AnimationState blinkState;
	
	public IlluminatedImageLayout(Context context, int image) {
		super(context);
		
		init(context, this.getResources().getDrawable(image));
	}
	
	public IlluminatedImageLayout(Context context, int image, boolean blinking) {
		super(context);
		this.blinking = blinking;
		
		init(context, this.getResources().getDrawable(image));
	}
	

	public IlluminatedImageLayout(Context context, String image) {
		super(context);
		
		init(context, ImageManager.getImageDrawable(context, image));
	}
	
	public IlluminatedImageLayout(Context context, String image, boolean blinking) {
		super(context);
		this.blinking  = blinking;
		
		init(context, ImageManager.getImageDrawable(context, image));
	}
	
	public IlluminatedImageLayout(Context context, Drawable image, Drawable background, boolean blinking) {
		super(context);
		this.blinking  = blinking;
		mContext = context;
		
		init(context, image, background);
	}
	
	private void init(Context context, Drawable image) {
		init(context, image, ImageManager.getImageDrawable(context, "bg_light"));
	}
	
	private void init(Context context, Drawable image, Drawable background) {
		mContext = context;
		if(null == blinkState){
			blinkState = new AnimationState();
		}
		
		lightImage = new ImageView(context);
		lightImage.setBackgroundDrawable(background);
		
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		
		lightImage.setLayoutParams(frameParams);
		
		
		// The light layer is added before the animation check, because updatingBlinkingAnimation
		// starts the fade on lightImage, and before iconImage so the icon draws on top.
		addView(lightImage);
		
		updatingBlinkingAnimation();
		
		
		iconImage = new ImageView(context);
		iconImage.setBackgroundDrawable(image);
		
		frameParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		
		iconImage.setLayoutParams(frameParams);
		
		addView(iconImage);
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
	}
	
	public void setBlinking(boolean isBlinking)
	{
		// Only a change re-runs the check, so repeating setBlinking(true) after swapping in a new
		// AnimationState starts nothing.
		if (blinking != isBlinking) {
			blinking = isBlinking;
			updatingBlinkingAnimation();
		}
	}
	
	public void setIlluminatedImageVisibility(int visibility){
		
		// While the blink state is paused or never enabled, the light stays invisible whatever
		// visibility is passed.
		if ( false == blinkState.mAnimate ){
			lightImage.setVisibility(ImageView.INVISIBLE);
		}else{
			lightImage.setVisibility(visibility);
		}
	}
	
	@Override
	public Drawable getBackground()
	{
		return iconImage.getBackground();
	}
	
	private void updatingBlinkingAnimation()
	{
		// The default AnimationState has mAnimate false, so blinking never starts with it; a state
		// from the three-argument constructor, which leaves mAnimate true, is needed.
		if ((blinking == true) && ( true == blinkState.mAnimate ))
		{
			fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
			fadeIn.setAnimationListener(myFadeInAnimationListener);

			fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);
			fadeOut.setAnimationListener(myFadeOutAnimationListener);
			launchInAnimation();
		}
	}
	public void illuminate(boolean illuminateOn) {
		isIlluminated = illuminateOn;
		// Without blinking the flag maps straight to visibility; while blinking but paused the
		// light is hidden; while the blink runs, visibility is left to the animation and the
		// stored flag is reapplied when the pause ends.
		if ( blinking == false )
		{
			lightImage.setVisibility(isIlluminated ? ImageView.VISIBLE : ImageView.INVISIBLE);
		}else if( false == blinkState.mAnimate ) {
			lightImage.setVisibility(ImageView.INVISIBLE);
		}
	}
	
	private void blinkWithRunnable(Runnable r) {
		// Each animation end bumps mCounter. With mCutoff 3: fade-in ends (1, post fade-out),
		// fade-out ends (2, post fade-in), and so on until a fade-out end reaches 6, which is 3 ×
		// 2, so three full in/out cycles run before the pause.
		if ((blinking == true) && ( true == blinkState.mAnimate ))
		{
			blinkState.mCounter++;
			// The limit is checked only when the next step is a fade-in, so a burst stops after a
			// fade-out rather than mid-cycle.
			if ( blinkState.mCounter >= blinkState.mCutoff * 2 && 
					r.equals(mLaunchFadeInAnimation)){
				blinkState.mCounter = 0;
				lightImage.setVisibility(ImageView.INVISIBLE);
				blinkState.mAnimate = false;
				mDelayHandler.postDelayed(mLaunchAnimationAfterDelay, blinkState.mInterval);
			}else{
				lightImage.post(r);
			}
		}
		else
		{
			// A fade that ends after blinking was switched off lands here; the chain stops and the
			// count restarts from zero.
			blinkState.mCounter = 0;
		}
	}
	
	public static class AnimationState{
		private int mCutoff;
		private int mInterval;
		private int mCounter;
		private boolean mAnimate = true;
		
		public AnimationState(){
			this(-1 << 30, 0, 0);
			mAnimate = false;
		}
		
		public AnimationState(int cutoff, int interval, int counter){
			mCutoff = cutoff;
			mInterval = interval;
			mCounter = counter;
		}
	}
	
	private Runnable mLaunchAnimationAfterDelay = new Runnable(){

		@Override
		public void run() {
			// Resumes the burst: reopens the gate, reapplies the last illuminate request so
			// visibility matches, then reloads and starts the fades.
			blinkState.mAnimate = true;
			illuminate(isIlluminated);
			updatingBlinkingAnimation();
		}
		
	};

	private class LocalFadeInAnimationListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			blinkWithRunnable(mLaunchFadeOutAnimation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

	}
	
	private class LocalFadeOutAnimationListener implements AnimationListener{

		@Override
		public void onAnimationEnd(Animation animation) {
			blinkWithRunnable(mLaunchFadeInAnimation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
		
	}
	public void launchInAnimation(){
		lightImage.startAnimation(fadeIn);
	}
	public void launchOutAnimation(){
		lightImage.startAnimation(fadeOut);
	}
	private Runnable mLaunchFadeOutAnimation = new Runnable(){
		
		@Override
		public void run() {
			launchOutAnimation();
		}
	};
	
	
	private Runnable mLaunchFadeInAnimation = new Runnable(){
		
		@Override
		public void run() {
			launchInAnimation();
		}
	};
	public void setAnimationState(AnimationState animationState) {
		blinkState = animationState;
	}
}
