/*
 * Builds the game's two-row top bar and keeps it in step with game state. The constructor lays out
 * a horizontal row above a five-column resource row, then calls update once to fill texts and
 * icons from the delegate's models and data list. The horizontal row holds a city switcher or
 * single city button, then notification, rankings, mail, gold, a refresh icon and a spinner. Each
 * click listener set here is this view; onClick moves between cities for the arrow buttons and
 * forwards each click to PMActivity.onTopMenuClick. It may also tint a pressed drawable, which is
 * kept in drawableUndoFilter and cleared when the window becomes visible again. animateRefresh and
 * activateRefresh swap the refresh icon and the spinner.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class TopMenu extends LinearLayout implements View.OnClickListener {  

	TextView cityName;
	TextView location;
	ImageButton rankings;
	ImageButton notification;
	ImageButton mail;	
	ImageWithText gold;
	ImageView refreshImage;
	FrameLayout progress;
	ResourceLayout resourceLayout;	
	private static final int kGoldAnimationCount = 10;
	private static final int kGoldAnimationDuration = 20000;
    /**
     * Static, so every TopMenu created in the process shares one gold animation state; a rebuilt
     * bar reuses the existing object.
     */
    private static IlluminatedImageLayout.AnimationState goldAnimationState = null;
    LinearLayout cityButton;
    private ImageView buttonBG;
    
    /**
     * Creates the shared state lazily on the first call with 10, 20000 and 0 as arguments; later
     * calls return the same object.
     */
    private IlluminatedImageLayout.AnimationState getGoldAnimationState () {
    	if (null == goldAnimationState) {
    		goldAnimationState = new IlluminatedImageLayout.AnimationState(kGoldAnimationCount, kGoldAnimationDuration, 0);
    	}
    	return goldAnimationState;
    }
	
    /**
     * Owning activity; the constructor and update read the delegate's models through it, and
     * onClick forwards clicks to it.
     */
    PMActivity mContext;
    
	/**
	 * The context must already have a delegate with user, city and notification models, because
	 * the gold text and the closing update call read them during construction.
	 */
	public TopMenu (final PMActivity context) {
		super(context);		
		setBackgroundDrawable(ImageManager.getImageDrawable(context, "top_bar_menu_bg"));
		// Spacing is scaled by the device ratio; with a ratio of 1.5, pad is 6 and the top padding
		// is 6 + (int)4.5 = 10 pixels.
		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		setPadding(0, pad + (int)(3 * CompatibilityTester.compatibilityRatio), 0, 0);
		mContext = context;
	    
	    
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(LinearLayout.VERTICAL);
		
		// Horizontal first row; weight 0 keeps it at its content height, while the resource row
		// below has weight 1 and takes the remaining height.
		LinearLayout topMenu = new LinearLayout(context);
		LinearLayout.LayoutParams topMenuLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
		topMenu.setLayoutParams(topMenuLayout);	
	
		Typeface typeface = ValorTypeface.getTrebuchet();
	
		// Add city button
		
		int textColor = Color.WHITE;
		
		// With more than one village the city button gets left/right buttons to switch between cities
		ArrayList<Object> villages = (ArrayList<Object>)ValorApplication.getApplication().getDatalist().get("villages");
		// A missing villages entry or a single village takes the else branch. Both branches assign
		// cityButton, cityName, location and buttonBG, which the code after them, update and
		// onClick rely on.
		if (villages != null && villages.size() > 1) {
			Drawable mCityButtonDrawable = ImageManager.getButtonDrawable(context, "top_bar_middle_btn");
			if (mCityButtonDrawable != null) {
				mCityButtonDrawable.setAlpha(255);
				// While the tutorial is unfinished, the drawable's intrinsic size is handed to
				// Tutorial; with a null drawable those values are left as they were.
				if(!Tutorial.isComplete()) {
		            Tutorial.cityHallButtonX = mCityButtonDrawable.getIntrinsicWidth();
		            Tutorial.topMenuBarY = mCityButtonDrawable.getIntrinsicHeight();
				}
			}
			// FrameLayout for button + text
			FrameLayout buttonFrame = new FrameLayout(context);
			// Width 0 with weight 1 lets this frame take whatever width the fixed-size buttons
			// beside it leave.
			LinearLayout.LayoutParams buttonFrameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonFrame.setLayoutParams(buttonFrameParams);		
			
			// Background button
			buttonBG = new ImageView(context);
			buttonBG.setBackgroundDrawable(mCityButtonDrawable);
			// The background is stretched to the frame's width, so it spans the space between the
			// two arrow buttons.
			FrameLayout.LayoutParams buttonBGParams = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.FILL_PARENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			buttonBG.setLayoutParams(buttonBGParams);
			buttonBG.setScaleType(ScaleType.CENTER);
					
			buttonFrame.addView(buttonBG);
			
			// Middle section
			cityButton = new LinearLayout(context);
			// The click target is the text column, not the background image; onClick matches it by
			// reference to tint buttonBG.
			cityButton.setOnClickListener(this);
			cityButton.setTag("city_overview_page");		
			FrameLayout.LayoutParams imageLayouts = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			imageLayouts.leftMargin = (int)(2 * CompatibilityTester.compatibilityRatio);
			imageLayouts.rightMargin = (int)(2 * CompatibilityTester.compatibilityRatio);
			imageLayouts.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			cityButton.setLayoutParams(imageLayouts);
			cityButton.setOrientation(LinearLayout.VERTICAL);
			
			// City name text
			cityName = new TextView(context);
			LinearLayout.LayoutParams cityNameParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			cityName.setLayoutParams(cityNameParams);
			cityName.setTextColor(Color.WHITE);
			cityName.setTypeface(typeface);
			cityName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			cityName.setSingleLine();
			// Keeps the name on one line and shortens an overlong name with an ellipsis in the
			// middle.
			cityName.setEllipsize(TruncateAt.MIDDLE);
			
			
			cityButton.addView(cityName);
			
			// City coords text
			location = new TextView(context);
			LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			location.setLayoutParams(locationParams);		
			location.setTextColor(Color.WHITE);
			location.setTypeface(typeface);	
			location.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			
			cityButton.addView(location);
			
			// Left city button
			ImageButton leftButton = new ImageButton(context);		
			leftButton.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "top_bar_left_btn"));		
			leftButton.setOnClickListener(this);
			// This tag string is what onClick compares to pick the direction passed to tabCity.
			leftButton.setTag("top_bar_left_btn");
			LinearLayout.LayoutParams gameForumParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
			gameForumParams1.leftMargin = 0;
			gameForumParams1.rightMargin = 0;
			gameForumParams1.gravity = Gravity.CENTER;	
			leftButton.setLayoutParams(gameForumParams1);
			
			// Right city button
			ImageButton rightButton = new ImageButton(context);		
			rightButton.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "top_bar_right_btn"));		
			rightButton.setOnClickListener(this);
			rightButton.setTag("top_bar_right_btn");
			LinearLayout.LayoutParams gameForumParams11 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
			gameForumParams11.leftMargin = 0;
			// Only the right arrow gets a right margin, which separates the switcher from the
			// notification button.
			gameForumParams11.rightMargin = pad;
			gameForumParams11.gravity = Gravity.CENTER;	
			rightButton.setLayoutParams(gameForumParams11);			
						
			LinearLayout combinedFrame = new LinearLayout(context);
			// In this branch combinedFrame is the flexible-width child; its children appear left
			// to right in the order added: left arrow, frame, right arrow.
			LinearLayout.LayoutParams combinedFrameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			combinedFrame.setLayoutParams(combinedFrameParams);
			combinedFrame.addView(leftButton);
			buttonFrame.addView(cityButton);
			combinedFrame.addView(buttonFrame);
			combinedFrame.addView(rightButton);
			
			topMenu.addView(combinedFrame);
		} else 
		{
			// Single-city layout: no arrow buttons, and the background keeps its own size
			// (WRAP_CONTENT) instead of stretching.
			Drawable mCityButtonDrawable = ImageManager.getButtonDrawable(context, "city_btn");
			if (mCityButtonDrawable != null) {
				mCityButtonDrawable.setAlpha(255);
				if(!Tutorial.isComplete()) {
		            Tutorial.cityHallButtonX = mCityButtonDrawable.getIntrinsicWidth();
		            Tutorial.topMenuBarY = mCityButtonDrawable.getIntrinsicHeight();
				}
			}
			// FrameLayout for button + text
			FrameLayout buttonFrame = new FrameLayout(context);
			LinearLayout.LayoutParams buttonFrameParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			buttonFrame.setLayoutParams(buttonFrameParams);		
			
			// Background button
			buttonBG = new ImageView(context);
			buttonBG.setBackgroundDrawable(mCityButtonDrawable);
			FrameLayout.LayoutParams buttonBGParams = new FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT , android.widget.FrameLayout.LayoutParams.WRAP_CONTENT , Gravity.CENTER);
			buttonBG.setLayoutParams(buttonBGParams);
			buttonBG.setScaleType(ScaleType.CENTER);
					
			buttonFrame.addView(buttonBG);
			
			// Middle section
			cityButton = new LinearLayout(context);
			cityButton.setOnClickListener(this);
			cityButton.setTag("city_overview_page");		
			FrameLayout.LayoutParams imageLayouts = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// The texts start 40 scaled pixels in from the frame's left edge; with a ratio of 1.5
			// that is 60 pixels.
			imageLayouts.leftMargin = (int)(40 * CompatibilityTester.compatibilityRatio);
			imageLayouts.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			cityButton.setLayoutParams(imageLayouts);
			cityButton.setOrientation(LinearLayout.VERTICAL);
			
			// City name text
			cityName = new TextView(context);
			LinearLayout.LayoutParams cityNameParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			cityName.setLayoutParams(cityNameParams);
			cityName.setTextColor(Color.WHITE);
			cityName.setTypeface(typeface);
			cityName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			cityName.setSingleLine();
			cityName.setEllipsize(TruncateAt.MIDDLE);
			
			cityButton.addView(cityName);
			
			// City coords text
			location = new TextView(context);
			LinearLayout.LayoutParams locationParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			location.setLayoutParams(locationParams);		
			location.setTextColor(Color.WHITE);
			location.setTypeface(typeface);	
			location.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			
			cityButton.addView(location);
			
			buttonFrame.addView(cityButton);
			
			topMenu.addView(buttonFrame);
		}
		
		// Gives the city button the id stored in SpotlightConstants.mMap under this key.
		cityButton.setId(SpotlightConstants.mMap.get("TopMenu.cityButton"));

		// Add notification button
		notification = new ImageButton(context);	
		// Starts with the no-notification image; update replaces it according to the unseen count.
		notification.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "top_bar_no_notification"));		
		notification.setOnClickListener(this);
		notification.setTag("notification_page");		
		
		LinearLayout.LayoutParams notificationParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.0f);
		notificationParams.leftMargin = 0;
		notificationParams.rightMargin = pad;
		notificationParams.gravity = Gravity.CENTER;	
		notification.setLayoutParams(notificationParams);		
		topMenu.addView(notification);	
		
		// Add rankings button
		rankings = new ImageButton(context);		
		rankings.setBackgroundDrawable(ImageManager.getButtonDrawable(context, "top_bar_rank_img"));		
		rankings.setOnClickListener(this);
		rankings.setTag("rankings_page");
		LinearLayout.LayoutParams rankingsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		rankingsParams.leftMargin = 0;
		rankingsParams.rightMargin = pad;
		rankingsParams.gravity = Gravity.CENTER;	
		rankings.setLayoutParams(rankingsParams);		
		topMenu.addView(rankings);
		
		// Add mail button
		mail = new ImageButton(context);	
		mail.setOnClickListener(this);
		mail.setTag("mail_page");
		mail.setId(SpotlightConstants.mMap.get("TopMenu.mailButton"));
		LinearLayout.LayoutParams mailParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		mailParams.gravity = Gravity.CENTER;
		mailParams.leftMargin = 0;
		mailParams.rightMargin = 0;
		mail.setLayoutParams(mailParams);	
		topMenu.addView(mail);
		
		// Add gold icon
		final AnimationDrawable goldBling = new AnimationDrawable();
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_0"), 142);
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_1"), 142);
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_2"), 142);
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_3"), 142);
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_4"), 142);
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_5"), 142);
		goldBling.addFrame(ImageManager.getImageDrawable(context, "sparkle_anim_6"), 3000);
		goldBling.setOneShot (false);
		goldBling.setVisible (true, true);
		
		// This anonymous subclass runs the sparkle only while the window is visible and stops it
		// otherwise, so the loop does not run while the bar is not shown.
		gold = new ImageWithText(context, "top_bar_gold_img", "top_bar_gold_glow") {
			@Override protected void onWindowVisibilityChanged(int visibility) {
				if (visibility == VISIBLE) {
					goldBling.start();
				} else {
					goldBling.stop();
				}
			}
		};
		gold.setForeground(goldBling);
		gold.setForegroundGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		gold.setTypeface(typeface);
		gold.setOnClickListener(this);
		gold.setTag("gold_page");
		// Initial gold count; update refreshes it from the same source.
		gold.setText(Integer.toString(context.delegate.getUser_2().getGoldOwned()));
		gold.setFontSize(9.33f);
		
		LinearLayout.LayoutParams goldParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		goldParams.weight = 0.0f;
		goldParams.leftMargin = 0;
		goldParams.rightMargin = pad;
		goldParams.gravity = Gravity.CENTER;	
		((FrameLayout.LayoutParams)gold.textView.getLayoutParams()).bottomMargin = pad * 2;
		((FrameLayout.LayoutParams)gold.iconImage.lightImage.getLayoutParams()).topMargin = -2 * pad;
		
		// Together with the margins set just above (the text lifted 2 * pad from the bottom, the
		// glow moved 2 * pad up), this places the count at the bottom center of the icon.
		gold.setTextGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, pad / 2);
		// Sale state is read once here for both the animation and the glow's visibility; update
		// later changes only the animation flag, so the visibility stays as decided at
		// construction.
		boolean isSaleActive = isSaleActive ();
		gold.setAnimationState(getGoldAnimationState());
		gold.setAnimateBackgroundImage(isSaleActive);
		gold.setBackgroundImageVisibility(isSaleActive ? View.VISIBLE : View.INVISIBLE);
		
		// Routes the animation's redraws and frame scheduling to the gold view.
		goldBling.setCallback(gold);
		
		topMenu.addView(gold);
		
		refreshImage = new ImageView(context);		
		refreshImage.setOnClickListener(this);
		refreshImage.setTag("refresh_screen");	
		
		// refresherRect is also used below to size the spinner, so this image name must resolve to
		// a rect.
		Rect refresherRect = ImageManager.getImageRect(context, "icon_refresh");
		// The cast requires the image manager to return a BitmapDrawable for this name.
		BitmapDrawable refresher = (BitmapDrawable) ImageManager.getImageDrawable(context, "icon_refresh");	
		refreshImage.setBackgroundDrawable(refresher);
		
		LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
		refreshParams.gravity = Gravity.CENTER;	
		refreshParams.rightMargin = pad / 2;
		refreshImage.setLayoutParams(refreshParams);		
		topMenu.addView(refreshImage);
		
		
		LayoutInflater inflater = mContext.getLayoutInflater();
        // The spinner is inflated without a parent and given square params sized to the refresh
        // icon's width, so it takes the icon's place when the two are swapped. It starts
        // INVISIBLE, reserving that space beside the icon until animateRefresh or activateRefresh
        // sets it to GONE.
        progress = (FrameLayout) inflater.inflate(R.layout.small_progress_bar, null);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(refresherRect.width(), refresherRect.width());
        progressParams.gravity = Gravity.CENTER;	
        progressParams.rightMargin = pad / 2;
        progress.setLayoutParams(progressParams);
        progress.setVisibility(View.INVISIBLE);
        topMenu.addView(progress);
        
		addView(topMenu);		
		
		// Resource bar: wood, clay, ore, warehouse, population
		float[] sizes = new float[]{ 2.02f, 2.02f, 2.02f,
									2.0f, 1.7f };
		
		
		resourceLayout = new ResourceLayout(context, sizes, 0);
		resourceLayout.setTextsSize(8.0f);
		resourceLayout.setTypefaces(typeface);
		resourceLayout.setImages(new String[] { "wood_icon", "clay_icon", "ore_icon", "top_bar_warehouse_img", "top_bar_man_img"});
		resourceLayout.setTextsColor(textColor);
		LinearLayout.LayoutParams resourceLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
		resourceLayoutParams.setMargins(pad, pad, pad, pad);
		resourceLayout.setLayoutParams(resourceLayoutParams);
		resourceLayout.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Indexes 0 to 2 are the three goods columns; a lightning icon is added to each one whose
		// subscription the city model reports active.
		for(int i=0; i<3; ++i) {
			if(context.delegate.getCityModel().isSubscriptionActive(i)) {
				resourceLayout.addImageAtIndex(i, "lightning_bolt_icon");
			}
		}
		
		if (drawableUndoFilter != null) {
			drawableUndoFilter.setColorFilter(null);
			drawableUndoFilter = null;
		}
		
		// update runs after every field it touches exists, so the bar shows current values from
		// its first frame.
		update (mContext.delegate.getDatalist());
		addView(resourceLayout);

	}

	/**
	 * Both arrow tags are compared by reference; this matches because the constructor set the same
	 * string literals, which Java interns. After an arrow moves the world by one city, the click
	 * still goes on to onTopMenuClick.
	 */
	public void onClick(View v) {	
		final ColorFilter colorFilter = PMActivity.getStandardButtonPressColorFilter();
		
		if(v.getTag() == "top_bar_right_btn") {			
			 ValorApplication.getApplication().getWorld().tabCity(1);
		} else if(v.getTag() == "top_bar_left_btn") {	
			ValorApplication.getApplication().getWorld().tabCity(-1);
		}
		
		// Tints the city background as press feedback and remembers it, so
		// onWindowVisibilityChanged can clear the tint later.
		if (v == cityButton) {
			buttonBG.getBackground().setColorFilter(colorFilter);
			buttonBG.invalidate();
			drawableUndoFilter = buttonBG.getBackground();
		}
		
		// The gold icon is tinted only when the activity reports that it took the click.
		if (mContext.onTopMenuClick (v)) {
			if (v == gold) {
				gold.iconImage.getBackground().setColorFilter(colorFilter);
				gold.iconImage.invalidate();
				drawableUndoFilter = gold.iconImage.getBackground();
			}
		}
	}

	/**
	 * Returns true only when sale_start and sale_end are both present and the current time lies
	 * strictly between the parsed dates; a missing data list or key gives false.
	 */
	private boolean isSaleActive() {
		boolean isActive = false;
		HashMap<String, Object> datalist = mContext.delegate.getDatalist();
		if (null != datalist) {
    		String saleStart = (String) datalist.get("sale_start");
    		String saleEnd = (String) datalist.get("sale_end");
    		if (null != saleStart && null != saleEnd) {
    			Date startDate = PMTime.dateFromServer (saleStart);
    			Date endDate = PMTime.dateFromServer (saleEnd);
    			Date currentTime = new Date ();
    		
    			if (currentTime.before(endDate) && currentTime.after(startDate)) {
    				isActive = true;
    			} else {
    				isActive = false;
    			}
    		}
		}
		return isActive;
	}
	
	/**
	 * Reads the notification, city and user models through the delegate; only the mail flags come
	 * from data. The casts require mNumUnseenNotifications, mWarehouseCapacity, mCurrPop and
	 * mPopCap to be Integers.
	 */
	public void update (HashMap<String, Object> data) {
		Object subObj;
		
		boolean newNotification = false;
		if ((((Integer)mContext.delegate.getNotificationsModel().getProperty("mNumUnseenNotifications")).intValue()) > 0) newNotification = true;
		
		cityName.setText((String)mContext.delegate.getCityModel().getProperty("mCityName"));
		// With coords "12,34" and continent "5", this shows "(12,34) R5".
		location.setText(String.format("(%s) R%s",(String)mContext.delegate.getCityModel().getProperty("mCoords"), (String)mContext.delegate.getCityModel().getProperty("mContinent")));
	
		// Mail
		subObj = data.get("new_mail");
		boolean mMail = false;
		if(subObj != null) {
			if (Integer.parseInt(subObj.toString()) > 0) mMail = true;
		}
		
		if(mMail == false) {
			subObj = data.get("new_report");
			if(subObj != null) {
				if (Integer.parseInt(subObj.toString()) > 0) mMail = true;
			}
		}
			
		if (mMail) {
			mail.setBackgroundDrawable (ImageManager.getButtonDrawable(getContext(), "top_bar_new_mail_img"));
		} else {
			mail.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "top_bar_old_mail_img"));
		}
		
		if (newNotification) {
			notification.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "top_bar_new_notification"));
		} else {
			notification.setBackgroundDrawable(ImageManager.getButtonDrawable(getContext(), "top_bar_no_notification"));
		}
		
		CityModel cityData = mContext.delegate.getCityModel();
		int resources[] = (int[]) cityData.getProperty("mResources");
		int warehouseCap = (Integer) cityData.getProperty("mWarehouseCapacity");
		boolean capHit = false;
		// Each good at or over capacity is clamped to the cap in this array and drawn red.
		// Example: wood 12500 with a cap of 10000 shows 10000 in red, and the warehouse column,
		// index 3, also turns red because capHit is set.
		for(int i = 0; i < resources.length; ++i) {
			if(resources[i] >= warehouseCap) {
				resources[i] = warehouseCap;
				resourceLayout.setTextColor(i, Color.RED);
				capHit = true;
			} else {
				resourceLayout.setTextColor(i, Color.WHITE);
			}
		}
		resourceLayout.setTextColor(3, capHit ? Color.RED : Color.WHITE);
		int currentPop = (Integer) cityData.getProperty("mCurrPop");
		int popCap = (Integer) cityData.getProperty("mPopCap");
		// Population turns red at or above its cap, for example 250 of 250.
		resourceLayout.setTextColor(4, (currentPop >= popCap) ? Color.RED : Color.WHITE);
		
		// The order matches the images: three goods, the warehouse cap, then population as current
		// / cap; resources must hold at least three entries.
		String[] values = {TextFormatting.addCommaForThousands (Integer.toString(resources[0])),
				   TextFormatting.addCommaForThousands (Integer.toString(resources[1])),
				   TextFormatting.addCommaForThousands (Integer.toString(resources[2])),
				   TextFormatting.addCommaForThousands (Integer.toString(warehouseCap)),
				   TextFormatting.addCommaForThousands (Integer.toString(currentPop)) + " / "
				   + TextFormatting.addCommaForThousands (Integer.toString(popCap))};
			
		resourceLayout.setStrings(values);	
				
		gold.setText(Integer.toString(mContext.delegate.getUser_2().getGoldOwned()));
		// Only the glow animation follows the sale here; the glow's visibility was set once in the
		// constructor.
		gold.setAnimateBackgroundImage(isSaleActive());
	}
	
	/**
	 * Passing true swaps the icon for the spinner in the same place; passing false swaps them
	 * back. GONE removes the hidden view from layout.
	 */
	public void animateRefresh(boolean running) {
		if (running) {
			refreshImage.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
		} else {
			refreshImage.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Both cases show the icon and hide the spinner; an inactive icon keeps the press tint until a
	 * later call with true clears its color filter.
	 */
	public void activateRefresh(boolean active) {
		if (active) {
			refreshImage.getBackground().setColorFilter(null);
			refreshImage.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		} else {
			refreshImage.getBackground().setColorFilter(PMActivity.getStandardButtonPressColorFilter());
			refreshImage.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When the window becomes visible again, this clears the press tint left by onClick, so a
	 * button tinted before another screen opened looks normal once the bar is shown again.
	 */
	@Override protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE && drawableUndoFilter != null) {
			drawableUndoFilter.setColorFilter(null);
			drawableUndoFilter = null;
		}
	}
	
	/**
	 * The drawable most recently tinted by onClick; a later click overwrites it, so only the last
	 * tinted drawable gets cleared.
	 */
	private Drawable drawableUndoFilter;
}
