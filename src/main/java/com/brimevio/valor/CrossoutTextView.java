/*
 * TextView sized to wrap its content that, while strikeout is true, draws a black bar four pixels
 * tall across its vertical middle on top of the text drawn by super.onDraw.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.ViewGroup;
import android.widget.TextView;

public class CrossoutTextView extends TextView
{
	boolean strikeout = false;
	
	public CrossoutTextView(Context context)
	{
		super(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(strikeout)
	    {
	    	ShapeDrawable drawer = new ShapeDrawable(new RectShape());
	    	drawer.getPaint().setColor(Color.argb(255, 0, 0, 0));
	    	// A view 40 pixels tall gets a bar from y 18 to y 22 spanning the full width.
	    	drawer.setBounds(0, this.getHeight() / 2 - 2, this.getWidth(), this.getHeight() / 2 + 2);
	    	drawer.draw(canvas);
	    }
	}
}
