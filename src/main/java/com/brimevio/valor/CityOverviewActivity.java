/*
 * Builds the city overview screen from the delegate's city model: production rates, an optional
 * beginners' protection countdown, a city hall button, two rows of three navigation buttons, and
 * expandable cells for incoming and outgoing troop movements. onCreate passes any "extra" map from
 * the launching intent to delegate.connectionAction and then creates the adapter that doLayout
 * reads the movement queues from. onResume pushes the delegate's data list into that adapter, and
 * refreshAction asks the "village" endpoint again with the adapter as the receiver. onClick routes
 * taps by view tag, either starting another activity or sending a cancel request. While
 * mStartingIntro is set, onCreate returns before the adapter exists, and onResume and onPause skip
 * their work.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;

public class CityOverviewActivity extends PMActivity {

	/**
	 * Set only in doLayout, and only when beginners' protection is on; otherwise it stays null.
	 */
	CountdownRunnable beginnersProtectionTimer;
	
	private QueueView queueView;
	/**
	 * Receives every connection response made here and supplies the incoming and outgoing queues
	 * to the movement cells.
	 */
	CityOverviewAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning here leaves mAdapter null, which is why onResume and onPause test the same
		// flag before touching adapter or timers.
		if (mStartingIntro) {
			return;
		} else {
            Bundle bundle = getIntent().getExtras();
			if (bundle!=null) {
                // The cast assumes the launcher stored a HashMap under "extra"; any other
                // serializable type throws ClassCastException here.
                HashMap<String, Object> extra = (HashMap<String, Object>) bundle.getSerializable("extra");
                delegate.connectionAction(extra);
			}
		}

		mAdapter = new CityOverviewAdapter(this);
		// Also stored in pmAdapter, so the base class and this class work with the same adapter
		// instance.
		pmAdapter = mAdapter;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro) {
			return;
		} else {
			// Runs on every resume, so data loaded while another activity was in front reaches the
			// adapter.
			mAdapter.updateData(delegate.getDatalist(), false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stop the queue timers while the activity is paused.
		if (mStartingIntro == false) {
			// The null check keeps onPause from failing when no queue view is attached to this
			// field.
			if (queueView != null) {
				queueView.cancelTimers();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// The back key is reported as unhandled and never reaches the superclass handler.
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void refreshAction(HashMap<String,Object> params) {
		if (params == null) {
			// A null map is replaced so "spin" can always be added; a caller's non-null map is
			// changed in place.
			params = new HashMap<String,Object>();
		}
		params.put("spin","1");
		
		super.refreshAction(params);
		// The village response goes to mAdapter. It is queued at background priority, unlike the
		// immediate-priority cancel request in onClick.
		Connection connection = new Connection(mAdapter, "base_server", "village", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		// Base spacing of 4 scaled by the device ratio and truncated; a ratio of 1.5 gives 6
		// pixels and 1.3 gives 5.
		final int pad = (int)(4*CompatibilityTester.compatibilityRatio);
		
		mContentView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_main_bg"));
		
		// Resource Boxes
		LinearLayout resourceRates = new LinearLayout(this);
		resourceRates.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_resource_production_bg"));
		resourceRates.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		
		//banner text
		TextView productionRate = new TextView(this);
		productionRate.setPadding(pad, pad, pad, pad);
		productionRate.setText(Translator.translate("Production Rates:"));
		productionRate.setTextColor(0xffffffff);
		LinearLayout.LayoutParams prodRateParams = new LinearLayout.LayoutParams(-2, -2, 0f);
		prodRateParams.setMargins(pad, 0, pad, 0);
		prodRateParams.gravity = Gravity.CENTER;
		productionRate.setLayoutParams(prodRateParams);
		productionRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10*CompatibilityTester.compatibilityRatio);
		productionRate.setTypeface(ValorTypeface.getTrebuchet());
		resourceRates.addView(productionRate);
		
		boolean claySubActive = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kClay);
		boolean woodSubActive = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kWood);
		boolean ironSubActive = delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kOre);
		
		ResourceLayout resources = new ResourceLayout(this, 3, pad);
		// The order wood, clay, ore must match indices 0, 1, 2 of the rates array and the order of
		// the strings below.
		resources.setImages(new String[] {woodSubActive ? "wood_prod_boost_icon" : "wood_prod_icon",
				claySubActive ? "clay_prod_boost_icon" : "clay_prod_icon",
				ironSubActive ? "ore_prod_boost_icon" : "ore_prod_icon"});
		
		// Assumes mResourceRates holds a float array of at least three entries.
		float[] tempRates = (float[]) delegate.getCityModel().getProperty("mResourceRates");
		int woodRate, clayRate, ironRate;
		woodRate = (int) tempRates[0];
		clayRate = (int) tempRates[1];
		ironRate = (int) tempRates[2];
		// An active subscription shows the rate 25% higher, truncated twice: 1003.7 becomes 1003,
		// then 1253.75 becomes 1253.
		if (woodSubActive)
			woodRate = (int) (woodRate * 1.25);
		if (claySubActive)
			clayRate = (int) (clayRate * 1.25);
		if (ironSubActive)
			ironRate = (int) (ironRate * 1.25);
		
		resources.setStrings(new String[] {String.format("%s/hr", TextFormatting.addCommaForThousands(Integer.toString(woodRate))),
				String.format("%s/hr", TextFormatting.addCommaForThousands(Integer.toString(clayRate))),
				String.format("%s/hr", TextFormatting.addCommaForThousands(Integer.toString(ironRate)))});
		
		// With weight 1, the icon group takes the width left over by the banner text, whose weight
		// is 0.
		LinearLayout.LayoutParams resourcesParams = new LinearLayout.LayoutParams(-1, -1, 1.f);
		resources.setLayoutParams(resourcesParams);
		resources.setTextsSize(10f);
		resources.setTextsColor(Color.WHITE);
		
		resourceRates.addView(resources);
		mCellLayout.addView(resourceRates);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView(div);
		
		// Beginners protection
		if (((Boolean)delegate.getCityModel().getProperty("mBeginnersProtection")).booleanValue()) {
			LinearLayout beginnersProtectionOrLoyaltyInfoBox = new LinearLayout(CityOverviewActivity.this);
			beginnersProtectionOrLoyaltyInfoBox.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_beginners_protection_bg"));
			beginnersProtectionOrLoyaltyInfoBox.setPadding(pad, pad, pad, pad);
			beginnersProtectionOrLoyaltyInfoBox.setOrientation(LinearLayout.HORIZONTAL);
			beginnersProtectionOrLoyaltyInfoBox.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			
			ImageView beginnersProtectionIcon = new ImageView(CityOverviewActivity.this);
			beginnersProtectionIcon.setImageDrawable(ImageManager.getImageDrawable(this, "co_beginners_protection_img"));
			beginnersProtectionIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			beginnersProtectionIcon.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 0f));
			beginnersProtectionOrLoyaltyInfoBox.addView(beginnersProtectionIcon);
		
			TextView tv = new TextView(CityOverviewActivity.this);
			LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(-2, -1, 1f);
			tvparams.leftMargin = pad;
			tv.setLayoutParams(tvparams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*CompatibilityTester.compatibilityRatio);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(ValorTypeface.getTrebuchet());
			tv.setShadowLayer(.1f, 0, -1f, Color.argb(77,0,0,0));
			tv.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			tv.setText(Translator.translate("co_beginners_protection"));
			beginnersProtectionOrLoyaltyInfoBox.addView(tv);
			
			// time left
			Date endDate = PMTime.dateFromServer((String)delegate.getCityModel().getProperty("mBeginnersProtectionEndDate"));
			final TextView timeLeft = new TextView(CityOverviewActivity.this);
			LinearLayout.LayoutParams timeLeftParams = new LinearLayout.LayoutParams(-2, -1, 1f);
			timeLeftParams.rightMargin = pad;
			timeLeft.setLayoutParams(timeLeftParams);
			timeLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14*CompatibilityTester.compatibilityRatio);
			timeLeft.setTextColor(Color.WHITE);
			timeLeft.setTypeface(ValorTypeface.getTrebuchet());
			timeLeft.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			beginnersProtectionOrLoyaltyInfoBox.addView(timeLeft);
	
			// Seconds left are computed once and used, in milliseconds, both for the first label
			// text and for the timer, so the label is right before the first tick.
			long endSecondsToGo = PMTime.secondsLeft(endDate);
			timeLeft.setText(PMTime.daysAndDigitalFromTime(endSecondsToGo*1000));
			
			// Each tick rewrites the label from mMillisecondsLeft. On finish the label shows zero
			// and refreshAction(null) reloads the village from the server.
			beginnersProtectionTimer = new CountdownRunnable(CityOverviewActivity.this, endSecondsToGo*1000) {
				@Override
				public void onTick() {
					super.onTick();
					timeLeft.setText(PMTime.daysAndDigitalFromTime(mMillisecondsLeft));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					timeLeft.setText("00:00:00");
					CityOverviewActivity.this.refreshAction(null);
				}
			};
			// Registration with the shared per-second task is what drives onTick; without it the
			// label would keep its first value.
			mPerSecondTimerTask.addTicker(beginnersProtectionTimer);
			
			mCellLayout.addView(beginnersProtectionOrLoyaltyInfoBox);
		}
		
		FrameLayout cityHallButton = new FrameLayout(this);
		cityHallButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_city_hall_full_btn"));
		// Tags are the keys onClick matches on, so a renamed tag must be renamed there too.
		cityHallButton.setTag("city_hall");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.topMargin = (int)(4*CompatibilityTester.compatibilityRatio);
		cityHallButton.setLayoutParams(params);
		cityHallButton.setOnClickListener(this);
		
		// Tutorial arrow
		if (!Tutorial.isComplete()) {
			int currentTutorialStep = Tutorial.getCurrentStep();
			// The arrow shows only while the current step lies in the inclusive range
			// TUTORIAL_CITY_OVERVIEW to TUTORIAL_SPEED_UP.
			if (currentTutorialStep >= Tutorial.TUTORIAL_CITY_OVERVIEW &&
					currentTutorialStep <= Tutorial.TUTORIAL_SPEED_UP) {
				View arrow = new TutorialArrow(CityOverviewActivity.this);
				((TutorialArrow) arrow).rotateArrow(270);
				FrameLayout.LayoutParams lp= new FrameLayout.LayoutParams(-2, -2);
				lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
				// Raw pixels, not scaled by compatibilityRatio as pad is.
				lp.rightMargin = 10;
				arrow.setLayoutParams(lp);
				cityHallButton.addView(arrow);
				((TutorialArrow) arrow).prepAnimation();
			}
		}
		
		mCellLayout.addView(cityHallButton);
		
		// Rows of 3 buttons.
		
		LinearLayout row = new LinearLayout(this);
		// The row and each button get weight 1, so the three buttons split the row width equally.
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1f));
		
		View recruit = new View(CityOverviewActivity.this);
		recruit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_recruit_small_btn"));
		recruit.setTag("recruit");
		recruit.setLayoutParams(new LinearLayout.LayoutParams(-1,-2, 1f));
		recruit.setOnClickListener(this);
		row.addView(recruit);
		
		View research = new View(CityOverviewActivity.this);
		research.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_research_btn"));
		research.setTag("research");
		research.setLayoutParams(new LinearLayout.LayoutParams(-1,-2, 1f));
		research.setOnClickListener(this);
		row.addView(research);
		
		View fortune = new View(CityOverviewActivity.this);
		fortune.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_fortune_small_btn"));
		fortune.setTag("fortune");
		fortune.setLayoutParams(new LinearLayout.LayoutParams(-1,-2, 1f));
		fortune.setOnClickListener(this);
		row.addView(fortune);
		
		mCellLayout.addView(row);
		
		row = new LinearLayout(this);
		row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1f));
		
		View rally = new View(CityOverviewActivity.this);
		rally.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_rally_point_small_btn"));
		rally.setTag("rally");
		rally.setLayoutParams(new LinearLayout.LayoutParams(-1,-2, 1f));
		rally.setOnClickListener(this);
		row.addView(rally);
		
		View market = new View(CityOverviewActivity.this);
		market.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_market_small_btn"));
		market.setTag("market");
		market.setLayoutParams(new LinearLayout.LayoutParams(-1,-2, 1f));
		market.setOnClickListener(this);
		row.addView(market);
		
		View academy = new View(CityOverviewActivity.this);
		academy.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "co_academy_small_btn"));
		academy.setTag("academy");
		academy.setLayoutParams(new LinearLayout.LayoutParams(-1,-2, 1f));
		academy.setOnClickListener(this);
		row.addView(academy);

		mCellLayout.addView(row);
		
		// Incoming Movements
		QueueCell incomingCell = new QueueCell(this, 
				mAdapter.getQueue(true),
				Translator.translate("Incoming Troop Movements"), Translator.translate("no_incoming_movement"));
		
		// Queues are read from the adapter when the layout is built; true asks for the incoming
		// queue, false for the outgoing one.
		mCellLayout.addView(incomingCell);
		
		// Outgoing Movements
		QueueCell outgoingCell = new QueueCell(this,
				mAdapter.getQueue(false),
				Translator.translate("Outgoing Troop Movements"), Translator.translate("no_outgoing_movement"));
		
		// The cells are added after the button rows, so the movement lists sit at the bottom of
		// the column.
		mCellLayout.addView(outgoingCell);
		
		// All done.
		setLayout();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == null) return;
		
		// Tags "cancel_button" and "queue_drill" carry extra data under the secondary keys
		// R.id.assignmentID and R.id.entryInfo, read below.
		Object tag = v.getTag();
		if ("city_hall".equals(tag)) {
			Intent intent = new Intent(this, CityHallActivity.class); 
			startActivity(intent);
			return;
		}
		if ("recruit".equals(tag)) {
			Intent intent = new Intent(this, RecruitActivity.class);
			startActivity(intent);
			return;
		}
		if ("fortune".equals(tag)) {
			Intent intent = new Intent(this, WheelOfFortuneActivity.class);
			startActivity(intent);
			return;
		}
		if ("academy".equals(tag)) {
			Intent intent = new Intent(this, AcademyActivity.class);
			startActivity(intent);
			return;
		}
		if ("rally".equals(tag)) {
			Intent intent = new Intent(this, RallyPointActivity.class);
			startActivity(intent);
			return;
		}
		
		if ("cancel_button".equals(tag)) {
			
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The assignment ID from the view's secondary tag is sent at immediate priority, and
			// the response goes to the same adapter as village refreshes.
			params.put("assignment_id", v.getTag(R.id.assignmentID));
						
			Connection cancelConnection = new Connection(this.mAdapter, "base_server", "api/cancel_rally", params);
			ConnectionManager cm = ConnectionManager.getConnectionManager();
			cm.addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, cancelConnection);
			
			return;
		}
		
		if ("market".equals(tag)) {
			Intent intent = new Intent(this, MarketActivity.class);
			startActivity(intent);
			return;
		}
		
		if ("research".equals(tag)) {
			Intent intent = new Intent(this, ForgeActivity.class);
			startActivity(intent);
			return;
		}
			
		if ("queue_drill".equals(tag)) {
			// The entry's own map is changed in place with title, an optional cancel flag of 1 and
			// queueID, then passed under "extra", the key onCreate reads. A null entry or map only
			// returns.
			QueueEntry entry = (QueueEntry) v.getTag(R.id.entryInfo); 
			if (entry != null) {
				HashMap<String, Object> queueInfo = entry.queueInfo;
				if (queueInfo != null) {
					queueInfo.put("title", entry.mText);
					if (entry.showCancelButton == true) {
						queueInfo.put("cancel", 1);
					}
					queueInfo.put("queueID", entry.queueID);
					
					Intent intent = new Intent(this, AttackSupportDetailsActivity.class);
					intent.putExtra("extra", queueInfo);
					startActivity(intent);
				}
			}
			return;
		}
	} // end onClick method
	
	
	
	/**
	 * Header text shows the title and an entry count; the detail view is built only when the cell
	 * opens.
	 */
	private static class QueueCell extends ExpandableCell<Queue> {
		QueueView mQueueView;
		/**
		 * Passed to QueueView so an empty queue shows a message instead of a blank area.
		 */
		String mEmptyText; // shown by the queue view when it has no entries
		
		public QueueCell(Context context, Queue data, String title, String emptyText) {
			super(context, data); // basic setup
			
			mEmptyText = emptyText;
			// The count is fixed when the cell is built, so a queue of three entries shows "(3)";
			// nothing in this class updates it later.
			initLayout(title, String.format("(%d)", mData.size()), false);
		}
		
		@Override
		protected void initLayout(String title, String size, boolean showInfo) {
			// Set the header info.
			super.initLayout(title, size, showInfo);
			final int pad = (int)(4*CompatibilityTester.compatibilityRatio);
			
			// more modifications to the layout
			setPadding(0,0,0,pad);
			// Turns off both dividers from the base cell for this header style.
			setDividerState(new DividerState(false, false));
			
			// Initialize the cell queue
			if (mData == null) {
				// shouldn't happen
				mData = new Queue();
			}
			
			// And set the up the appearance of the header and level labels
			mArrow.setPadding(pad,0,0,0);
			// Starts with the collapsed background; handleCellExpansion swaps it when the cell
			// opens or closes.
			mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg")); 
			mCellHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*CompatibilityTester.compatibilityRatio);
			mCellHeaderText.setTextColor(Color.BLACK);
			mCellHeaderText.setShadowLayer(.1f, 0, 1f, Color.argb(77,255,255,255));
			mCellHeader.setPadding(pad,pad,pad,pad);
			
			// The bold Trebuchet span covers the whole title, from 0 to its length.
			SpannableString displayText = new SpannableString(title);
			displayText.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()),
					0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mCellHeaderText.setText(displayText);
			
			mLevelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16*CompatibilityTester.compatibilityRatio);
			mLevelTV.setTextColor(Color.BLACK);
			mLevelTV.setShadowLayer(.1f, 0, 1f, Color.argb(77,255,255,255));
			mLevelTV.setPadding(pad,pad,pad,pad);
			
			// The count label gets the same bold span and styling as the title, so both read as
			// one header.
			displayText = new SpannableString(size);
			displayText.setSpan(new ValorTypeface.TypefaceSpan("bold", ValorTypeface.getTrebuchet()),
					0, size.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			mLevelTV.setText(displayText);
		}

		@Override
		protected void openCellShowContents(Queue data) {
			
			// create a queueView with these parameters
			mQueueView = new QueueView((PMActivity)getContext(), data, null, null, false, true, mEmptyText);
			// mCellDetails must be set before the superclass call, which shows whatever it holds.
			mCellDetails = mQueueView.getLayout();
			if (mQueueView.mIcon != null)
				mQueueView.mIcon.setVisibility(View.GONE);
			
			// then let the base class show the details
			super.openCellShowContents(data);
		}
		
		@Override
		protected void handleCellExpansion(String reason, boolean expanded) {
			// The superclass call runs first because it updates mExpanded, which picks the header
			// background below.
			super.handleCellExpansion(reason, expanded);
			
			if (mExpanded) 
				mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_bg")); 
			else 
				mCellHeader.setBackgroundDrawable(ImageManager.getImageDrawable(getContext(), "q_head_textured_collapsed_bg"));
		}
	}
} // end class
