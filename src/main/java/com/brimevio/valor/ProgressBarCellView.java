/*
 * A cell with a text progress bar whose fill is a red rounded rectangle clipped from the left,
 * with values clamped to mMinValue through mMaxValue. The constructor runs init before setting the
 * start value, because setProgress uses mProgressView.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.brimevio.valor_utils.Common;

public class ProgressBarCellView extends FrameCellView {
	
	TextProgressBar mProgressView;
	
	/**
	 * These bounds are read only by setProgress, so changing them does not re-clamp the bar until
	 * the next call.
	 */
	public int mMaxValue = 100;
	public int mMinValue = 0;
	
	public ProgressBarCellView(Context context) {
		super(context);
		init(context);
		setProgress(mMinValue);
	}
	
	public void setProgress(int value){
		if (value < mMinValue) {
			value = mMinValue;
		}
		if (value > mMaxValue) {
			value = mMaxValue;
		}
		// reset first so the progress drawable is redrawn
		mProgressView.setMax(1);
		mProgressView.setProgress(0);
		// Max is restored before the real value is set, because a progress above the temporary max
		// of 1 would be cut to 1. For example, 150 with max 100 is clamped to 100 and drawn full.
		mProgressView.setMax(mMaxValue);
		mProgressView.setProgress(value);
		
	}
	
	protected void init(Context context){	
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.textprogressbar_influence, null);
		addView(v);
		mProgressView = (TextProgressBar) findViewById(R.id.progressBarWithText);
		mProgressView.setPadding(Common.pad, Common.pad, Common.pad, Common.pad);
		mProgressView.setTextSize(ValorFontSize.kBodyText.size());
		
		// The eight values are the x and y radii of each of the four corners.
		float[] roundedCorners = new float[] { Common.pad, Common.pad, Common.pad, Common.pad, Common.pad, Common.pad, Common.pad, Common.pad };
	    ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
	    pgDrawable.getPaint().setColor(Common.Color.INFLUENCE_RED);

	    
	    // The clip shows a left-hand share of the shape in proportion to the level that the
	    // progress bar derives from progress over max.
	    ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		mProgressView.setProgressDrawable(progress);
	}
}
