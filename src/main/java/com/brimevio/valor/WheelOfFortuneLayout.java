/*
 * Places child 0 at a fixed spot and children 1 to 16 as a clockwise ring around the edge of a
 * five-by-five grid, over a group sized to its background image. onMeasure measures every child
 * and then forces child 0 to a fixed scaled size; onLayout uses child 1's measured size for each
 * ring cell. Drawing order is reversed so child 0 is painted on top.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class WheelOfFortuneLayout extends ViewGroup 
{

	View			mCenter = null;
	ArrayList<View>	mCells	= null;
	public int marginX;
	public int marginY;
	
	public WheelOfFortuneLayout(Context context)
	{
		super(context);
		// Without this, getChildDrawingOrder is never consulted.
		setChildrenDrawingOrderEnabled(true);
	}
	
	public WheelOfFortuneLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}
	
	@Override
	protected int getChildDrawingOrder(int childCount, int index)
	{
		// With 17 children, index 0 draws child 16 and index 16 draws child 0.
		return (childCount - index - 1);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		View center = getChildAt(0);

		View aCell = getChildAt(1);
		// All ring cells get child 1's size, so they are expected to match.
		int cellWidth = aCell.getMeasuredWidth();
		int cellHeight = aCell.getMeasuredHeight();
		int x = (int)(getPaddingLeft() - 4 * CompatibilityTester.compatibilityRatio);
		int y = (int)(getPaddingTop() - 4 * CompatibilityTester.compatibilityRatio);
		int rightX = getWidth() - getPaddingRight();
		int bottomY = getHeight() - getPaddingBottom();
		int cellsX = x;
		int cellsY = y;
		// Gap that lets five cells span x to rightX: width 320, no padding, ratio 1 and cell width
		// 60 give x -4 and gap (320 + 4 - 300) / 4 = 6, so cells start at -4, 62, 128, 194, 260
		// and the last ends at 320.
		int incX = (rightX - x - cellWidth * 5) / 4;
		int incY = (bottomY - y - cellHeight * 5) / 4;
		
		for(int i = 1; i < 6; i ++)
		{
			View cell = getChildAt(i);
			cell.layout(cellsX, cellsY, cellsX + cellWidth, cellsY + cellHeight);
			cellsX += cellWidth + incX;
		}
		
		// cancel last increment
		cellsX -= cellWidth + incX;
		
		// Cells 6 to 9 run down the right edge; cell 9 is the bottom-right corner.
		cellsY += cellHeight + incY;
		for(int i = 6; i < 10; i ++)
		{
			View cell = getChildAt(i);
			cell.layout(cellsX, cellsY, cellsX + cellWidth, cellsY + cellHeight);
			cellsY += cellHeight + incY;
		}
		
		// cancel last increment
		cellsY -= cellHeight + incY + FloatMath.ceil(CompatibilityTester.compatibilityRatio);
		cellsX -= cellWidth + incX;
		
		// Cells 10 to 13 run right to left on cell 9's row, raised by the ceiling of the ratio (2
		// pixels at a ratio of 1.5).
		for(int i = 10; i < 14; i ++)
		{
			View cell = getChildAt(i);
			cell.layout(cellsX, cellsY, cellsX + cellWidth, cellsY + cellHeight);
			cellsX -= cellWidth + incX;
		}
		
		// cancel last increment
		cellsX += cellWidth + incX;
		
		cellsY -= cellHeight + incY;
		// Cells 14 to 16 climb the left edge, keeping that raise and stopping one row below cell
		// 1.
		for(int i = 14; i < 17; i ++)
		{
			View cell = getChildAt(i);
			cell.layout(cellsX, cellsY, cellsX + cellWidth, cellsY + cellHeight);
			cellsY -= cellHeight + incY;
		}
		
		//  now we lay out the center views
		
		x = (int)(67 * CompatibilityTester.compatibilityRatio);
		y = (int)(103 * CompatibilityTester.compatibilityRatio);
		
		// let center take its measured height and width
		int centerWidth = center.getMeasuredWidth();
		int centerHeight = center.getMeasuredHeight();
		
		center.layout(x, y, x + centerWidth, y + centerHeight);
		
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		Drawable d = getBackground();
		// The size ignores the parent's specs and needs a background drawable to be set.
		int resolveSizeAndStateW = d.getIntrinsicWidth();
		int resolveSizeYAndStateY = d.getIntrinsicHeight();
		
		 measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		 View center = getChildAt(0);
		 center.measure(widthMeasureSpec, heightMeasureSpec);
		 // center gets a fixed size
		 int measureW = (int)(170 * CompatibilityTester.compatibilityRatio);
			
		 int measureH = (int)(150 * CompatibilityTester.compatibilityRatio);
		 center.measure(MeasureSpec.makeMeasureSpec(measureW, MeasureSpec.EXACTLY),
         MeasureSpec.makeMeasureSpec(measureH, MeasureSpec.EXACTLY));
		
			 
		 setMeasuredDimension(resolveSizeAndStateW, resolveSizeYAndStateY);
		 
	}
	
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Default to Fill Parent
		return new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return (p instanceof LayoutParams);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new LayoutParams(p);
	}
}
