/*
 * Draws a SeekBar track from image drawables: a middle bar with left and right end caps that
 * switch to highlighted images while the bar is touched. The built-in progress drawable is
 * replaced by a transparent rectangle and the background is removed, so only the custom track and
 * the thumb show. onTouch only flips the touching flag that onDraw reads, leaving dragging to
 * SeekBar.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * Uses Android 2D drawing routines to draw a slider that more closely matches the 
 * Designer's designs
 *
 */
public class ValorSlider extends SeekBar implements View.OnTouchListener {
	private Drawable sliderBackground;
	private Drawable leftBackground;
	private Drawable rightBackground;
	private Drawable leftHighlightedBackground;
	private Drawable rightHighlightedBackground;
	
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; onDraw uses it to pick the cap
	 * images.
	 */
	private boolean touching = false;
	
	public ValorSlider(Context context) {
		super(context);
		// Needed so onDraw is called to paint the custom track.
		this.setWillNotDraw(false);
		
		Drawable thumb = ImageManager.getImageDrawable(context, "top_sld_hd");
		this.sliderBackground = ImageManager.getImageDrawable(context, "bar_sld");
		this.leftBackground = ImageManager.getImageDrawable(context, "left_end_sld");
		this.rightBackground = ImageManager.getImageDrawable(context, "right_end_sld");
		this.leftHighlightedBackground = ImageManager.getImageDrawable(context, "left_end_selected_sld");
		this.rightHighlightedBackground = ImageManager.getImageDrawable(context, "right_end_selected_sld");
		
		this.setThumb(thumb);
		
		// Cap width plus half the thumb, e.g. a 10 px cap and 30 px thumb give 25 px, so at either
		// end the thumb's edge meets the cap's inner edge.
		int padder = this.leftBackground.getIntrinsicWidth() + (thumb.getIntrinsicWidth() / 2);
		
		this.setPadding(padder, 0, padder, 0);
		
		// Transparent, 1 px wide and as tall as the bar, so the progress layer takes the bar's
		// height but draws nothing visible.
		ShapeDrawable fakeRect = new ShapeDrawable(new RectShape());
		fakeRect.getPaint().setStyle(Paint.Style.FILL);
		fakeRect.getPaint().setColor(Color.argb(0, 0, 0, 0));
		fakeRect.setBounds(0, 0, 1, this.sliderBackground.getIntrinsicHeight());
		this.setProgressDrawable(fakeRect);
		this.setBackgroundDrawable(null);
	
		this.setOnTouchListener(this);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the overall background
		int yAdjust = (this.getHeight() - this.sliderBackground.getIntrinsicHeight()) / 2;
		
		// The bar spans between the caps, using the left cap's width as the inset on both sides.
		this.sliderBackground.setBounds(this.leftBackground.getIntrinsicWidth(), yAdjust, this.getWidth() - this.leftBackground.getIntrinsicWidth(), this.sliderBackground.getIntrinsicHeight() + yAdjust);
		this.sliderBackground.draw(canvas);
		
		Drawable left, right;
		
		if(touching) {
			left = this.leftHighlightedBackground;
		} else {
			left = this.leftBackground;
		}
		
		if(touching) {
			right = this.rightHighlightedBackground;
		} else {
			right = this.rightBackground;
		}
		
		// Bounds come from the plain caps, so the highlighted images are fitted into the same
		// boxes.
		left.setBounds(0, yAdjust, this.leftBackground.getIntrinsicWidth(), this.leftBackground.getIntrinsicHeight() + yAdjust);
		left.draw(canvas);

		right.setBounds(this.getWidth() - this.rightBackground.getIntrinsicWidth(), yAdjust, this.getWidth(), this.rightBackground.getIntrinsicHeight() + yAdjust);
		right.draw(canvas);

		// Called last so the thumb is painted over the custom track.
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			break;
		case MotionEvent.ACTION_DOWN:
			touching = true;
			break;
		}
		// Returning false lets SeekBar's own touch handling move the thumb.
		return false;
	}
}
