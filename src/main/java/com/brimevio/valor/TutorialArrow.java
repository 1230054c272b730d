/*
 * An image view showing the tutorial arrow drawable, which can be rotated and optionally scaled
 * through an image matrix. prepAnimation starts the drawable as a frame animation after one
 * second.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class TutorialArrow extends ImageView
{
	  Drawable arrow; 
	  
	 public TutorialArrow(Context context) 
	 {
		 super(context);
		 arrow =  ImageManager.getImageDrawable(getContext(), "tutorial_arrow") ;
		 setImageDrawable(arrow);
		 setScaleType(ScaleType.FIT_CENTER);
	 }
	 
	 public void rotateArrow(float angle)
	 {
		 rotateAndScaleArrow(angle , (float) 1.0);
	 }
	 
	 /**
	  * Switches to matrix scaling so the matrix takes effect. Layout params are resized only when
	  * they exist and the scale is not 1; for example, a 40-pixel-wide image at scale 1.5 becomes
	  * 60 by 60. Rotation pivots about half that size.
	  */
	 public void rotateAndScaleArrow(float angle, float scale)
	 {
		 setScaleType(ScaleType.MATRIX);
		 
		 Matrix matrix=new Matrix(); 
		 int dimensions = (int) (getDrawable().getIntrinsicWidth() * scale);

		//arrow resizes during scale factor
		 ViewGroup.LayoutParams params = getLayoutParams();
		 if(params  != null && scale != 1.0)
		 {
			 params = getLayoutParams();
			 getLayoutParams().height = dimensions;
			 params.width = dimensions;
			 matrix.postScale(scale, scale);
		 }
		 matrix.postRotate(angle, dimensions/2, dimensions/2);
		 setImageMatrix(matrix);
	 }
	 
	 /**
	  * Runs once on the timer's thread and cancels its own timer so the non-daemon thread ends.
	  * The drawable is cast to AnimationDrawable, so any other drawable type throws
	  * ClassCastException.
	  */
	 class MyAnimationRoutine extends TimerTask
		{
			Timer timer;

			@Override
			public void run() {
				if (timer != null)
					timer.cancel();
				AnimationDrawable frameAnimation;
				frameAnimation = (AnimationDrawable)getDrawable();
				if(frameAnimation != null)
					frameAnimation.start();
			}
		}
	 
	 public void prepAnimation() {
		MyAnimationRoutine mar = new MyAnimationRoutine();
			Timer t = new Timer(false);
			mar.timer = t;
			t.schedule(mar, 1000);
	 }
}
