/*
 * Shows a centered splash image that fades in, holds, then fades out, and tells the owning
 * IntroActivity when the animation ends. The constructor builds and starts the animation;
 * onAnimationEnd hands control back through finishedSplash.
 */
package com.brimevio.valor;

import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SplashFrameLayout extends FrameLayout {
    IntroActivity introActivity;
    
    public static final int PM_DELAY = 2000;

    public SplashFrameLayout(IntroActivity context) {
        super(context);
        introActivity = context;
        FrameLayout.LayoutParams layoutParams = 
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, 
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
        layoutParams.gravity = Gravity.CENTER;
        this.setLayoutParams(layoutParams);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(layoutParams);
        
        imageView.setImageDrawable(ImageManager.getImageDrawable(context, "splash"));
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        
        addView(imageView);
        
        // Both animations start together and share the set's interpolator. The fade-out's PM_DELAY
        // offset holds the image for 2000 ms before it starts to fade.
        AnimationSet set = new AnimationSet(true);
        Animation in = AnimationUtils.loadAnimation(
                context,
                android.R.anim.fade_in
                );

        set.addAnimation(in);

        Animation out = AnimationUtils.loadAnimation(
                context,
                android.R.anim.fade_out
                );
        out.setStartOffset(PM_DELAY);
        set.addAnimation(out);
        this.startAnimation(set);
    }

    @Override
    public void onAnimationEnd() {
        // Runs once the whole set has finished, after the fade-out.
        super.onAnimationEnd();
        introActivity.finishedSplash();
    }
}
