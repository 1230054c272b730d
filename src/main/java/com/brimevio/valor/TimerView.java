/*
 * Wraps a LinearLayout that, when given a remaining time, shows a white countdown label. A
 * CountdownRunnable registered with the activity's per-second timer task updates the label on each
 * tick. Without a time it stays an empty layout of zero size. The context must be a PMActivity,
 * since it is cast to one.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final public class TimerView{
	
	Context mCtx;
	CountdownRunnable mTimer;
	final LinearLayout mTimerView;
	
	public TimerView(Context ctx){
		mCtx = ctx;
		// Runs before mTimerView is assigned, which works only because init does nothing for null.
		init(null);
		mTimerView = new LinearLayout(mCtx);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(0, 0);
		mTimerView.setLayoutParams(lllp);
   }
   
   public TimerView(Context ctx, Long timer){
		mCtx = ctx;
		// The layout must exist before init, which adds the label to it.
		mTimerView = new LinearLayout(mCtx);
		init(timer);
   }
   
   private void init(Long timeToCompletion) {
	   // Text size is 18 times the ratio over 1.5, e.g. ratio 3 gives 36 px.
	   float scale = CompatibilityTester.compatibilityRatio / 1.5f;
	   if(timeToCompletion != null){
		    final TextView timerView;
		    LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		    lllp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			timerView= new TextView(mCtx);
			timerView.setPadding((int) (1 * CompatibilityTester.compatibilityRatio), (int) FloatMath.ceil(1 * CompatibilityTester.compatibilityRatio), (int) FloatMath.ceil(3 * CompatibilityTester.compatibilityRatio), 0);
			timerView.setTextColor(Color.WHITE);
			timerView.setTypeface(ValorTypeface.getTrebuchet());
			timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*scale);
			timerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	        mTimer = new CountdownRunnable((PMActivity) mCtx,timeToCompletion) {
    		    @Override
    		    public void onTick() {
    		    	super.onTick();
    				timerView.setText(PMTime.digitalFromTime(mMillisecondsLeft));
    		    }
 
    		    @Override
    		    public void onFinish() {
    		    	// On finish the ticker removes itself from the per-second task and asks the
    		    	// activity to refresh.
    		    	timerView.setText("00:00:00"); 
    		    	((PMActivity)mCtx).mPerSecondTimerTask.removeTicker(this);
    		    	((PMActivity)mCtx).refreshAction(null);
    		    }
	        };
    	      ((PMActivity)mCtx).mPerSecondTimerTask.addTicker(mTimer);
    	    timerView.setLayoutParams(lllp);
    	    mTimerView.addView(timerView);
	   	}
   }
   
   public void setLayoutParams(LinearLayout.LayoutParams lllp){
	   mTimerView.setLayoutParams(lllp);
   }
   
   public LinearLayout getView(){
	   return mTimerView;
   }
}
