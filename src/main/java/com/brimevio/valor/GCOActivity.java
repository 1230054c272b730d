/*
 * Shows a city overview screen in one of two modes chosen on each resume by
 * ValorApplication.showGCO(): a graphical, scrollable city map with building views laid over four
 * background image quads, or a list of buttons, production rates and troop-movement queues.
 * onCreate hands any "extra" data to the delegate and builds a CityOverviewAdapter that the
 * superclass also uses. onResume refreshes the adapter and starts a per-second clock ticker, which
 * onPause removes. doLayout rebuilds the whole view tree for the current mode and ends with
 * configureLayout, which loads the background quads by tag. The savage flag from the adapter picks
 * background sizes, image names and building positions, and onClick routes taps to other screens,
 * by BuildingViewInfo tags in graphical mode and by string tags in list mode.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Common;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class GCOActivity extends PMActivity {
	/**
	 * Decides between the savage and normal layouts for backgrounds, building positions and the
	 * building matrix; it reads mAdapter, so it can only be used once onCreate has built the
	 * adapter outside the intro case.
	 */
	public boolean isSavageGCO() {
		return mAdapter.isSavage();
	}
	/**
	 * Building views keyed by building key ("b_hq", "fortune", "loyalty" and so on); filled by
	 * addBuildings and doBuildingMatrixLayout, read for scrolling and bounds, and emptied in
	 * onDestroy. It stays null while the intro is starting.
	 */
	protected HashMap<String, GCOBuildingView> mBuildingViews;
	protected CityOverviewAdapter mAdapter;
	/**
	 * Countdown for the beginners' protection label in list mode; it is kept so that a later
	 * doLayout can remove the old ticker before adding a new one.
	 */
	CountdownRunnable beginnersProtectionTimer;
	/**
	 * Clock labels created by createSettingsInfoBox and rewritten each second by mUpdateTimeTask.
	 */
	private TextView mDateTV;
	private TextView mTimeTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// While the intro is starting, none of the screen state is created, and onDestroy and
		// onResume check the same flag before touching it.
		if (!mStartingIntro) {
			mBuildingViews = new HashMap<String, GCOBuildingView>();
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// The "extra" bundle entry is cast to a HashMap and passed to the delegate before
				// the adapter exists.
				HashMap<String, Object> data = (HashMap<String, Object>) extras.getSerializable("extra");
				delegate.connectionAction(data);
			}

			mAdapter = new CityOverviewAdapter(this);

			// Shares the adapter with PMActivity through its pmAdapter field.
			pmAdapter = mAdapter;	// for superclass

			// A non-zero "update_gco" extra asks for fresh data: a background-priority
			// "village/get" request for the city's mVID with skip_error set, while the adapter is
			// filled meanwhile from the delegate's cached data list.
			if (extras != null && extras.getInt("update_gco") != 0) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("vid", delegate.getCityModel().getProperty("mVID"));
				params.put("skip_error",1);
				Connection conn = new Connection(mAdapter, "base_server", "village/get", params);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
				mAdapter.updateData(delegate.getDatalist(), true);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!mStartingIntro) {
			// Each building view has its view tree stripped and its own cleanUp run before the map
			// is emptied, so no background drawable keeps a callback to a removed view.
			for(String key: mBuildingViews.keySet()) {
				GCOBuildingView view = mBuildingViews.get(key);
				unbindDrawables(view);
				view.cleanUp();
			}
			mCellLayout.destroyDrawingCache();
			mBuildingViews.clear();
		}
	}

	/**
	 * Walks the view tree depth first. It clears each view's background drawable callback and
	 * recurses into every child, and only then removes the children from the group, so the index
	 * loop still sees all children while recursing.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mStartingIntro) {
		}
		// Stops the clock ticker added in onResume; nulling it lets the next onResume register a
		// fresh one.
		if (mUpdateTimeTask != null) {
			mPerSecondTimerTask.removeTicker(mUpdateTimeTask);
			mUpdateTimeTask = null;
		}
	}

	/**
	 * Set false by connectionAction so that the next graphical doLayout skips one rebuild;
	 * doLayout and onResume set it back to true.
	 */
	private boolean mShouldLayout = true;
	/**
	 * The current mode: true for the graphical city map, false for the list layout. It is reread
	 * from ValorApplication.showGCO() on each resume.
	 */
	public boolean isGraphical = true;

	/**
	 * Non-null only while the clock ticker is registered with mPerSecondTimerTask.
	 */
	protected PerSecondTimerTask.Ticker mUpdateTimeTask = null;
	@Override
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			// A new clock ticker is added on every resume. It never finishes on its own;
			// onPause removes it.
			mShouldLayout = true;
			// The mode is reread before the adapter refresh, so the layout and click handling that
			// follow use the current setting.
			isGraphical = ValorApplication.showGCO();
			mAdapter.updateData(delegate.getDatalist(), false);
			if(isGraphical){
				mUpdateTimeTask = new PerSecondTimerTask.Ticker() {

					public void tick(long deltaMS) {
						// Adds PMTime.timeDelta to the device clock so the shown time follows the
						// offset PMTime holds. mDateTV and mTimeTV must already exist;
						// createSettingsInfoBox creates them during a graphical doLayout.
						long now = System.currentTimeMillis();
						now += PMTime.timeDelta;
						mDateTV.setText(PMTime.getDateFromDate(new Date(now)));
						mTimeTV.setText(PMTime.getTimeFromDate(new Date(now), "HH:mm:ss"));
					}

					public void onFinish() {
					}

					public boolean isFinished() {
						return false;
					}
				};
				mPerSecondTimerTask.addTicker(mUpdateTimeTask);
			}
			updateMenus(delegate.getDatalist());

		}
	}

	/**
	 * Scrolls so the building of the given type is centred on the screen; bType must be a key of
	 * mBuildingViews, and null does nothing. Example: x 600, dynamicScale 1, screen width 480 and
	 * view width 100 give a scroll x of 600 - 240 + 50 = 410.
	 */
	protected void scrollToBuilding(String bType) {
		// First try to scroll to the building.
		DisplayMetrics metrics = ValorApplication.getApplication().currentActivity.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (bType != null) {
			GCOBuildingView v = mBuildingViews.get(bType);
			// x adds the hit box's left offset to the view's left, while y uses only the view's
			// top. Both are unscaled city coordinates and are multiplied by dynamicScale below;
			// the half view sizes are added unscaled.
			int x = v.getLeft() + v.mHitBox.getLeft();
			int y = v.getTop();
			int hitWidth = v.getRight() - v.getLeft();
			int hitHeight = v.getBottom() - v.getTop();
			GCOCityView cityView = (GCOCityView)mCellLayout;
			((TwoDScrollView)mScrollView).scrollTo(((int) (x * cityView.dynamicScale)) - width/2 + hitWidth / 2,
					((int) (y * cityView.dynamicScale)) - height/2+ hitHeight / 2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In list mode the back key returns false without reaching PMActivity's key handling.
		// Every other key, and every key in graphical mode, goes to the superclass.
		if(!isGraphical){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Lays out the normal city's other buildings on a slanted grid of 5 columns. The slot counter
	 * starts at 2; x moves 178 left per column from 980, and y moves 170 down per row plus 45 per
	 * column. null entries create no view but still use up a slot. Example: "fortune" in slot 2
	 * gets x = 980 - 2*178 = 624 and y = 445 + 0 + 2*45 = 535; "b_i" in slot 6 gets x = 802 and y
	 * = 445 + 170 + 45 = 660.
	 */
	public void doBuildingMatrixLayout(ViewGroup container) {
		ArrayList<String> keysToLayout = new ArrayList<String>();

		keysToLayout.add("fortune");
		keysToLayout.add("b_st");
		keysToLayout.add("b_b");
		keysToLayout.add(null);	// empty building space
		keysToLayout.add("b_i");
		keysToLayout.add("b_c");
		keysToLayout.add("b_w");
		keysToLayout.add("b_wo");
		keysToLayout.add("b_a");
		keysToLayout.add("b_s");
		keysToLayout.add("b_f");
		keysToLayout.add("b_wh");
		keysToLayout.add(null);
		keysToLayout.add(null);
		keysToLayout.add("b_h");
		keysToLayout.add("b_m");

		int counter = 2;
		for (String key : keysToLayout) {
			if (key != null) {
				float startX = 980.0f;
				float startY = 445.0f;
				float x = startX - (counter % 5) * 178.0f;
				float y = startY + (counter / 5) * 170.0f + (counter % 5) * 45.0f;

				// These views get true as the fifth constructor argument, while the fixed-position
				// views in addBuildings get false.
				GCOBuildingView buildingView = new GCOBuildingView(this, BuildingUtils.getBuildingInfo(isSavageGCO(),key), (int) (x), (int) y, true, isSavageGCO(), mAdapter);
				mBuildingViews.put(key, buildingView);
				container.addView(buildingView);
			}
			counter ++;
		}
	}

	/**
	 * In graphical mode a rebuild is allowed only for a response that came from the internet, has
	 * a non-null "body" entry and has no "process_id" key. Any other call sets mShouldLayout
	 * false, so the next doLayout keeps the current view tree. List mode leaves the flag alone,
	 * and the superclass is called in every case.
	 */
	public void connectionAction(HashMap<String, Object> body, boolean fromInternet) {
		if(isGraphical){
			if (body != null && fromInternet && !body.containsKey("process_id") && body.get("body") != null) {
				mShouldLayout = true;
			} else
				mShouldLayout = false;
		}
		super.connectionAction(body, fromInternet);
	}

	/**
	 * Unscaled size of one background quad: 700x924 for savage cities and 640x724 otherwise.
	 */
	public Rect getBackgroundSize() {
		Rect ans;
		if (isSavageGCO()) {
			ans = new Rect(0, 0, 700, 924);
		}
		else {
			ans = new Rect(0, 0, 640, 724);
		}
		return ans;
	}

	/**
	 * Tags that tie each background ImageView created in doLayout to its image name and its layout
	 * params; configureLayout finds the views by these tags.
	 */
	public static final String GCO_BACKGROUND_TL = "bg_top_left";
	public static final String GCO_BACKGROUND_TR = "bg_top_right";
	public static final String GCO_BACKGROUND_BL = "bg_bot_left";
	public static final String GCO_BACKGROUND_BR = "bg_bot_right";
	public Map<String, String> getBackgroundImageNames() {
		HashMap<String, String> ans = new HashMap<String, String>();

		if (isSavageGCO()) {
			ans.put(GCO_BACKGROUND_TL, "barb_top_left");
			ans.put(GCO_BACKGROUND_TR, "barb_top_right");
			ans.put(GCO_BACKGROUND_BL, "barb_bottom_left");
			ans.put(GCO_BACKGROUND_BR, "barb_bottom_right");
		}
		else {
			ans.put(GCO_BACKGROUND_TL, "gc_top_left_bg");
			ans.put(GCO_BACKGROUND_TR, "gc_top_right_bg");
			ans.put(GCO_BACKGROUND_BL, "gc_bottom_left_bg");
			ans.put(GCO_BACKGROUND_BR, "gc_bottom_right_bg");
		}
		return ans;
	}

	/**
	 * Each quad's size is the base size times compatibilityRatio divided by 1.5, while the right
	 * and bottom quads are offset by the unscaled base width and height. Example for a normal city
	 * with ratio 1.5: four 640x724 quads placed at x 0 or 640 and y 0 or 724.
	 */
	public Map<String, GCOLayout.LayoutParams> getBackgroundLayoutParams() {
		Rect originalSize = getBackgroundSize();
		int bgWidth = (int) (originalSize.width() * CompatibilityTester.compatibilityRatio / 1.5f);
		int bgHeight = (int) (originalSize.height() * CompatibilityTester.compatibilityRatio / 1.5f);

		int bgXOffset = originalSize.width();
		int bgYOffset = originalSize.height();

		HashMap<String, GCOLayout.LayoutParams> ans = new HashMap<String, GCOLayout.LayoutParams>();
		ans.put(GCO_BACKGROUND_TL, new GCOLayout.LayoutParams(bgWidth, bgHeight, 0, 0));
		ans.put(GCO_BACKGROUND_TR, new GCOLayout.LayoutParams(bgWidth, bgHeight, bgXOffset, 0));
		ans.put(GCO_BACKGROUND_BL, new GCOLayout.LayoutParams(bgWidth, bgHeight, 0, bgYOffset));
		ans.put(GCO_BACKGROUND_BR, new GCOLayout.LayoutParams(bgWidth, bgHeight, bgXOffset, bgYOffset));
		return ans;
	}

	/**
	 * Only the left and top of each Rect are used, as the building's x and y in city coordinates;
	 * right and bottom stay 0. Savage cities place twelve views here. Normal cities place the
	 * headquarters, rally point and loyalty views here and get the rest from
	 * doBuildingMatrixLayout.
	 */
	public Map<String, Rect> getBuildingPosition() {
		HashMap<String, Rect> ans = new HashMap<String, Rect>();
		if (isSavageGCO()) {
			ans.put("b_hq", new Rect(466, 370, 0, 0));
			ans.put("b_b", new Rect(720, 720, 0, 0));
			ans.put("b_s", new Rect(870, 968, 0, 0));
			ans.put("b_r", new Rect(1030, 570, 0, 0));
			ans.put("b_m", new Rect(420, 1516, 0, 0));
			ans.put("b_w", new Rect(540, 1240, 0, 0));
			ans.put("b_c", new Rect(260, 926, 0, 0));
			ans.put("b_i", new Rect(1030, 1276, 0, 0));
			ans.put("b_f", new Rect(200, 676, 0, 0));
			ans.put("b_wh", new Rect(200, 1206, 0, 0));
			ans.put("b_wa", new Rect(880, 1580, 0, 0));
			ans.put("loyalty", new Rect(960, 420, 0, 0));
		} else {
			ans.put("b_hq", new Rect(352, 367, 0, 0));
			ans.put("b_r", new Rect(725, 330, 0, 0));
			ans.put("loyalty", new Rect(850, 500, 0, 0));
		}
		return ans;
	}

	protected void configureLayout() {
		// ImageManager.doNotUpscale is static shared state. It is set for these loads and then
		// restored to its earlier value, not reset to false.
		boolean oldDoNotUpscale = ImageManager.doNotUpscale;
		ImageManager.doNotUpscale = true;
		Map<String, String> names = getBackgroundImageNames();
		Map<String, GCOLayout.LayoutParams> positions = getBackgroundLayoutParams();

		for(String tag : names.keySet()) {
			GCOLayout.LayoutParams params = positions.get(tag);
			// Tagged views that are missing or are not ImageViews are skipped, since instanceof is
			// false for null.
			View bgQuad = mCellLayout.findViewWithTag(tag);
			if (bgQuad instanceof ImageView) {
				ImageView bgQuadImageView = (ImageView) bgQuad;

				bgQuadImageView.setImageDrawable(ImageManager.getImageDrawable(this, names.get(tag)));
				bgQuadImageView.setLayoutParams(params);
			}
		}
		ImageManager.doNotUpscale = oldDoNotUpscale;
	}

	/**
	 * Returns true only for the rally point key; headquarters, loyalty and any other key give
	 * false.
	 */
	protected boolean shouldShowPlot(String key) {
		boolean showPlot = false;
		if ("b_hq".equals(key)) {
			showPlot = false;
		} else if ("b_r".equals(key)) {
			showPlot = true;
		} else if ("loyalty".equals(key)) {
			showPlot = false;
		}
		return showPlot;
	}

	/**
	 * "loyalty" gets a GCOLoyaltyView and every other key gets a GCOBuildingView. Each view is
	 * added to the city view and also recorded in mBuildingViews, which doLayout later reads for
	 * scrolling and bounds.
	 */
	protected void addBuildings(GCOCityView cityView) {
		Map<String, Rect> positions = getBuildingPosition();

		for (String key : positions.keySet()) {
			BuildingUtils.BuildingViewInfo info = BuildingUtils.getBuildingInfo(isSavageGCO(), key);
			Rect rp = positions.get(key);
			GCOBuildingView view;
			if(key.equals("loyalty")){//loyalty
				view = new GCOLoyaltyView(this, info,rp.left, rp.top, isSavageGCO(), mAdapter);
			}else{
				view = new GCOBuildingView(this, info, rp.left, rp.top, false, isSavageGCO(), mAdapter);
			}
			cityView.addView(view);
			mBuildingViews.put(key, view);
		}

		if (!isSavageGCO()) {
			doBuildingMatrixLayout(cityView);
		}
	}
	/**
	 * A null key starts nothing; otherwise this opens the tutorial status screen for that key,
	 * with animation.
	 */
	private void showTutorialStatusPage(String key) {
		if(key !=null){
			Intent i = new Intent(this, TutorialStatusActivity.class);
			i.putExtra("tutorial_key", key);
			i.putExtra("animate", true);
			startActivity(i);}
	}
	/**
	 * Rebuilds the screen for the current mode. In graphical mode it builds a new city view and
	 * scroll view, keeps the previous scroll offsets, and overlays a settings and clock box and a
	 * row of tutorial bubbles. In list mode it fills mCellLayout with cells and buttons. Both
	 * branches end by disabling the top menu's city button and running configureLayout.
	 */
	protected void doLayout() {
		if(isGraphical){
			if (!mShouldLayout) {
				mShouldLayout = true; // set it back in case it got changed by the attack support update
				return;
			}

			// The old scroll position is read before super.doLayout runs, because mScrollView is
			// replaced below. On the first layout there is no scroll view, and both values stay
			// null.
			Integer scrollToX = null;
			Integer scrollToY = null;
			if(mScrollView != null){
				scrollToX = mScrollView.getScrollX(); // save the scroll  so that we can scroll there
				scrollToY = mScrollView.getScrollY();
			}
			super.doLayout();

			boolean oldDoNotUpscale = ImageManager.doNotUpscale;

			ImageManager.doNotUpscale = true;

			// The four quads are added before the buildings, so with the default ViewGroup drawing
			// order the buildings draw over them.
			final GCOCityView cityView = new GCOCityView(this);
			cityView.setFocusableInTouchMode(true);

			ImageView quad1 = new ImageView(this);
			quad1.setScaleType(ImageView.ScaleType.FIT_XY);
			quad1.setTag(GCO_BACKGROUND_TL);
			cityView.addView(quad1);

			ImageView quad2 = new ImageView(this);
			quad2.setScaleType(ImageView.ScaleType.FIT_XY);
			quad2.setTag(GCO_BACKGROUND_TR);
			cityView.addView(quad2);

			ImageView quad3 = new ImageView(this);
			quad3.setScaleType(ImageView.ScaleType.FIT_XY);
			quad3.setTag(GCO_BACKGROUND_BR);
			cityView.addView(quad3);

			ImageView quad4 = new ImageView(this);
			quad4.setScaleType(ImageView.ScaleType.FIT_XY);
			quad4.setTag(GCO_BACKGROUND_BL);
			cityView.addView(quad4);

			addBuildings(cityView);

			// --------------------------------------
			final Integer finalX = scrollToX;
			final Integer finalY = scrollToY;
			// On each layout pass, unless a tutorial is running, this scrolls to the saved
			// position. With no saved position it scrolls to the headquarters' hit-box left and to
			// the higher of the rally point and headquarters tops, both scaled by dynamicScale.
			// This needs "b_hq" and "b_r" in mBuildingViews; getBuildingPosition provides both for
			// savage and normal cities.
			mScrollView = new TwoDScrollView(this) {
				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					super.onLayout(changed, l, t, r, b);
					if (!isTutorialActive()) {
						if(finalX != null && finalY != null){
							scrollTo(finalX, finalY);
						}else{
							GCOBuildingView hq = mBuildingViews.get("b_hq");
							GCOBuildingView rally = mBuildingViews.get("b_r");
							scrollTo((int) ((hq.getLeft() + hq.mHitBox.getLeft()) * cityView.dynamicScale), (int) (Math.min(rally.getTop(), hq.getTop()) * cityView.dynamicScale));
						}

					}
				}
			};

			// Both mScrollView and mCellLayout are replaced before setLayout runs.
			mCellLayout = cityView;
			ImageManager.doNotUpscale = oldDoNotUpscale;
			setLayout();

			// Rect.union on an empty Rect just takes the other rectangle, so the bounds start at
			// the first building rather than at 0,0. Example: buildings at (100,50,200,150) and
			// (300,80,400,180) give (100,50,400,180), which is width 300 and height 130; these are
			// then multiplied by staticScale.
			Rect rollUp = new Rect();
			for (GCOBuildingView view : mBuildingViews.values()) {
				GCOLayout.LayoutParams p = (GCOLayout.LayoutParams)view.getLayoutParams();
				Rect r = new Rect(p.x, p.y, p.x + p.width, p.y + p.height);
				rollUp.union(r);
			}
			cityView.minimumWidth = rollUp.width() * cityView.staticScale;
			cityView.minimumHeight = rollUp.height() * cityView.staticScale;

			// The settings box sits at the top right, 70*compatibilityRatio + pad from the top and
			// pad from the right.
			LinearLayout settingsInfoBox = createSettingsInfoBox((int) (70 * CompatibilityTester.compatibilityRatio) + pad, pad);
			mPersistenceFrame.addView(settingsInfoBox);
			TutorialManager tMan = delegate.getTutorialManager();
			// The RelativeLayout holds the horizontal bubble row and lets the check marks overlap
			// it. It is pinned at the bottom right, 50*compatibilityRatio + pad above the bottom.
			android.widget.RelativeLayout rLayout = new android.widget.RelativeLayout(this);
			LinearLayout tutorialBubble = new LinearLayout(this);
			tutorialBubble.setOrientation(LinearLayout.HORIZONTAL);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = (int) (50 * CompatibilityTester.compatibilityRatio) + pad;
			params.rightMargin = pad;
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
			rLayout.setLayoutParams(params);
			rLayout.addView(tutorialBubble);
			HashMap<String, TutorialQuestModel>tutorials = ValorApplication.getApplication().getDataSource().mTutorials;
			int bubbleID =0;
			ArrayList<String> bubbleKeyOrder = getBubbleKeys();
			Drawable finalD = null;
			// With compatibilityRatio 1: checkSize is 25, halfCheckSize is 3*25/10 = 7 by integer
			// division, and bubblePadding is 4.
			int checkSize = (int) (25 * CompatibilityTester.compatibilityRatio);
			int halfCheckSize = 3*checkSize/10;
			int bubblePadding = (int)(4*CompatibilityTester.compatibilityRatio);

			// bubbleID counts only the bubbles actually shown, so it is each bubble's index in the
			// row.
			for (String key : bubbleKeyOrder) {
				if(showTutorialBubble(key)){
					ImageView v = new ImageView(this);
					LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lparams.setMargins(0, 0, 0, 0);
					lparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
					v.setLayoutParams(lparams);
					v.setPadding(bubblePadding, halfCheckSize, 0, 0);
					v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Each bubble key needs an entry in the tutorial manager's mTutorialPackages
					// to supply its image.
					finalD = ImageManager.getImageDrawable(this, tMan.mTutorialPackages.get(key).getImageName());
					v.setImageDrawable(finalD);
					v.setTag("start_tutorial");
					final String tutorialKey = key;

					// Record into the spotlight map.
					Integer ID = SpotlightConstants.mMap.get("TutorialBubble."+key);
					if (ID != null) {
						v.setId(ID);
					}

					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View theView) {
							// The press tint is applied to the drawable itself. The call
							// onClick(null) runs only the superclass's onClick, because this class
							// returns at once for a null view.
							ColorFilter filter = getStandardButtonPressColorFilter();
							((ImageView)theView).getDrawable().setColorFilter(filter);
							theView.invalidate();
							GCOActivity.this.onClick(null);
							showTutorialStatusPage(tutorialKey);
						}
					}
							);
					tutorialBubble.addView(v);
					TutorialQuestModel model =tutorials.get(key);
					if(model != null && model.isDone()){//if quest is done , we put up the little green check mark
						ImageView checkMark= new ImageView(this);
						checkMark.setImageDrawable(ImageManager.getImageDrawable(this, "mini_collect"));
						android.widget.RelativeLayout.LayoutParams checkparam= new android.widget.RelativeLayout.LayoutParams(checkSize, checkSize);
						// The left margin puts the check near the right edge of bubble bubbleID:
						// (width + padding) for each bubble up to and including this one, minus
						// checkSize - halfCheckSize. Example: width 40, padding 4, checkSize 25
						// and halfCheckSize 7 give 2*40 + 2*4 - 18 = 70 for the second bubble (ID
						// 1). The formula uses this bubble's width for all the earlier ones, so it
						// lines up when the bubble images share one width.
						checkparam.setMargins(finalD.getIntrinsicWidth()*(bubbleID+1)+(bubblePadding*(bubbleID+1))-(checkSize-halfCheckSize),0,0,0);//add pad to take into account the padding before each image.
						checkMark.setLayoutParams(checkparam);
						rLayout.addView(checkMark);
					}
					bubbleID++;
				}
			}

			mPersistenceFrame.addView(rLayout);
		}else{
			super.doLayout();

			// List mode from here on: rows are appended to mCellLayout in the order of these
			// addView calls.
			mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

			// Production rate label.
			LinearLayout prodRateLabelBox = new LinearLayout(this);

			prodRateLabelBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_resource_production_bg"));
			prodRateLabelBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView prodRateText = new TextView(this);
			prodRateText.setPadding(pad, pad, pad, pad);
			prodRateText.setText(Translator.translate("Production Rates:"));
			prodRateText.setTextColor(Color.WHITE);
			LinearLayout.LayoutParams prodRateTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			prodRateTextParams.setMargins(pad, 0, pad, 0);
			prodRateTextParams.gravity = Gravity.CENTER;
			prodRateText.setLayoutParams(prodRateTextParams);

			prodRateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());
			prodRateText.setTypeface(ValorTypeface.getTrebuchet());

			prodRateLabelBox.addView(prodRateText);

			// An active subscription for a resource swaps in its boost icon and raises its shown
			// rate by 25%.
			boolean lumberSub = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kWood);
			boolean claySub = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kClay);
			boolean oreSub = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kOre);

			ResourceLayout resource_order_layout = new ResourceLayout(this, 3, pad);
			String[] IDs ={lumberSub? "wood_prod_boost_icon" : "wood_prod_icon"
					, claySub? "clay_prod_boost_icon" : "clay_prod_icon"
							, oreSub? "ore_prod_boost_icon" : "ore_prod_icon"};
			resource_order_layout.setImages(IDs);
			// The property must be a float array of at least three values, read as wood, clay and
			// ore in that order; the fractions are truncated by the int casts.
			float[] dailyRate = (float[]) delegate.getCityModel().getProperty("mResourceRates");
			int lumberPerHour = (int)dailyRate[0];
			int clayPerHour = (int)dailyRate[1];
			int orePerHour = (int)dailyRate[2];

			if (lumberSub) {
				// The compound assignment multiplies in double and casts back to int, truncating
				// the result: 1000 becomes 1250, and 333 becomes 416.
				lumberPerHour *= 1.25;
			}
			if (claySub) {
				clayPerHour *= 1.25;
			}
			if (oreSub) {
				orePerHour *= 1.25;
			}

			String[] resourceNumbers = {String.format("%s/hr",TextFormatting.addCommaForThousands(Integer.toString(lumberPerHour)))
					, String.format("%s/hr",TextFormatting.addCommaForThousands(Integer.toString(clayPerHour)))
							, String.format("%s/hr",TextFormatting.addCommaForThousands(Integer.toString(orePerHour)))};
			resource_order_layout.setStrings(resourceNumbers);
			// Weight 1 lets the resource row take the width left over after the weight-0 label.
			LinearLayout.LayoutParams resourceOrderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			resource_order_layout.setLayoutParams(resourceOrderLayoutParams);
			resource_order_layout.setTextsSize(10);
			resource_order_layout.setTextsColor(Color.WHITE);
			prodRateLabelBox.addView(resource_order_layout);
			mCellLayout.addView(prodRateLabelBox);
			// Horizontal dividing bar.
			{
				ImageView horizontalDiv = new ImageView(this);

				horizontalDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
				mCellLayout.addView(horizontalDiv);
			}

			// Beginners protection indicator.
			if ((Boolean) delegate.getCityModel().getProperty("mBeginnersProtection")) {
				LinearLayout beginnersProtectionOrLoyaltyInfoBox = new LinearLayout(this);

				beginnersProtectionOrLoyaltyInfoBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_beginners_protection_bg"));
				beginnersProtectionOrLoyaltyInfoBox.setPadding(pad, pad, pad, pad);
				beginnersProtectionOrLoyaltyInfoBox.setOrientation(LinearLayout.HORIZONTAL);

				beginnersProtectionOrLoyaltyInfoBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				ImageView iconIndicator = new ImageView(this);
				iconIndicator.setImageDrawable(ImageManager.getImageDrawable(this, "co_beginners_protection_img"));
				iconIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iconIndicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
				beginnersProtectionOrLoyaltyInfoBox.addView(iconIndicator);

				TextView text = new TextView(this);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
				textParams.leftMargin = pad;
				text.setLayoutParams(textParams);

				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
				text.setTextColor(Color.WHITE);
				text.setTypeface(ValorTypeface.getTrebuchet());

				text.setShadowLayer(0.1f, 0, -1, Color.argb(77, 0, 0, 0));
				text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				text.setText(Translator.translate("co_beginners_protection"));

				beginnersProtectionOrLoyaltyInfoBox.addView(text);

				Date protectEnds = PMTime.dateFromServer((String)delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));
				final TextView timeLeft = new TextView(this);
				LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
				timeParams.rightMargin = pad;
				timeLeft.setLayoutParams(timeParams);

				timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
				timeLeft.setTextColor(Color.WHITE);
				timeLeft.setTypeface(ValorTypeface.getTrebuchet());

				timeLeft.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

				beginnersProtectionOrLoyaltyInfoBox.addView(timeLeft);

				// Seconds left until the protection end date given by the server. The label and
				// the countdown both work in milliseconds, hence the multiplication by 1000.
				final long endSecondsToGo = PMTime.secondsLeft(protectEnds);
				timeLeft.setText(PMTime.daysAndDigitalFromTime(endSecondsToGo * 1000));

				// Removing the previous ticker first keeps repeated layouts from stacking more
				// than one countdown.
				if (beginnersProtectionTimer != null)
					mPerSecondTimerTask.removeTicker(beginnersProtectionTimer);
				beginnersProtectionTimer = new CountdownRunnable(this, endSecondsToGo * 1000) {
					public void onTick() {
						super.onTick();
						timeLeft.setText(PMTime.daysAndDigitalFromTime(mMillisecondsLeft));
					}

					// When the countdown ends, the label shows zero and refreshAction(null)
					// requests the village data again.
					public void onFinish() {
						super.onFinish();
						timeLeft.setText("00:00:00");
						refreshAction(null);
					}
				};
				mPerSecondTimerTask.addTicker(beginnersProtectionTimer);

				mCellLayout.addView(beginnersProtectionOrLoyaltyInfoBox);
			}

			// City hall.
			{
				FrameLayout cityhallButton = new FrameLayout(this);

				cityhallButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_city_hall_full_btn"));
				cityhallButton.setTag("city_hall");

				LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				buttonParam.topMargin = pad;
				cityhallButton.setLayoutParams(buttonParam);
				cityhallButton.setOnClickListener(this);

				// Tutorial arrow.
				if (!Tutorial.isComplete()) {
					// The arrow shows only while the tutorial step lies between
					// TUTORIAL_CITY_OVERVIEW and TUTORIAL_SPEED_UP, both inclusive.
					int step = Tutorial.getCurrentStep();
					if (step >= Tutorial.TUTORIAL_CITY_OVERVIEW && step <= Tutorial.TUTORIAL_SPEED_UP) {
						TutorialArrow arrow = new TutorialArrow(this);
						arrow.rotateArrow(270);
						FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						param.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
						param.rightMargin = 10;
						arrow.setLayoutParams(param);
						cityhallButton.addView(arrow);
						arrow.prepAnimation();
					}
				}

				mCellLayout.addView(cityhallButton);
			}

			// Recruitment and Research and fortune buttons.
			LinearLayout firstButtonLayout = new LinearLayout(this);
			// Each button in these rows gets weight 1, so the three share the row width equally.
			// The tags set here are what onClick matches in list mode.
			firstButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			// Recruit.
			{
				View recruitButton = new View(this);

				recruitButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_recruit_small_btn"));
				recruitButton.setTag("recruit");
				recruitButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				recruitButton.setOnClickListener(this);

				firstButtonLayout.addView(recruitButton);
			}

			//research
			{
				View researchButton = new View(this);

				researchButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_research_btn"));
				researchButton.setTag("research");
				researchButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				researchButton.setOnClickListener(this);

				firstButtonLayout.addView(researchButton);
			}

			//Fortune.
			{
				View fortuneButton = new View(this);

				fortuneButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_fortune_small_btn"));
				fortuneButton.setTag("fortune");
				fortuneButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				fortuneButton.setOnClickListener(this);

				firstButtonLayout.addView(fortuneButton);
			}

			mCellLayout.addView(firstButtonLayout);

			// Rally point, market, and academy buttons.
			LinearLayout secondButtonLayout = new LinearLayout(this);
			secondButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			// Rally point.
			{
				View rallyButton = new View(this);

				rallyButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_rally_point_small_btn"));
				rallyButton.setTag("rally");
				rallyButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				rallyButton.setOnClickListener(this);

				secondButtonLayout.addView(rallyButton);
			}

			//market
			{
				View marketButton = new View(this);

				marketButton.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_market_small_btn"));
				marketButton.setTag("market");
				marketButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				marketButton.setOnClickListener(this);
				secondButtonLayout.addView(marketButton);
			}

			//Academy
			{
				View training= new View(this);

				training.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_academy_small_btn"));
				training.setTag("academy");
				training.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				training.setOnClickListener(this);
				secondButtonLayout.addView(training);
			}

			mCellLayout.addView(secondButtonLayout);

			// Incoming troops cell.
			QueueCell incomingQueueCell = new QueueCell(this, mAdapter.getQueue(true), Translator.translate("Incoming Troop Movements"), Translator.translate("no_incoming_movement"));
			mCellLayout.addView(incomingQueueCell);

			// Outgoing troops cell.
			QueueCell outgoingQueueCell = new QueueCell(this, mAdapter.getQueue(false), Translator.translate("Outgoing Troop Movements"), Translator.translate("no_outgoing_movement"));
			mCellLayout.addView(outgoingQueueCell);
			setLayout();
		}
		// Runs after either branch. configureLayout needs the quads tagged above to exist in
		// mCellLayout before it can set their images.
		topMenu.cityButton.setClickable(false);
		configureLayout();
	}

	/**
	 * Collapsible cell showing one troop-movement queue. Its header shows the title and the entry
	 * count as "(n)", and the QueueView body is built only when the cell opens.
	 */
	private static class QueueCell extends ExpandableCell<Queue> {
		QueueView mQueueView;
		String mEmptyText;
		/**
		 * level is kept as mEmptyText; the header's second text is the entry count, such as "(3)".
		 */
		public QueueCell(Context context, Queue data, String title, String level) {
			super(context, data);

			mEmptyText = level;

			// The header is built here, after mEmptyText has been set.
			initLayout(title, String.format("(%d)", mData.size()), false);
		}

		@Override
		protected void initLayout(String title, String level, boolean infoShowing) {

			super.initLayout(title, level, infoShowing);

			setPadding(0, 0, 0, GCOActivity.pad);

			setDividerState(new DividerState(false, false));

			// Substitutes an empty Queue when no data was given, so opening the cell later still
			// has a Queue to show.
			if (mData == null) {
				mData = new Queue();
			}

			mArrow.setPadding(GCOActivity.pad, 0, 0, 0);
			mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));

			// Title.
			mCellHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			mCellHeaderText.setTextColor(Color.BLACK);
			mCellHeaderText.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));

			mCellHeader.setPadding(GCOActivity.pad, GCOActivity.pad, GCOActivity.pad, GCOActivity.pad);

			// The title and the count are both set in bold Trebuchet through a span covering their
			// full length.
			SpannableString content = new SpannableString(title);
			content.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mCellHeaderText.setText(content);

			mLevelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			mLevelTV.setTextColor(Color.BLACK);
			mLevelTV.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));

			mLevelTV.setPadding(GCOActivity.pad, GCOActivity.pad, GCOActivity.pad, GCOActivity.pad);

			content = new SpannableString(level);
			content.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()), 0, level.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mLevelTV.setText(content);
		}

		@Override
		protected void openCellShowContents(Queue data) {
			// A new QueueView is built each time the cell opens. Its layout becomes mCellDetails
			// before super shows it, and its icon is hidden.
			mQueueView = new QueueView((PMActivity)getContext(), data, null, null, false, true, mEmptyText);

			mCellDetails = mQueueView.getLayout();

			if (mQueueView.mIcon != null) {
				mQueueView.mIcon.setVisibility(GONE);
			}

			super.openCellShowContents(data);
		}

		@Override
		protected void handleCellExpansion(String tag, boolean animate) {
			super.handleCellExpansion(tag, animate);

			// Runs after super, so mExpanded already holds the new state; the expanded and
			// collapsed headers use different textures.
			if (mExpanded) {
				mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_bg"));
			} else {
				mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
			}
		}

	}
	
	/**
	 * Returns the tutorial keys listed in Common.TUTORIAL_ORDER first, in that order, then the
	 * rest in HashMap iteration order, and reverses the whole list. Example: an order of [a, b, c]
	 * with tutorials {c, a, x} gives [a, c, x], returned as [x, c, a], so the first TUTORIAL_ORDER
	 * key ends up rightmost in the bubble row.
	 */
	private ArrayList<String> getBubbleKeys(){
		HashMap<String, TutorialQuestModel>tutorials = ValorApplication.getApplication().getDataSource().mTutorials;
		ArrayList<String> ordered = new ArrayList<String>();
		Set<String> unordered = tutorials.keySet();
		//main step order is defined by Common.TUTORIAL_ORDER
		for (int i = 0; i < Common.TUTORIAL_ORDER.length; i++){
			String key = Common.TUTORIAL_ORDER[i];
			if (unordered.contains(key)){
				ordered.add(key);
			}
		}
		//now just add all the keys that are not in ordered.
		for (String key : unordered) {
			if (!ordered.contains(key)) {
				ordered.add(key);
			}
		}
		Collections.reverse(ordered);
		return ordered;
	}

	/**
	 * Savage cities show no bubbles. Keys starting with "battle" also need building "b_b" at level
	 * 1 or above, and keys starting with "savage" need a map that is not the old one. A null key
	 * or any other key depends only on the savage check, and the &= keeps a false from that first
	 * check.
	 */
	private boolean showTutorialBubble(String key) {
		boolean ret = true;
		if (this.delegate.getCityModel().isSavage()) ret = false;
		if (key != null){
			if (key.startsWith("battle")){//has battle
				ret &= this.delegate.getCityModel().getBuilding("b_b").mLevel > 0;
			}
			else if (key.startsWith("savage")){//savage
				ret &= !this.delegate.getMapModel().isOldMap();
			}
		}
		return ret;
	}

	/**
	 * Builds the top-right box: a rounded, translucent clock panel with the date above the time,
	 * plus a settings gear. It also assigns mDateTV and mTimeTV, which the per-second ticker from
	 * onResume updates.
	 */
	protected LinearLayout createSettingsInfoBox(int top, int right) {
		LinearLayout infoBox = new LinearLayout(this);
		infoBox.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams grandParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		grandParam.topMargin = top;
		grandParam.rightMargin = right;
		grandParam.gravity = Gravity.TOP | Gravity.RIGHT;

		infoBox.setLayoutParams(grandParam);

		int half_padding = (int)(2*CompatibilityTester.compatibilityRatio);

		LinearLayout timeAndDate = new LinearLayout(this);
		timeAndDate.setOrientation(LinearLayout.VERTICAL);
		timeAndDate.setPadding(half_padding,0,half_padding,0);
		LinearLayout.LayoutParams timeAndDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		timeAndDateParams.setMargins(0,0,0,0);
		timeAndDateParams.gravity = Gravity.CENTER;

		timeAndDate.setLayoutParams(timeAndDateParams);
		// Eight radii give each of the four corners an x and a y radius of 2*half_padding; the
		// null inner rect makes a filled rounded rectangle.
		float[] radii = new float[]{half_padding*2f,half_padding*2f,half_padding*2f,half_padding*2f,half_padding*2f,half_padding*2f,half_padding*2f,half_padding*2f};
		ShapeDrawable timeDrawable = new ShapeDrawable(new RoundRectShape(radii,null,radii));
		// Black at alpha 100 of 255, which gives a translucent dark panel.
		timeDrawable.getPaint().setColor(Color.argb(100, 0, 0, 0));

		timeAndDate.setBackgroundDrawable(timeDrawable);
		// tParam is shared by both labels, so both are aligned right.
		LinearLayout.LayoutParams tParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tParam.gravity = Gravity.RIGHT;
		mDateTV = new TextView(this);
		mDateTV.setLayoutParams(tParam);

		mDateTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mDateTV.setTextColor(Color.WHITE);
		mDateTV.setShadowLayer(.1f, 0, -1, Color.argb(77, 255, 255, 255));
		mDateTV.setTypeface(ValorTypeface.getTrebuchet());
		// The first text is formatted here in UTC from device time plus PMTime.timeDelta; each
		// tick later replaces it using PMTime's formatting.
		long now = System.currentTimeMillis();
		now += PMTime.timeDelta;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(now);
		String dateString = DateFormat.format("MM/dd/yy", c).toString();
		mDateTV.setText(dateString);
		timeAndDate.addView(mDateTV);
		mTimeTV = new TextView(this);
		mTimeTV.setLayoutParams(tParam);
		mTimeTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		mTimeTV.setTextColor(Color.WHITE);
		mTimeTV.setShadowLayer(.1f, 0, -1, Color.argb(77, 255, 255, 255));
		mTimeTV.setTypeface(ValorTypeface.getTrebuchet());
		String timeString = PMTime.getTimeFromDate(new Date(now), "HH:mm:ss");
		mTimeTV.setText(timeString);
		timeAndDate.addView(mTimeTV);
		infoBox.addView(timeAndDate);

		ImageView gear = new ImageView(this);
		LinearLayout.LayoutParams gearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		gearParam.setMargins(0, 0, 0, 0);
		gearParam.gravity = Gravity.CENTER;
		gear.setLayoutParams(gearParam);
		gear.setPadding(0, 0, 0, 0);
		gear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		gear.setImageDrawable(ImageManager.getImageDrawable(this, "gear_icon"));
		gear.setTag("settings");
		// Same press handling as the tutorial bubbles, after which the settings screen opens.
		gear.setOnClickListener(new View.OnClickListener() {

			public void onClick(View theView) {
				ColorFilter filter = getStandardButtonPressColorFilter();
				((ImageView)theView).getDrawable().setColorFilter(filter);
				theView.invalidate();
				GCOActivity.this.onClick(null);
				showSettings();
			}
		});
		infoBox.addView(gear);
		return infoBox;
	}

	/**
	 * Graphical mode adds the arrow, turned 180 degrees, to the city view, positioned by
	 * Tutorial.adjustArrow within borderLimit; list mode uses the superclass arrow.
	 */
	protected void createTutorialArrow() {
		if (isGraphical) {
			tutorialArrow = new TutorialArrow(this);
			tutorialArrow.rotateArrow(180);
			Tutorial.adjustArrow(tutorialArrow, this, borderLimit);
			mCellLayout.addView(tutorialArrow);
			tutorialArrow.prepAnimation();
		} else {
			super.createTutorialArrow();
		}
	}

	/**
	 * Only list mode gets the superclass's fake tutorial layout; graphical mode adds none.
	 */
	protected void addFakeTutorialLayout() {
		if (!isGraphical) {
			super.addFakeTutorialLayout();
		}
	}

	/**
	 * Graphical mode puts the chat bar into mPersistenceFrame rather than using the superclass
	 * layout.
	 */
	protected void addChatBarLayout() {
		if (isGraphical) {
			createChatBarInterface();

			mPersistenceFrame.addView(mChatBar);
		} else {
			super.addChatBarLayout();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// A null view stops here after the superclass's handling; the bubble and gear listeners
		// rely on this so that their call runs only PMActivity.onClick.
		if (v == null) {
			return;
		}

		Object tag = v.getTag();

		if (isGraphical) {
			if (v.isClickable()) {
				// Graphical mode reacts only to clickable views tagged with a BuildingViewInfo;
				// its mActivity picks the screen to open and its mKey picks the building.
				if (BuildingUtils.BuildingViewInfo.class.isInstance(v.getTag())) {
					Intent i = null;
					BuildingUtils.BuildingViewInfo info = (BuildingUtils.BuildingViewInfo) v.getTag();
					CityHallBuilding building = delegate.getCityModel().getBuilding(info.mKey);
					if (info.mActivity != null) {
						i = new Intent(this, info.mActivity);

						i.putExtra("animate", true);

						// For loyalty, the info screen gets only the key and hide_image. Other
						// buildings pass the title, level, max level, description and tables from
						// the city model.
						if (ShowInfoActivity.class == info.mActivity) {
							if(info.mKey.equals("loyalty")){
								i.putExtra("key", info.mKey);
								i.putExtra("hide_image", true);
							}
							else {
								i.putExtra("title", Translator.translate(info.mKey));
								i.putExtra("level", building.mLevel);
								i.putExtra("max_level", building.mMaxLevel);
								i.putExtra("description", building.mDescription);
								i.putExtra("tables", building.mTables);
								i.putExtra("key", info.mKey);
							}
						} else {
							// Other screens opened for "b_b", "b_st" and "b_wo" get menu_selection
							// 0, 1 and 2.
							if(info.mKey.equals("b_b"))
								i.putExtra("menu_selection", 0);
							else if(info.mKey.equals("b_st"))
								i.putExtra("menu_selection", 1);
							else if(info.mKey.equals("b_wo"))
								i.putExtra("menu_selection", 2);	
						}
						// A view that is no longer clickable fails the isClickable check above, so
						// a second tap cannot start a second screen.
						v.setClickable(false); // prevent more than one activity from starting.
						// Starts the screen only when the city model has no such building, the
						// building is at level 1 or above, or the key is the fortune entry.
						if(building == null || building.mLevel > 0 || info.mKey.equals("fortune"))
							startActivity(i);
					}
				}
			}
		} else {
			Intent i = null;
			// List mode matches the string tags set in doLayout and on queue rows; most of them
			// open a screen with animation.
			if ("city_hall".equals(tag)) {
				i = new Intent(this, CityHallActivity.class);
			} else if ("recruit".equals(tag)) {
				i = new Intent(this, RecruitActivity.class);
			}else if("fortune".equals(tag)){
				i = new Intent(this, WheelOfFortuneActivity.class);
			} else if ("academy".equals(tag)) {
				i = new Intent(this, AcademyActivity.class);
			} else if ("rally".equals(tag)) {
				i = new Intent(this,RallyPointActivity.class);
			} else if ("cancel_button".equals(tag)) {
				// Cancel sends an immediate-priority "api/cancel_rally" request with the
				// assignment id stored on the view; no screen opens.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("assignment_id", v.getTag(R.id.assignmentID));//This creates an abort request.
				Connection conn = new Connection(mAdapter, "base_server", "api/cancel_rally", params);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
			} else if ("market".equals(tag)) {
				i = new Intent(this,MarketActivity.class);
			} else if ("research".equals(tag)) {
				i = new Intent(this, ForgeActivity.class);
			}  else if ("queue_drill".equals(tag)) {
				// Puts the entry's text, cancel flag and queue ID into the entry's own queueInfo
				// map, then sends that map as "extra" to the details screen. Entries without a
				// queueInfo map open nothing.
				QueueEntry e = (QueueEntry) v.getTag(R.id.entryInfo);
				if (e != null) {
					HashMap<String, Object> info = e.queueInfo;
					if (info != null) {
						info.put("title", e.mText);

						if (e.showCancelButton) {
							info.put("cancel", 1);
						}
						info.put("queueID", e.queueID);
						i = new Intent(this, AttackSupportDetailsActivity.class);
						i.putExtra("extra", info);
					}
				}
			} 
			if (i != null) {
				i.putExtra("animate", true);
				startActivity(i);
			}
		}

	}

	@Override
	public void refreshAction(HashMap<String, Object> param) {
		// A null param is replaced by a new map; a map that is passed in is changed in place by
		// adding "spin" and "skip_error".
		if (param == null) {
			param = new HashMap<String, Object>();
		}
		param.put("spin", "1");
		param.put("skip_error",1);
		super.refreshAction(param);
		// The same map goes to the superclass and to a background-priority "village/get" request
		// whose response is handled by mAdapter.
		Connection conn = new Connection(mAdapter, "base_server", "village/get", param);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}
}
