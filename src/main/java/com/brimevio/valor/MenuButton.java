/*
 * A flat button for a menu row. It takes an equal share of the row through weight 1, has no
 * background until it is selected, and then shows the depressed_shadow drawable. While unselected
 * and not flagged last, it draws a one-pixel black line down its right edge as a separator.
 * MenuButtons reads id to report which button was clicked.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class MenuButton extends Button {
    private boolean selected = false;
    private ShapeDrawable mRightBorder;
    boolean last = false;
    int id;

    @SuppressWarnings("deprecation")
	public MenuButton(Context context, int _id) {
        super(context);
        id = _id;

        init(context, _id);
    }

    @SuppressWarnings("deprecation")
	public MenuButton(Context context, int _id, boolean isLast) {
        super(context);
        id = _id;
        last = isLast;
        init(context, _id);
    }

    private void init(Context context, int _id) {
        setTextColor(0xFFFFFFFF);

    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
        layoutParams.bottomMargin = 1;
        setLayoutParams(layoutParams);
        setBackgroundResource(0);
        setGravity(Gravity.CENTER);

        setTypeface(ValorTypeface.getTrebuchet());
        setPadding(0,0,0,0);

        setShadowLayer(0.1f, 0.0f, -1f, Color.argb(255, 0, 0, 0));

        mRightBorder = new ShapeDrawable(new RectShape());
    	mRightBorder.getPaint().setColor(Color.argb(255, 0, 0, 0));

    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if (!selected && last != true) {
	    	// The line covers the last pixel column; for a width of 120 it spans x from 119 to
	    	// 120.
	    	mRightBorder.setBounds(this.getWidth() - 1, 0, this.getWidth(), this.getHeight());
	    	mRightBorder.draw(canvas);
    	}
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void setSelected(boolean sel) {
        if (sel != this.selected) {
        	this.selected = sel;
            setBackgroundResource(sel ? R.drawable.depressed_shadow : 0);
            // Padding is reset to zero after every background change, because a background
            // drawable can apply padding of its own.
            setPadding(0,0,0,0);
        }
    }
}
