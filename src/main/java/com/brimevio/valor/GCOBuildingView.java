/*
 * Draws one building on the city overview map as a RotateLayout holding a plot image, a building
 * sprite or construction animation, and a hit box that carries the name label and up to two
 * indicator strips with icon, text and countdown timer. The full constructor calls init, which
 * builds the children from the tier's hitbox and sprite rectangles scaled by a screen ratio. init
 * also places this view on the map at the union of those two rectangles and shifts the children so
 * their offsets start at that union's corner. onMeasure sizes the view to the union of its
 * children's offset rectangles, and onLayout places each child at its own offset. init forces
 * ImageManager.doNotUpscale off while it reads indicator images and restores the saved value at
 * its end.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor.CityModel.ESubscriptions;
import com.brimevio.valor_utils.Translator;

public class GCOBuildingView extends RotateLayout
{
	/**
	 * Null when the building is hidden as unbuilt; onMeasure, onLayout and onWindowFocusChanged
	 * all check for that.
	 */
	protected ImageView mBuildingImageView;
	/**
	 * Reference box for the view, with no background of its own; its params give the clickable
	 * area, and it holds the name label and indicator strips.
	 */
	protected FrameLayout mHitBox;
	protected TextView mBuildingTextView;
	/**
	 * True only when the building is at level 0 and the adapter reports its HQ construction; it
	 * forces the plot and suppresses the indicator strips.
	 */
	protected boolean mBuildingFirstLevel;
	private ImageView mPlot = null;
	private CityOverviewAdapter mAdapter;

	protected Runnable mRunnable;
	/**
	 * Holds the caller's info until init replaces it with the BuildingUtils lookup for the same
	 * key; the hit box tag is the replaced value.
	 */
	BuildingUtils.BuildingViewInfo mInfo;
	private static final int kDuration = 8;

	private boolean isSavage = false;

	/**
	 * Hit box rectangle in this view's coordinates, after init has scaled it and shifted it to the
	 * bounding-box origin.
	 */
	private Rect mHitboxBox;
	/**
	 * Accumulated by onMeasure through Rect.union, so it grows to cover every measured child
	 * offset.
	 */
	private Rect mBoundingBox;

	TimerView mTimerView1;
	TimerView mTimerView2;

	public GCOBuildingView(Context c, BuildingUtils.BuildingViewInfo info, int x, int y,
		boolean usePlot, boolean isSavage, CityOverviewAdapter adapter)
	{
		super(c);

		mAdapter = adapter;

		setClipChildren(false);
		setClipToPadding(false);

		mInfo = info;

		this.isSavage = isSavage;

		// Rotation applies only to the "b_wa" key outside the savage civilization.
		if (mInfo.mKey.equals("b_wa") && (!isSavage))
		{
			rotation = -35.0f;
		}

		// mHitBox exists only after init, so the hit box rectangle below must be read after this
		// call.
		init(x,y,usePlot);

		// The hitbox params set by init are already scaled and relative to this view's origin.
		LayoutParams lpHit = (LayoutParams) mHitBox.getLayoutParams();
		mHitboxBox = new Rect(lpHit.x, lpHit.y, lpHit.x + lpHit.width, lpHit.y + lpHit.height);

		mBoundingBox = new Rect();
	}
	/**
	 * Creates no children and leaves both rectangles empty; init is not called here.
	 */
	public GCOBuildingView(Context c, CityOverviewAdapter adapter)
	{
		super(c);

		mAdapter = adapter;

		mHitboxBox = new Rect();
		mBoundingBox = new Rect();
	}

	public void cleanUp()
	{
		// Removes any pending posts of mRunnable from this view's message queue.
		removeCallbacks(mRunnable);
	}
	public static CityModel getCityModel()
	{
		return ValorApplication.getApplication().getCityModel();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		//layout the building image
		if(mBuildingImageView != null)
		{
			LayoutParams lpBuildingImageView = (LayoutParams) mBuildingImageView.getLayoutParams();
			int child_l = lpBuildingImageView.x;
			int child_t = lpBuildingImageView.y;
			int child_r = lpBuildingImageView.x + mBuildingImageView.getMeasuredWidth();
			int child_b = lpBuildingImageView.y + mBuildingImageView.getMeasuredHeight();
			mBuildingImageView.layout(child_l, child_t, child_r, child_b);
		}

		//Layout the hit box (invisible, the ref point for the view)
		LayoutParams lp = (LayoutParams) mHitBox.getLayoutParams();
		int child_l = lp.x;
		int child_t = lp.y;
		int child_r = lp.x +	mHitBox.getMeasuredWidth();
		int child_b = lp.y +  mHitBox.getMeasuredHeight();
		mHitBox.layout(child_l, child_t, child_r, child_b);

		// The plot shares the hit box's left and bottom edges, e.g. a hit box at y 40 with height
		// 100 and a plot 60 high gives a plot spanning 80 to 140.
		if(mPlot != null)
		{
			child_l = lp.x;
			child_t = lp.y + mHitBox.getMeasuredHeight() - mPlot.getMeasuredHeight();
			child_r = lp.x + mPlot.getMeasuredWidth();
			child_b = lp.y + mHitBox.getMeasuredHeight();
			mPlot.layout(child_l, child_t, child_r, child_b);
		}

		//all other views are layed out
		for(int i=0; i < getChildCount(); ++i)
   		{
  			View v = getChildAt(i);

  			// These three were placed above, so the loop handles only other children added to this
  			// view.
  			if( (v == mBuildingImageView) || (v == mHitBox) || (v == mPlot) )
                continue;

            lp = (LayoutParams) v.getLayoutParams();

            child_l = lp.x;
            child_t = lp.y;
            // Measured size less padding is the default, kept when the width or height is
            // WRAP_CONTENT.
            child_r = (child_l + v.getMeasuredWidth()) - v.getPaddingLeft() - v.getPaddingRight();
            child_b = (child_t + v.getMeasuredHeight()) - v.getPaddingTop() - v.getPaddingBottom();

            // FILL_PARENT spans the whole width of this view from its left edge; a fixed width
            // replaces the measured one, e.g. x 10 and width 50 give a right edge of 60.
            if (lp.width == ViewGroup.LayoutParams.FILL_PARENT)
            {
            	child_l = 0;
            	child_r = r - l;
            }
            else if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT)
    		{
            	//nothing
    		}
    		else
    		{
    			child_r = child_l + lp.width;
    		}

            if (lp.height == ViewGroup.LayoutParams.FILL_PARENT)
            {
            	child_t = 0;
            	child_b = b - t;
            }
            else if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT)
    		{
            	//nothing
    		}
    		else
    		{
    			child_b = child_t + lp.height;
    		}

            v.layout(child_l, child_t, child_r, child_b);
        }
	}
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		//calculate the bounding box
		if(mBuildingImageView != null)
		{
			// The sprite's offset rectangle is folded into the bounding box; an empty box simply
			// takes the first rectangle given to union.
			measureChild(mBuildingImageView, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lpBuildingImageView = (LayoutParams) mBuildingImageView.getLayoutParams();
	        mBoundingBox.union(lpBuildingImageView.x, lpBuildingImageView.y, lpBuildingImageView.x + mBuildingImageView.getMeasuredWidth(), lpBuildingImageView.y + mBuildingImageView.getMeasuredHeight() );
		}

		// The hit box is measured here but enters the bounding box through the stored hit box
		// rectangle, not its measured size.
		measureChild(mHitBox, widthMeasureSpec, heightMeasureSpec);

		//calculate the bounding box
        for (int i = 0; i < getChildCount(); i++)
        {
        	View v = getChildAt(i);

        	if( (v == mBuildingImageView) || (v == mHitBox) || (v == mPlot) )
                continue;

			measureChild(v, widthMeasureSpec, heightMeasureSpec);

			LayoutParams lp = (LayoutParams) v.getLayoutParams();

			mBoundingBox.union(lp.x, lp.y, lp.x + v.getMeasuredWidth(), lp.y + v.getMeasuredHeight() );
        }

        // The measured size is the union's width and height only, e.g. sprite (10,0,60,40) and hit
        // box (0,20,80,100) give 80 by 100.
        mBoundingBox.union(mHitboxBox);

        setMeasuredDimension(mBoundingBox.width(), mBoundingBox.height() );

        // The plot is measured after the bounding box is fixed, at exactly its params size, so it
        // never widens this view.
        if(mPlot != null)
        {
        	LayoutParams lp2 = (LayoutParams) mPlot.getLayoutParams();
    		int width = lp2.width;
    		int height = lp2.height;
    		mPlot.measure(View.MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
    				View.MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// Runs on every focus change, gained or lost, and restarts the construction animation if
		// the sprite holds one.
		if(mBuildingImageView != null)
		{
			Class<AnimationDrawable> c = AnimationDrawable.class;
			Drawable d = mBuildingImageView.getDrawable();
			if (c.isInstance(d))
			{
				AnimationDrawable ad = (AnimationDrawable) d;
				// Rebinding the callback and forcing visibility with restart lets the frames
				// advance from the first one in an endless loop.
				ad.setCallback(mBuildingImageView);
				ad.setVisible(true, true);
				ad.setOneShot(false);
				ad.start();
			}
		}
	}

	public String getBuildingName ()
	{
		return getBuildingName(mInfo.mKey);
	}

	/**
	 * Returns the translated name and level for a known building, the influence or loyalty label
	 * for the "loyalty" key depending on civilization level, the fortune label for "fortune", and
	 * an empty string for any other key.
	 */
	public static String getBuildingName (String key)
	{
		String ret = "";

		CityModel cm = getCityModel();

		CityHallBuilding bld = cm.getBuilding(key);

		if (bld != null)
		{
			ret = String.format(Translator.translate("gco_building_name_and_level"), bld.mName, bld.mLevel);
		}
		else if (key.equals("loyalty"))
		{
			switch (cm.getCivilizationLevel())
			{
				case kSavage:
					ret = Translator.translate("gco_influence");
					break;
				default:
					ret = Translator.translate("gco_loyalty");
			}
		}
		else if (key.equals("fortune"))
		{
			ret = Translator.translate("gco_fortune");
		}

		return ret;
	}

	/**
	 * Builds every child from the tier's rectangles, places this view on the map at x and y plus
	 * the bounding-box offset, and wires the hit box for clicks; the caller's mInfo key must be
	 * set first.
	 */
	public void init(int x, int y, boolean usePlot)
	{
		this.mBuildingFirstLevel = false; // clear a flag
		GCOActivity gco = (GCOActivity) getContext();
		// Screen scale for all offsets and sizes, e.g. a compatibility ratio of 3.0 gives 2.0 and
		// a hitbox left of 40 becomes 80.
		float ratio = CompatibilityTester.compatibilityRatio / 1.5f;

		BuildingUtils.BuildingViewInfo buildingInfo = BuildingUtils.getBuildingInfo(this.isSavage, mInfo.mKey);

		// The building lookup and the name both use the key of the caller's mInfo, before mInfo is
		// replaced below.
		CityHallBuilding bld = getCityModel().getBuilding(mInfo.mKey);
		if (bld != null && bld.mLevel == 0)
		{
			//a single building of level 0 means we are constructing HQ
			//show the plot
			if (gco.mAdapter.isHQConstructing(mInfo.mKey))
			{
				this.mBuildingFirstLevel = true;
				usePlot = true;
			}
		}
		setPadding(0,0,0,0);

		int tier = BuildingUtils.getTierLevel(mInfo.mKey);

		String name = getBuildingName();

		mInfo = buildingInfo;

		if(usePlot)
		{
			mPlot = new ImageView(gco);

			mPlot.setImageDrawable(
				ImageManager.getImageDrawable(
					gco,
					BuildingUtils.getBuildingPlotImage(this.isSavage, mInfo.mKey)));

			// The plot takes the hitbox rectangle, not the sprite rectangle, so it fills the
			// clickable area.
			LayoutParams lf = new LayoutParams(
				(int) (buildingInfo.mHitboxes[tier].left *ratio),
				(int) (buildingInfo.mHitboxes[tier].top*ratio),
				(int) (buildingInfo.mHitboxes[tier].width()*ratio),
        		(int) (buildingInfo.mHitboxes[tier].height()*ratio));

			mPlot.setScaleType(ImageView.ScaleType.FIT_END);
        	mPlot.setLayoutParams(lf);
        	addView(mPlot);
        }

		// first level under construction: show the construction animation
		if (this.mBuildingFirstLevel && gco.mAdapter.getHQBuildQueueOrder(mInfo.mKey) ==0)
		{
			String path = "gc_plot_construction_anim_%d";
			mBuildingImageView = new ImageView(gco);
			AnimationDrawable ad = new AnimationDrawable();
			Drawable d;
			// Frames are loaded by index until one comes back null, each shown for 125 ms; if the
			// first is missing the animation has no frames.
			for (int i = 0; ; ++i)
			{
				d = ImageManager.getImageDrawable(
					getContext(),
					String.format(path, i));

				if (d == null)
				{
					break;
				}

				ad.addFrame(d, 125);
			}

			mBuildingImageView.setImageDrawable(ad);
			mBuildingImageView.setScaleType(ImageView.ScaleType.FIT_END);

			LayoutParams lpBuildingImageView = new LayoutParams(
				(int) (buildingInfo.mHitboxes[tier].left*ratio),
				(int) (buildingInfo.mHitboxes[tier].top * ratio),
				(int) (buildingInfo.mHitboxes[tier].width()*ratio),
        		(int) (buildingInfo.mHitboxes[tier].height()*ratio));

			mBuildingImageView.setLayoutParams(lpBuildingImageView);

			addView(mBuildingImageView);
		}
		else if (mInfo.mKey.startsWith("b_") && (bld == null || bld.mLevel <= 0))
		{
			if (!this.mBuildingFirstLevel)
			{
				setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			mBuildingImageView = new ImageView(gco);
			mBuildingImageView.setImageDrawable(BuildingUtils.buildingImage(gco, this.isSavage, mInfo.mKey));
			// The static sprite is stretched to its offset rectangle, while the animation keeps
			// its aspect and sits at the bottom right of the hitbox.
			mBuildingImageView.setScaleType(ImageView.ScaleType.FIT_XY);

			LayoutParams lpBuildingImageView = new LayoutParams(
				(int) (buildingInfo.mSpriteOffsets[tier].left*ratio),
        		(int) (buildingInfo.mSpriteOffsets[tier].top*ratio),
				(int) (buildingInfo.mSpriteOffsets[tier].width()*ratio),
        		(int) (buildingInfo.mSpriteOffsets[tier].height()*ratio));

			mBuildingImageView.setLayoutParams(lpBuildingImageView);
			addView(mBuildingImageView);
		}

		mHitBox = new FrameLayout(getContext());
		mHitBox.setPadding(0,0,0,0);
	    mHitBox.setClipChildren(false);
		mHitBox.setClipToPadding(false);

        //**Building Box (hit-sensor)
        LayoutParams lpBuilding =	new LayoutParams(
        	(int) (buildingInfo.mHitboxes[tier].left*ratio),
        	(int) (buildingInfo.mHitboxes[tier].top*ratio),
        	(int) (buildingInfo.mHitboxes[tier].width()*ratio),
        	(int) (buildingInfo.mHitboxes[tier].height()*ratio));

        mHitBox.setLayoutParams(lpBuilding);

	    addView(mHitBox);

	    //Building description - header
	   	LinearLayout buildingDescription = new LinearLayout(gco);
	   	buildingDescription.setOrientation(LinearLayout.VERTICAL);

		// Bottom padding lifts the name and indicators 16 scaled pixels above the hit box's bottom
		// edge.
		buildingDescription.setPadding(0, 0, 0, (int)(16* ratio));

	   	FrameLayout.LayoutParams lpBuildingDescription =
			new FrameLayout.LayoutParams(
	    		FrameLayout.LayoutParams.WRAP_CONTENT,
	    		FrameLayout.LayoutParams.WRAP_CONTENT);

	   	lpBuildingDescription.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

	    buildingDescription.setLayoutParams(lpBuildingDescription);

	    mHitBox.addView(buildingDescription);

        mBuildingTextView = new TextView(gco);
        // Text size is in raw pixels scaled by ratio, so it follows the same scale as the offsets.
        mBuildingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * ratio);
        mBuildingTextView.setTypeface(ValorTypeface.getTrebuchet());
        mBuildingTextView.setTextColor(Color.WHITE);
        mBuildingTextView.setText(name);
        mBuildingTextView.setShadowLayer(
			0.5f, 1.0f, 1.0f, Color.argb(77, 0, 0, 0));

        LinearLayout.LayoutParams lpText =
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

        lpText.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mBuildingTextView.setLayoutParams(lpText);

        buildingDescription.addView(mBuildingTextView);


        //establish position of whole building in the entire map - (bounding box
        //of the hitbox and the sprite)
		int deltaX = Math.min(buildingInfo.mHitboxes[tier].left, buildingInfo.mSpriteOffsets[tier].left);
        int deltaY = Math.min(buildingInfo.mHitboxes[tier].top, buildingInfo.mSpriteOffsets[tier].top);

        int deltaXR = Math.max(buildingInfo.mHitboxes[tier].right, buildingInfo.mSpriteOffsets[tier].right);
        int deltaYB = Math.max(buildingInfo.mHitboxes[tier].bottom, buildingInfo.mSpriteOffsets[tier].bottom);

        int bw = deltaXR-deltaX;
        int bh = deltaYB-deltaY;

		// Size is scaled by ratio, while the map position adds the unscaled deltas to x and y.
		GCOLayout.LayoutParams lpMain = new GCOLayout.LayoutParams(
        	(int) (bw*ratio),
        	(int) (bh*ratio),
        	x+deltaX,
        	y+deltaY);

		setLayoutParams(lpMain);

		//shift the children so their offsets are relative to the bounding box origin

		/** MOVING THE HITBOX TO MAIN VIEW */
		//hitbox offset relative to new parent
		lpBuilding.x = (int)(lpBuilding.x - (deltaX)*ratio);
        lpBuilding.y = (int)(lpBuilding.y -  (deltaY)*ratio);

        if(mBuildingImageView != null)
        {
        	 LayoutParams lpBuildingImageView = (LayoutParams) mBuildingImageView.getLayoutParams();
    		 //building image offset relative to new parent
    		 lpBuildingImageView.x = (int)(lpBuildingImageView.x - (deltaX)*ratio);
        	 lpBuildingImageView.y = (int)(lpBuildingImageView.y -  (deltaY)*ratio);

        }

        mTimerView1 = null;
        mTimerView2 = null;

        ImageView icon1 = null;
        ImageView icon2 = null;

        TextView text1 = null;
        TextView text2 = null;

        // top padding of the count texts
        int text1_top_padding = 1;
        int text2_top_padding = 1;

        // The saved upscale flag is restored at the end of init, so image rects read in between
        // use doNotUpscale set to false.
        boolean bUseResetPadding = ImageManager.doNotUpscale;
        ImageManager.doNotUpscale = false;
		Rect ll1_size = ImageManager.getImageRect(gco, "gc_indicator_long_img");
		LinearLayout ll1 = new LinearLayout(gco);

		// Zero size for now; the width and height are set to half the background image rect once
		// the branches below have chosen it.
		LinearLayout.LayoutParams lpll1 = new LinearLayout.LayoutParams(0, 0);
		lpll1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		ll1.setLayoutParams(lpll1);

		ll1.setBackgroundDrawable(
			ImageManager.getImageDrawable(
			gco, "gc_indicator_long_img"));

		// Both strips start hidden, and only a branch that has something to show makes them
		// visible.
		ll1.setVisibility(View.GONE);
		ll1.setClipChildren(false);
		ll1.setClipToPadding(false);

		Rect ll2_size = ImageManager.getImageRect(gco, "gc_indicator_long_img");
		LinearLayout ll2 = new LinearLayout(gco);

		LinearLayout.LayoutParams lpll2 = new LinearLayout.LayoutParams(0, 0);
		lpll2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		ll2.setLayoutParams(lpll2);

		ll2.setBackgroundDrawable(ImageManager.getImageDrawable(
			gco, "gc_indicator_long_img"));

		ll2.setVisibility(View.GONE);
		ll2.setClipChildren(false);
		ll2.setClipToPadding(false);

        // Branches test the translated name from getBuildingName, so one is taken only when that
        // text holds the given English word; the first match wins and an empty name matches none.
        if(name.contains("City Hall"))
		{
			Long timer = mAdapter.getHQTimer();
			if(timer != null)
			{
				icon1 = new ImageView(gco);
				mTimerView1 = new TimerView(gco, timer);
				icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, "construct_icon"));
				ll1.setVisibility(View.VISIBLE);
			}
		}
		else if(name.contains("Rally Point"))
		{
			Long timer = mAdapter.getRallyPointOutgoingTimer();
			CityOverviewAdapter.RallyEvent event = mAdapter.getOutgoingRallyEvent();
			if(timer != null && event != null)
			{
				icon1 = new ImageView(gco);
				mTimerView1 = new TimerView(gco, timer);
				text1 = new TextView(gco);
				// Top padding of zero is used for the count text beside a rally timer; other texts
				// keep a padding of one.
				text1_top_padding = 0;
				text1.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				text1.setText("(" + event.getNumber() + ")");
				if (event.getType() == CityOverviewAdapter.RallyType.ATTACK)
				{
					icon1.setBackgroundDrawable(
						ImageManager.getImageDrawable(
							gco,
							"attack_outgoing_icon"));
				}
				else if (event.getType() == CityOverviewAdapter.RallyType.SUPPORT)
				{
					icon1.setBackgroundDrawable(
						ImageManager.getImageDrawable(
							gco,
							"support_outgoing_icon"));
				}
				else if (event.getType() == CityOverviewAdapter.RallyType.RETURNING_ATTACK)
				{
					icon1.setBackgroundDrawable(
						ImageManager.getImageDrawable(
							gco,
							"attack_return_icon"));
				}

				// Rally strips switch to the extra indicator image, so their size at the end comes
				// from that image's rect.
				ll1_size = ImageManager.getImageRect(
					gco, "gc_indicator_extra_img");
				ll1.setBackgroundDrawable(
					ImageManager.getImageDrawable(
						gco, "gc_indicator_extra_img"));

				ll1.setVisibility(View.VISIBLE);
			}

			timer = mAdapter.getRallyPointIncomingTimer();
			event = mAdapter.getIncomingRallyEvent();
			if(timer != null && event != null)
			{
				mTimerView2 = new TimerView(gco, timer);
				text2 = new TextView(gco);
				text2.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

				text2_top_padding = 0;
				text2.setText("(" + event.getNumber() + ")");
				icon2 = new ImageView(gco);

				if (event.getType() == CityOverviewAdapter.RallyType.ATTACK)
				{
					icon2.setBackgroundDrawable(
						ImageManager.getImageDrawable(
							gco,
							"attack_incoming_icon"));
				}
				else if (event.getType() == CityOverviewAdapter.RallyType.SUPPORT)
				{
					 icon2.setBackgroundDrawable(
						ImageManager.getImageDrawable(
							gco,
							"support_incoming_icon"));
				}
				else if (event.getType() == CityOverviewAdapter.RallyType.RETURNING_ATTACK)
				{
					icon2.setBackgroundDrawable(
						ImageManager.getImageDrawable(
							gco,
							"attack_return_icon"));
				}
				ll2_size = ImageManager.getImageRect(gco, "gc_indicator_extra_img");
				ll2.setBackgroundDrawable(ImageManager.getImageDrawable(gco, "gc_indicator_extra_img"));
				ll2.setVisibility(View.VISIBLE);
			}
		}
		else if(name.contains("Barracks"))
		{
			Long timer = mAdapter.getBarracksTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable(ImageManager.getImageDrawable(gco, "recruit_icon"));
    			ll1.setVisibility(View.VISIBLE);
    		}
		}
		else if(name.contains("Stable"))
		{
			Long timer = mAdapter.getStableTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, "recruit_icon"));
    			ll1.setVisibility(View.VISIBLE);
    		}
		}
		else if(name.contains("Loyalty") || name.contains("Influence"))
		{
			// Beginner protection shows its countdown instead of the loyalty or influence ratio,
			// and the strip is shown in both cases.
			if ((Boolean)getCityModel().getProperty("mBeginnersProtection"))
			{
				icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable(ImageManager.getImageDrawable(gco, "bprotection_icon"));

				mTimerView1 = new TimerView(gco, mAdapter.getBeginnersProtectionTimer());
			}
			else
			{
				icon1 = new ImageView(gco);
				text1 = new TextView(gco);
				initLoyalty(icon1, text1, gco);
			}
			ll1.setVisibility(View.VISIBLE);
		}
		else if(name.contains("Workshop"))
		{
			Long timer = mAdapter.getWorkshopTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, "recruit_icon"));
    			ll1.setVisibility(View.VISIBLE);
    		}
		}
		else if(name.contains("Lumbermill"))
		{
			text1 = new TextView(gco);
			// The rate is truncated, e.g. 12.9 becomes "12/hr".
			text1.setText(Integer.toString((int)mAdapter.getWoodRate()) + "/hr");
			icon1 = new ImageView(gco);

			String drawable_name = "wood_prod_icon";

			if (getCityModel().isSubscriptionActive(ESubscriptions.kWood))
			{
				drawable_name = "wood_prod_boost_icon";
			}

			icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, drawable_name));

			ll1.setVisibility(View.VISIBLE);
		}
		else if(name.contains("Quarry"))
		{
			text1 = new TextView(gco);
			text1.setText(Integer.toString((int)mAdapter.getClayRate()) + "/hr");
			icon1 = new ImageView(gco);
			String drawable_name;
			// The active subscription swaps in the boosted icon; Lumbermill and Ironmine apply the
			// same rule for their resources.
			if (getCityModel().isSubscriptionActive(ESubscriptions.kClay) == false)
				drawable_name = "clay_prod_icon";
			else
				drawable_name = "clay_prod_boost_icon";

			icon1.setBackgroundDrawable(ImageManager.getImageDrawable(gco, drawable_name));
			ll1.setVisibility(View.VISIBLE);
		}
		else if(name.contains("Ironmine"))
		{
			text1 = new TextView(gco);
			text1.setText(Integer.toString((int)mAdapter.getIronRate()) + "/hr");
			icon1 = new ImageView(gco);

			String ironProdIconName = "ore_prod_icon";

			if (getCityModel().isSubscriptionActive(ESubscriptions.kOre))
			{
				ironProdIconName = "ore_prod_boost_icon";
			}

			icon1.setBackgroundDrawable(
				ImageManager.getImageDrawable(gco, ironProdIconName));
			ll1.setVisibility(View.VISIBLE);
		}
		else if(name.contains("Warehouse"))
		{
			Long timer = mAdapter.getWarehouseTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, "warehouse_icon"));
    			ll1_size = ImageManager.getImageRect(gco, "gc_indicator_long_img");
    			ll1.setBackgroundDrawable(ImageManager.getImageDrawable(gco, "gc_indicator_long_img"));
    			ll1.setVisibility(View.VISIBLE);
    		}
		}
		else if(name.contains("Farm"))
		{

		}
		else if(name.contains("Forge"))
		{
			Long timer = mAdapter.getForgeTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, "research_icon"));
    			ll1.setVisibility(View.VISIBLE);
    		}
		}
		else if(name.contains("Academy"))
		{
    		Long timer = mAdapter.getAcademyTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable( ImageManager.getImageDrawable(gco, "recruit_icon"));
    			ll1.setVisibility(View.VISIBLE);
    		}
		}
		else if(name.contains("Market"))
		{
			Long timer = mAdapter.getMarketOutgoingTimer();
    		if(timer != null)
    		{
    			mTimerView1 = new TimerView(gco, timer);
    			icon1 = new ImageView(gco);
    			icon1.setBackgroundDrawable(ImageManager.getImageDrawable(gco, "merchant_send_icon"));
    			ll1.setVisibility(View.VISIBLE);
    		}

    		timer = mAdapter.getMarketIncomingTimer();
    		if(timer != null)
    		{
    			icon2 = new ImageView(gco);
    			mTimerView2 = new TimerView(gco, timer);
    			icon2.setBackgroundDrawable(ImageManager.getImageDrawable(gco, "merchant_receive_icon"));
    			ll2.setVisibility(View.VISIBLE);
    		}
		}

		if(icon1 != null)
		{
			// Fixed scaled width, full strip height and zero weight, so the icon keeps its width
			// while the text and timer share the rest.
			LinearLayout.LayoutParams lp_icon1 =
				new LinearLayout.LayoutParams(
					(int) (30*ratio), -1, 0);
			icon1.setLayoutParams(lp_icon1);
			icon1.setScaleType(ScaleType.CENTER);
			ll1.addView(icon1);
		}

		if(text1 != null)
		{
			LinearLayout.LayoutParams lp_text1 =
				new LinearLayout.LayoutParams(-2, -1, 1.0f);

    		// With a timer after it the text keeps its natural width and the timer takes the free
    		// space; without one the text fills the strip.
    		if(mTimerView1 != null)
    			lp_text1.weight = 0.0f;
    		else
    			lp_text1.weight = 1.0f;

			text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Padding uses the full compatibility ratio, not ratio, rounded up, e.g. a ratio of
			// 1.5 turns a top padding of 1 into 2.
			text1.setPadding(
				(int)(1 * CompatibilityTester.compatibilityRatio),
				(int) FloatMath.ceil(text1_top_padding * CompatibilityTester.compatibilityRatio),
				(int) FloatMath.ceil(3 * CompatibilityTester.compatibilityRatio),
				0);

			text1.setTextColor(Color.WHITE);
			text1.setTypeface(ValorTypeface.getTrebuchet());

			text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ratio);
			text1.setLayoutParams(lp_text1);

			ll1.addView(text1);
		}

		if(mTimerView1 != null)
		{
			LinearLayout.LayoutParams lp_timer1 =
				new LinearLayout.LayoutParams(-2, -1, 1.0f);
    		mTimerView1.getView().setLayoutParams(lp_timer1);
			ll1.addView(mTimerView1.getView());
    	}

		if(icon2 != null)
		{
			LinearLayout.LayoutParams lp_icon2 =
				new LinearLayout.LayoutParams(
					(int) (22.5f*ratio), -1, 0);
			icon2.setLayoutParams(lp_icon2);
			icon2.setScaleType(ScaleType.CENTER_INSIDE);
			ll2.addView(icon2);
		}

		if(text2 != null)
		{
			// The weight given here is overwritten just below by the same timer rule as the first
			// strip.
			LinearLayout.LayoutParams lp_text2 = new LinearLayout.LayoutParams(-2, -1, 0.0f);
    		if(mTimerView2 != null)
    			lp_text2.weight = 0.0f;
    		else
    			lp_text2.weight = 1.0f;

			text2.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			text2.setTypeface(ValorTypeface.getTrebuchet());
			text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * ratio);
			text2.setPadding(
				(int)(1 * CompatibilityTester.compatibilityRatio),
				(int) FloatMath.ceil(text2_top_padding * CompatibilityTester.compatibilityRatio),
				(int) FloatMath.ceil(3 * CompatibilityTester.compatibilityRatio),
				0);

			text2.setTextColor(Color.WHITE);
			text2.setLayoutParams(lp_text2);

			ll2.addView(text2);
		}

		if(mTimerView2 != null)
		{
			LinearLayout.LayoutParams lp_timer2 =
				new LinearLayout.LayoutParams(-2, -1, 1.0f);
			mTimerView2.getView().setLayoutParams(lp_timer2);
			ll2.addView(mTimerView2.getView());
		}

		// Strips are half the size of their background image, e.g. a 200 by 40 image gives a 100
		// by 20 strip.
		lpll1.width = ll1_size.width() / 2;
		lpll1.height = ll1_size.height() / 2;

		lpll2.width = ll2_size.width() / 2;
		lpll2.height = ll2_size.height() / 2;

		// A building at its first level under construction shows only its name, without indicator
		// strips.
		if (!this.mBuildingFirstLevel)
		{
			buildingDescription.addView(ll1);
			buildingDescription.addView(ll2);
		}

		// The context must implement View.OnClickListener, or this cast fails; the tag lets the
		// listener tell which building was tapped.
		mHitBox.setOnClickListener( (android.view.View.OnClickListener) getContext());
        mHitBox.setTag(mInfo);
        // A spotlight entry for this building key, if present, gives the hit box a fixed id.
        if(SpotlightConstants.mMap.get("GCOBuildingView." + mInfo.mKey) != null)
    		mHitBox.setId(SpotlightConstants.mMap.get("GCOBuildingView." + mInfo.mKey));
        this.setFocusableInTouchMode(true);
        // restore the previous upscale setting
		ImageManager.doNotUpscale = bUseResetPadding;
	}

	/**
	 * FrameLayout params carrying x and y offsets from this view's origin, used by onMeasure and
	 * onLayout instead of gravity.
	 */
	static class LayoutParams extends FrameLayout.LayoutParams
    {
        int x = 0;
        int y = 0;
        public LayoutParams(int w, int h)
        {
            super(w,h);
        }
        public LayoutParams(int x, int y, int w, int h)
        {
            super(w,h);
            this.x = x;
            this.y = y;
        }
        /**
         * Params built from attributes keep x and y at zero.
         */
        public LayoutParams(Context c, AttributeSet a)
        {
            super(c, a);
        }
    }

	/**
	 * Sets the text to the current value over 100 and picks the normal or decrease icon, using
	 * base influence for the savage level and loyalty otherwise.
	 */
	protected void initLoyalty (ImageView icon1, TextView text1, Context c)
	{
		String hudFile = "influence_icon";
		Integer loyalty = 0;

		CityModel cm = getCityModel();

		switch (cm.getCivilizationLevel())
		{
			case kSavage:
				InfluenceModel im = (InfluenceModel) cm.getProperty("mInfluence");

				// With no influence model the value stays 0, which shows "0/100" with the decrease
				// icon.
				if (im != null)
				{
					loyalty = (Integer) im.getProperty("mBaseInfluence");
				}

				// Any value under 100 picks the decrease icon, e.g. 85 shows "85/100" with it.
				if (loyalty < 100)
				{
					hudFile = "influence_decrease_icon";
				}
				else
				{
					hudFile = "influence_icon";
				}
				break;
			default:
				loyalty = (Integer) cm.getProperty("mLoyalty");

				if (loyalty < 100)
				{
					hudFile = "loyalty_decrease_icon";
				}
				else
				{
					hudFile = "loyalty_icon";
				}
		}

		text1.setText(loyalty + "/" + 100);
		icon1.setBackgroundDrawable(
			ImageManager.getImageDrawable(c, hudFile));
	}

}
