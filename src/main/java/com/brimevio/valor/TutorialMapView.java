/*
 * A fixed-size view that shows a bitmap at a chosen spot over the map and turns a tap into a
 * MapScreen action on the stored tile. The action can select the tile, jump into the village, or
 * open village details, depending on the mode set last. The view stays invisible until setBitmap
 * supplies an image.
 */
package com.brimevio.valor;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TutorialMapView extends View implements View.OnClickListener
{
    private int mWidth;
    private int mHeight;
    private MapScreenTile selectedTile;
    private int mAction;
    
    public static final int SELECT_TILE = 0;
    public static final int ENTER_CITY = 1;
    public static final int ENTER_DETAILS = 2;

    
    public TutorialMapView(MapGLGame context,int width,int height)
    {
        super(context);
        mWidth = width;
        mHeight = height;
        
        setVisibility(View.INVISIBLE);
        mAction = SELECT_TILE;
        setOnClickListener(this);
    }
    
    public void setOnClickAction(int action)
    {
        mAction = action;
    }
    
    public void setBitmap(Bitmap bmp)
    {
        BitmapDrawable bitmap = new BitmapDrawable(ValorApplication.getApplication().getResources(), bmp);
        setBackgroundDrawable(bitmap);
        setVisibility(View.VISIBLE);
    }

    public void setTile(MapScreenTile tile){
        selectedTile = tile;
    }
    
    /**
     * setMargins overwrites the left and top margins with the same x and y, and sets the right and
     * bottom margins to the size plus the offset. For example, x 10 and width 100 give left 10 and
     * right 110.
     */
    public void setPosition(int x,int y)
    {
        FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams(mWidth, mHeight);
        frameparams.topMargin = y;
        frameparams.leftMargin = x;
        frameparams.gravity = Gravity.TOP | Gravity.LEFT;
        frameparams.setMargins(x, y, mWidth + x, mHeight + y);
        setLayoutParams(frameparams);
        invalidate();
    }
    
    /**
     * Uses the tile from setTile. The two village actions are posted through runOnUiThread, while
     * tile selection is called directly; an unknown action value does nothing.
     */
    public void onClick(View v) 
    {
    	MapScreen screen  = ((MapGLGame)getContext()).getScreen();
        switch (mAction) 
        {
            case SELECT_TILE:
                screen.selectTile(selectedTile);
                break;
            case ENTER_CITY:
                ((MapGLGame)getContext()).runOnUiThread(screen.new CallJumpToVillageRunnable(selectedTile));
                break;                
            case ENTER_DETAILS:
                ((MapGLGame)getContext()).runOnUiThread(screen.new CallVillageRunnable(selectedTile, false));
                break;
        }
        
    }
    
    /**
     * Always reports the size given at construction and ignores the parent's constraints.
     */
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

}
