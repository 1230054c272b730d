/*
 * Table row that pads its sides and, after its normal content, draws one-pixel translucent lines
 * across its full width: a light one along the top edge and a dark one along the bottom.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.TableRow;

class TableCellRow extends TableRow 
{
	ShapeDrawable mTopDraw = new ShapeDrawable(new RectShape());
	ShapeDrawable mBotDraw = new ShapeDrawable(new RectShape());
	
	public TableCellRow(Context context)
	{
		super(context);
		
		int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		setPadding(padding, 0, padding, 0);
		
		mBotDraw.getPaint().setColor(Color.argb(50, 0, 0, 0));
		mTopDraw.getPaint().setColor(Color.argb(50, 255, 255, 255));
		// ViewGroups skip onDraw by default, and clearing this flag is what lets the separator
		// lines be drawn.
		setWillNotDraw(false);
	}

	/**
	 * Draw the top and bottom separator lines of the row
	 */
	protected void onDraw(Canvas canvas)
	{ 
		super.onDraw(canvas);
		
		if(mBotDraw != null)
		{
			mBotDraw.setBounds(0, getHeight() - 1, getWidth(), getHeight());
			mBotDraw.draw(canvas);
		}
		
		if(mTopDraw != null)
		{
			mTopDraw.setBounds(0, 0, getWidth(), 1);
			mTopDraw.draw(canvas);
		}
	}

}
