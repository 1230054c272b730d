/*
 * Positions children at absolute coordinates and zooms the whole content by dynamicScale when
 * drawing. Each child's x and y come from its own LayoutParams and are multiplied by staticScale.
 * onMeasure measures every child, takes the union of their rectangles and stores that unscaled
 * size. It then calls constrainDynamicScale, which reads that stored size back along with
 * minimumWidth and minimumHeight, and stores the size again multiplied by the chosen scale.
 * onLayout repeats the same position arithmetic and rebuilds buildingBounds, while dispatchDraw
 * scales the canvas and dispatchTouchEvent divides touch coordinates by the same dynamicScale.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

class GCOLayout extends ViewGroup
{
	float dynamicScale;
	float staticScale;
	Rect buildingBounds;
	
	/**
	 * Returns the smallest allowed zoom for the current content. It must run after onMeasure has
	 * stored the unscaled content size, because it reads getMeasuredWidth and getMeasuredHeight
	 * instead of measuring. Without a parent it returns 1.0.
	 */
	public float constrainDynamicScale(int widthMeasureSpec, int heightMeasureSpec){
		float ret = 1.0f;
		
		if (getParent() != null) {
			
			float actualWidth = MeasureSpec.getSize(widthMeasureSpec);
			float actualHeight = MeasureSpec.getSize(heightMeasureSpec);
			float childWidth = getMeasuredWidth();
			float childHeight = getMeasuredHeight();
			
			// ensure that text and buildings are minimum size regardless of terrain dimensions
			
			float minDim = 8.0f * CompatibilityTester.compatibilityRatio;
			// Sets a floor so that a 15-unit item stays at least minDim pixels on screen: with
			// compatibilityRatio 1.5, staticScale is 1.0, minDim is 12 and staticDim is 15, giving
			// 0.8.
			float staticDim = 15.0f * staticScale;
			float minWidthByDim = minDim / staticDim;
			
			// ensure that no more than 1 / [content.dim / scrollarea.dim] can ever be seen
			
			float minWidthByScrollArea = Math.max(actualWidth / childWidth, actualHeight / childHeight);
			
			// take the maximum of the minimum zooms of the two, so that scrolling doesn't become impossible
			
			float newMinZoom = Math.max(minWidthByDim, minWidthByScrollArea);
			
			// When a minimum size overflows the available space, the axis with the larger overflow
			// decides the fit, and the result is still raised to newMinZoom.
			if ((minimumWidth > actualWidth) || (minimumHeight > actualHeight)) {
				float childDimension = minimumWidth;
				float screenDimension = minimumHeight;
				
				if (childDimension - actualWidth > screenDimension - actualHeight){
					ret = Math.max(newMinZoom, actualWidth / childDimension);
					
				} else {
					ret = Math.max(newMinZoom, actualHeight / screenDimension);
				}
				
			} else {
				float childDimension = childWidth;
				float screenDimension = childHeight;
				
				// Otherwise the measured content is compared. Content of 960x1200 in 480x800
				// overflows by 480 in width and 400 in height, so the else branch gives 800/1200 =
				// 0.667, and the max with 0.8 returns 0.8. A zero content dimension makes the
				// float divisions yield infinity or NaN instead of throwing.
				if (getMeasuredWidth() - actualWidth < getMeasuredHeight() - actualHeight){
					ret = Math.max(newMinZoom, actualWidth / childDimension);
					
				} else {
					ret = Math.max(newMinZoom, actualHeight / screenDimension);
				}
			}
		}
		return ret;
	}
	
	public void setDynamicScale(float scale){
		dynamicScale = scale;
	}
	
	public float getDynamicScale(){
		return dynamicScale;
	}

	/**
	 * save and restore keep the scale from reaching later drawing. The trailing invalidate
	 * schedules another draw, so the view redraws continuously.
	 */
	@Override
	public void dispatchDraw (Canvas c){
		c.save();
	    c.scale(dynamicScale, dynamicScale);
	    super.dispatchDraw(c);
	    c.restore();
	    invalidate();
	}
	
	/**
	 * Touches arrive in scaled screen space, and dividing by dynamicScale maps them back to
	 * unscaled child space: a touch at 200 with scale 0.5 reaches the children at 400. The event
	 * is altered in place.
	 */
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev){
		float inverseScale = dynamicScale;
		ev.setLocation(ev.getX() / inverseScale, ev.getY() / inverseScale);
		return super.dispatchTouchEvent(ev);
	}
	
	public GCOLayout(Context context) {
		super(context);
		dynamicScale = 0.5f;
		staticScale = 1.0f;
		minimumWidth = 0.0f;
		minimumHeight = 0.0f;
		buildingBounds = null;
		
		// Children at absolute positions may lie outside this view's bounds, so clipping to bounds
		// and to padding is turned off.
		setClipChildren(false);
		setClipToPadding(false);
		setWillNotDraw(false);
		
		// staticScale is compatibilityRatio relative to 1.5, so a ratio of 3.0 gives 2.0 and
		// doubles every child's x and y offset.
		staticScale = CompatibilityTester.compatibilityRatio / 1.5f;
		buildingBounds = new Rect();
	}
	
	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams(){
		return new GCOLayout.LayoutParams();
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new GCOLayout.LayoutParams(getContext(), attrs);
	}

	/**
	 * Rejecting other types makes ViewGroup convert them through generateLayoutParams(p), which
	 * keeps only width and height, leaving x and y at 0.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof GCOLayout.LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p){
		return new GCOLayout.LayoutParams(p);
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b){
		// Children are repositioned on every layout pass. buildingBounds is rebuilt in
		// unscaled pixels.
		{
			int count = getChildCount();
			buildingBounds.setEmpty();
			
			for (int i=0; i < count; ++i){
			    View child = getChildAt(i);
			    if (child.getVisibility() != View.GONE){
			    	// A child with foreign parameters is hidden instead of placed and stays
			    	// INVISIBLE; onMeasure also leaves it out of the bounds.
			    	if (!GCOLayout.LayoutParams.class.isInstance(child.getLayoutParams())){
			    		Log.e("GCO", "Detected a non GCOLayout.LayoutParams layout parameter object");
			    		child.setVisibility(View.INVISIBLE);
			    		
			    	} else {
				    	LayoutParams s_layoutParams = (LayoutParams) child.getLayoutParams();
				    	
				    	int actualX = (int) (s_layoutParams.x * staticScale);
				    	int actualY = (int) (s_layoutParams.y * staticScale);
				    	
				    	int actualWidth = child.getMeasuredWidth();
				    	int actualHeight = child.getMeasuredHeight();
				    	
				    	child.layout(actualX, actualY, actualX + actualWidth, actualY + actualHeight);
				    	
				    	buildingBounds.union(actualX, actualY, actualX + actualWidth, actualY + actualHeight);
			    	}
			    }
			}
		}
	}
	
	/**
	 * With both at 0, the check in constrainDynamicScale always falls through to the
	 * measured-content branch.
	 */
	float minimumWidth;
	float minimumHeight;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		Rect childBounds = new Rect();
		
		// UNSPECIFIED mode lets children report their natural size, with the available size passed
		// only as a hint.
		int maximumWidth = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
		int maximumHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
		
		int count = getChildCount();
				
		// measure each child and record the position and dimensions of the child
		for (int i=0; i < count; ++i){
		    View child = getChildAt(i);
		    if (child.getVisibility() != View.GONE){
		    	if (GCOLayout.LayoutParams.class.isInstance(child.getLayoutParams())){
			        // use measure() method to get width and height 
			        measureChild(child, maximumWidth, maximumHeight);
			        
			        LayoutParams s_layoutParams = (LayoutParams) child.getLayoutParams();
			        
			    	int actualX = (int)(s_layoutParams.x * staticScale);
			    	int actualY = (int)(s_layoutParams.y * staticScale);
			    	
			        Rect childRect = new Rect(actualX, actualY, actualX + child.getMeasuredWidth(), actualY + child.getMeasuredHeight());
			        
			        // childBounds starts empty, so the first union replaces it. A single child at
			        // x 100 with width 50 gives a width of 50, not 150.
			        childBounds.union(childRect);
		    	}
		    }
		}
		
		int w1 = childBounds.width();
		int h1 = childBounds.height();
		
		// This unscaled size is stored only so that constrainDynamicScale can read it back.
		setMeasuredDimension(w1, h1);
		
		dynamicScale = constrainDynamicScale(widthMeasureSpec, heightMeasureSpec);
		
		// The bounds are multiplied by the new scale and truncated: 960x1200 at 0.8 becomes
		// 768x960.
		int w3 = (int)(childBounds.width() * dynamicScale);
		int h3 = (int)(childBounds.height() * dynamicScale);
		
		int w_x = w3, h_x = h3; // final values scaled by dynamicScale
		setMeasuredDimension(w_x, h_x);
	}
	
	/**
	 * Holds the child's position in unscaled units. Constructors without x and y leave both at 0.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
		
		public LayoutParams(){
			super(WRAP_CONTENT, WRAP_CONTENT);
		}
		
		public LayoutParams(int _x, int _y){
			super(WRAP_CONTENT, WRAP_CONTENT);
			x = _x;
			y = _y;
		}
		
		public LayoutParams(int width, int height, int _x, int _y){
			super(width, height);
			x = _x;
			y = _y;
		}
		
		int x;
		int y;
	}
}
