/*
 * Builds the recruit screen for one of three troop buildings, chosen by the "menu_selection" extra
 * (0 Barracks, 1 Stable, 2 Workshop). It draws troop rows and the building's training queue from
 * RecruitAdapter, and sends recruit and cancel requests whose replies go back to that adapter.
 * onCreate creates the adapter and the list of quantity fields that doLayout depends on.
 * getTroopListLayout refills that list through getTroopBoxLayout, and onClick reads it to build
 * the recruit post. While mStartingIntro is set, the lifecycle methods skip their own work, so
 * those fields stay unset.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class RecruitActivity extends PMActivity implements View.OnClickListener {
	/**
	 * Quantity fields of the current tab's troop rows, in row order. Only rows that show a slider
	 * add one. getTroopListLayout rebuilds this list on every layout, and onClick sums it into the
	 * recruit request.
	 */
	private ArrayList<ValorEditText> valorEditTexts;
	private RecruitAdapter mRecruitAdapter;
	/**
	 * Queue view on the current layout, kept so its timers can be cancelled on pause or before it
	 * is replaced.
	 */
	private QueueView queueView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Under the intro flag nothing is created, which is why onPause, onResume and onDestroy
		// check the same flag before touching these fields.
		if(!mStartingIntro) {
			valorEditTexts = new ArrayList<ValorEditText>(); 
			mRecruitAdapter = new RecruitAdapter(this);
			pmAdapter = mRecruitAdapter;

			// The tab index must agree with the adapter's getData and getQueue indices and with
			// the building keys onClick sends; it defaults to 0 when the extra is absent.
			mMenuSelection = this.getIntent().getIntExtra("menu_selection", 0);
		}
	}
	
	protected void onPause() {
		super.onPause();
		
		// Stops the queue countdowns while the screen is not visible; the view is null when the
		// tab had no queue.
		if(!mStartingIntro) if(queueView != null) queueView.cancelTimers();
	}
	
	protected void onResume() {
		super.onResume();

		// Feeds the delegate's current data back into the adapter with isSuccess false, so troop
		// lists and queues are rebuilt from data already held whenever the screen returns.
		if(!mStartingIntro) mRecruitAdapter.updateData(delegate.getDatalist(), false);
	}
	
	/**
	 * Marks the request with "spin" set to "1", lets the base class act on the same map, then
	 * queues a background fetch of the troops endpoint whose reply goes to mRecruitAdapter. A null
	 * map is replaced so the put cannot fail.
	 */
	public void refreshAction(HashMap <String, Object> pd) {
		if(pd == null) pd = new HashMap <String, Object> ();
		pd.put("spin", "1");
		super.refreshAction(pd);
		final Connection connection = new Connection(mRecruitAdapter, "base_server", "village/troops", pd);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

	protected void onDestroy() {
		super.onDestroy();

		if(!mStartingIntro) System.gc();
	}
	
	
	/**
	 * Adds, in order, the title bar, the three-tab menu, the queue (only when non-empty), the
	 * troop list and the recruit button, then calls setLayout.
	 */
	protected void doLayout() {
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "Recruit", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		final MenuButtons menuButtons = new MenuButtons(this, 3, mMenuSelection);
		menuButtons.setTextSize(12);
		// Name order must match the tab indices 0, 1 and 2 used by mMenuSelection.
		final String[] menuButtonsNames = { "Barracks", "Stable", "Workshop" };
		menuButtons.setTexts(menuButtonsNames);
		mContentView.addView(menuButtons);
		
		// Show Recruit Queue
		Queue queue = mRecruitAdapter.getQueue(mMenuSelection);
		if(queue != null && !queue.isEmpty()) {
			// The old view's timers are cancelled before it is replaced, so its countdowns do not
			// keep running unseen.
			if(queueView != null) queueView.cancelTimers();
			queueView = new QueueView(this, queue, false);
			mCellLayout.addView(queueView.getLayout());
		}
		
		// Troop list
		mCellLayout.addView(getTroopListLayout());

		final Button recruit = new Button(this);
		recruit.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		recruit.setText("Recruit Troops");
		recruit.setTextSize(TypedValue.COMPLEX_UNIT_PX, (CompatibilityTester.compatibilityRatio * 18));
		recruit.setShadowLayer(0.1F, 0.0F, 1.0F, 0x4DFFFFFF);
		recruit.setTypeface(ValorTypeface.getTrajan());
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, pad, 0, pad);
		recruit.setLayoutParams(buttonLayoutParams);				
		// This tag sends clicks on the button into the recruit branch of onClick.
		recruit.setTag("recruit_troops");
		// The id is unboxed directly, so "Recruit.recruit" must be present in the map, unlike the
		// per-troop lookup later, which is null-checked.
		recruit.setId((SpotlightConstants.mMap.get("Recruit." + "recruit")).intValue());
		
		recruit.setOnClickListener(this);

		mCellLayout.addView(recruit);

		setLayout();
	}
	
	/**
	 * Returns a vertical list with one row per troop of the current tab. As a side effect it
	 * refills valorEditTexts and wires the last field's editor action.
	 */
	private LinearLayout getTroopListLayout() {
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams paramsFillParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		
		// 1 is LinearLayout.VERTICAL.
		layout.setOrientation(1);
		layout.setLayoutParams(paramsFillParent);
		
		// Empty focusable view takes the initial focus so no EditText in the Troop List gets it
		LinearLayout focusControlLayout = new LinearLayout(this);
		ViewGroup.LayoutParams focusControlParams = new ViewGroup.LayoutParams(0, 0);
		focusControlLayout.setLayoutParams(focusControlParams);
		focusControlLayout.setFocusableInTouchMode(true);
		focusControlLayout.requestFocus(1);
		layout.addView(focusControlLayout);

		// Add each Troop
		final ArrayList<Troop> troops = mRecruitAdapter.getData(mMenuSelection);
		// Cleared first because getTroopBoxLayout appends to the list; otherwise a later layout
		// would keep fields from an earlier tab, and onClick would post them too.
		valorEditTexts.clear();
		for(int i = 0; i < troops.size(); i++) {
			final LinearLayout subLayout = getTroopBoxLayout(troops.get(i));
			layout.addView(subLayout);
		}
		if(valorEditTexts.size() > 0) {
			// Set the done button to listen to the last editText
			valorEditTexts.get(valorEditTexts.size() - 1).setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView tv, int actionId, KeyEvent event){
						// Handling of the last field's editor action is delegated to the shared
						// ValorEditText helper, with this activity passed in.
						return ValorEditText.onEditorActionImpl(RecruitActivity.this, tv, actionId, event);
					}
				}
			);
			
		}
		
		return layout;
	}

	/**
	 * Builds one row. The left side stacks the name, a clickable image and the owned quantity. The
	 * right side shows the cost columns, then either slider, number field and max controls when
	 * hasPrereqs is true, or a prerequisite button that opens the forge.
	 */
	private LinearLayout getTroopBoxLayout(Troop troop) {
		
		final Typeface typeface = ValorTypeface.getTrebuchet();
		
		LinearLayout troopBoxLayout = new LinearLayout(this);
		ViewGroup.LayoutParams paramsFillBoth = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		troopBoxLayout.setLayoutParams(paramsFillBoth);
		troopBoxLayout.setBackgroundDrawable(ImageManager.getImageDrawable(this, "stone_row_bg"));
		
		FrameLayout leftSide = new FrameLayout(this);
		LinearLayout.LayoutParams leftSideParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);
		leftSide.setLayoutParams(leftSideParams);
		
			TextView troopName = new TextView(this);
			FrameLayout.LayoutParams troopNameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			troopNameParams.setMargins(5, 5, 5, 5);
			troopNameParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			troopName.setGravity(Gravity.CENTER);
			troopName.setText(troop.getName());
			troopName.setTextColor(Color.WHITE);			
			troopName.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());	
			
			troopName.setTypeface(typeface);			
			troopName.setLayoutParams(troopNameParams);
			leftSide.addView(troopName);
			
			ImageView img = new ImageView(this);
			FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);			
			imgParams.gravity = Gravity.CENTER;			
			img.setLayoutParams(imgParams);
			img.setBackgroundDrawable(troop.getImageResource(this));
			// The "troop" tag makes a tap on the image open TroopInfoActivity through onClick.
			img.setTag("troop");
			img.setOnClickListener(this);
			leftSide.addView(img);
			
			TextView qtyView = new TextView(this);
			FrameLayout.LayoutParams qtyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			qtyParams.setMargins(5, 5, 5, 5);
			qtyParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			qtyView.setLayoutParams(qtyParams);
			qtyView.setTextColor(Color.WHITE);
			qtyView.setTypeface(typeface);
			// Count of this troop already in the village, as set by the adapter.
			qtyView.setText(Integer.toString(troop.getQuantity()));
			qtyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());	
			
			leftSide.addView(qtyView);
		troopBoxLayout.addView(leftSide);
		
		LinearLayout rightSide = new LinearLayout(this);
		rightSide.setOrientation(LinearLayout.VERTICAL);
		rightSide.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams rightSideParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.34f);	
		rightSide.setLayoutParams(rightSideParams);	
		rightSide.setPadding(pad, pad, pad, pad * 2);
		
		// One icon per cost column; columnWeights must keep one factor per icon.
		final String[] costIconNames = new String[] { "wood_new_img", "clay_new_img", "ore_new_img", "man_new_img", "time_new_img"};
		final float[] columnWeights = new float[] {1.00f, 1.00f, 1.00f, 1.05f, 0.93f};		
		ResourceLayout rl = new ResourceLayout(this, columnWeights);
		rl.setImages(costIconNames);	
		String[] res = new String[costIconNames.length];
		// Cost columns take the recruit cost values in order, and any column past the cost array
		// shows the time. With the adapter's four-value cost (wood, clay, iron, pop), columns 0 to
		// 3 get numbers and column 4 gets the time string.
		for(int i = 0; i < costIconNames.length; i++){
			if(i < troop.getResourcesToRecruit().length)
				res[i] = Integer.toString(troop.getResourcesToRecruit()[i]);
			else {
				res[i] = troop.getTime();	
			}
		}
		rl.setStrings(res);
		
		rl.setTextsColor(Color.WHITE);
		rl.setTextsSize(10);
		rl.setPadding(0, pad, 0, 0);
		rightSide.addView(rl);	
		
		if (troop.hasPrereqs()) {
			LinearLayout bottomRowLayout = new LinearLayout(this);
			bottomRowLayout.setOrientation(LinearLayout.VERTICAL);
			final LinearLayout.LayoutParams bottomRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bottomRowLayout.setLayoutParams(bottomRowParams);
			
			LinearLayout sliderLayout = new LinearLayout(this);
			LinearLayout.LayoutParams sliderLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
			sliderLayout.setLayoutParams(sliderLayoutParams);		
			
			// Slider
			final ValorSlider slider = new ValorSlider(this);
			// The slider maximum is the count canBuildObjectWithCost returns for this troop's
			// cost.
			slider.setMax(delegate.getCityModel().canBuildObjectWithCost(troop.getResourcesToRecruit()));
			LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			sLayoutParams.setMargins(0, pad, pad, pad);
			slider.setLayoutParams(sLayoutParams);
			sliderLayout.addView(slider);
			
			// Text to give unit value
			final ValorEditText sliderText = new ValorEditText(this) {
				// Returning false leaves the action unhandled here; only the last field gets a
				// real listener, in getTroopListLayout.
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					return false;
				}
				// Text typed into the field moves the slider. A value above the maximum is
				// rewritten to the maximum, which re-enters this method with an in-range value.
				// With a max of 12, typing 30 sets progress (SeekBar clamps it to 12), and the
				// text becomes "12".
				public void afterTextChanged(Editable s) {
					if(getText().length() > 0) {
						int userEnteredValue = Integer.parseInt(getText().toString());
						slider.setProgress(userEnteredValue);
						
						if(userEnteredValue > slider.getMax()) {
							setText(Integer.toString(slider.getMax()));
						}
					}
				}
			};
			
			// 2 is InputType.TYPE_CLASS_NUMBER, which requests a numeric keyboard.
			sliderText.setRawInputType(2);	
			
			sliderText.setFilters(new InputFilter[] { ValorEditText.getNumberFilter() });
			
			// NEXT moves focus between the quantity fields; the last one's action is handled
			// separately.
			sliderText.setImeOptions(EditorInfo.IME_ACTION_NEXT);	
			
			if(slider.getKeyProgressIncrement() != 0) {
				sliderText.setText(Integer.toString(slider.getKeyProgressIncrement()));
			}
			sliderText.setTag("EDIT_TEXT");
			sliderText.setTag(R.id.editText, "EDIT_TEXT");
			// Each field starts at "0", so an untouched row adds 0 to the recruit total.
			sliderText.setText("0");
			LinearLayout.LayoutParams sliderTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.25f);
			sliderTextParams.gravity = Gravity.CENTER_VERTICAL;
			sliderText.setLayoutParams(sliderTextParams);
			
			sliderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * CompatibilityTester.compatibilityRatio));
			
			sliderText.setTypeface(typeface);
			sliderText.setGravity(Gravity.CENTER);
			// The plain tag ends as the troop key, which onClick builds into each post key; the
			// keyed R.id.editText tag is stored apart from it.
			sliderText.setTag(troop.getKey());
			sliderLayout.addView(sliderText);
			
			// Only rows that reach this branch are added, so the list can be shorter than the
			// troop list.
			valorEditTexts.add(sliderText);
			
			bottomRowLayout.addView(sliderLayout);
			
			LinearLayout textButtonLayout = new LinearLayout(this);
			LinearLayout.LayoutParams textButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textButtonLayout.setLayoutParams(textButtonLayoutParams);
			
			final TextView maxText = new TextView(this);			
			maxText.setText(Translator.translate("Max"));
			maxText.setTextColor(Color.GRAY);	
			maxText.setTypeface(typeface);
			maxText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());	
			
			final LinearLayout.LayoutParams maxTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);			
			maxText.setLayoutParams(maxTextParams);
			maxText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			maxText.setPadding(pad, 0, 0, 0);
			textButtonLayout.addView(maxText);
			
			final FrameLayout buttonLayout = new FrameLayout(this);
			final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.25f);			
			buttonLayoutParams.gravity = Gravity.CENTER;
			buttonLayout.setLayoutParams(buttonLayoutParams);
			
			final ImageButton button = new ImageButton(this);
			Integer tutorialID = SpotlightConstants.mMap.get("Recruit." + "max." + troop.getKey()); // The layout ID is looked up per troop key, so it may be missing
			if (tutorialID != null) {
				button.setId(tutorialID);
			}
			// The max button applies the slider maximum, capped at 1 while the "battle_1" tutorial
			// is active. A max of 7 during that tutorial gives 1; a max of 0 or 1 is left as is.
			int limitPerRecruit = slider.getMax();
			if(limitPerRecruit > 1) {
				if(isTutorialActive("battle_1")) {
					limitPerRecruit = 1;
				}
			}			
			
			// Check limit per recruit
			final int maxButtonValue = limitPerRecruit;
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoundManager.playSound(R.raw.button_generic);
					// Setting the text also runs afterTextChanged, which moves the slider; the
					// explicit setProgress then sets the same value.
					sliderText.setText(Integer.toString(maxButtonValue));
					slider.setProgress(maxButtonValue);
				}
			});
					
			TextView overtext = new TextView(this);
			// The label shows the same value the button applies.
			overtext.setText(Integer.toString(limitPerRecruit));
			overtext.setShadowLayer(0.1F, 0.0F, -1.0F, 0x4D000000);
			overtext.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSmallText.size());	
			
			overtext.setTextColor(Color.WHITE);
			overtext.setTypeface(typeface);
			overtext.setGravity(Gravity.CENTER);
			
			button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "max_btn"));
			
			FrameLayout.LayoutParams overtextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			overtextParams.gravity = Gravity.CENTER;
			overtext.setLayoutParams(overtextParams);
			
			buttonLayout.addView(button);
			buttonLayout.addView(overtext);
			
			textButtonLayout.addView(buttonLayout);
			bottomRowLayout.addView(textButtonLayout);

			slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) { }
				public void onStartTrackingTouch(SeekBar seekBar) { }
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user copy progress into the field. setProgress calls from
					// the field or the max button therefore do not write text back and loop.
					if(fromUser) {
						sliderText.setText(Integer.toString(seekBar.getProgress()));
					}
				}
			}); 
			
			rightSide.addView(bottomRowLayout);
		} else {
			// Rows that do not meet the prerequisite check show the prerequisite text as a button
			// that opens the forge, with an arrow image on its right.
			FrameLayout upgradeFrame = new FrameLayout(this);
			LinearLayout.LayoutParams upgradeFrameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f);
			upgradeFrame.setLayoutParams(upgradeFrameParams);
			
			// This local pad (4 scaled pixels) shadows the field pad inside this branch only.
			int pad = (int) (4.0f * CompatibilityTester.compatibilityRatio);
			
			final Button upgradeButton = new Button(this);
			
			upgradeButton.setText(troop.getPrereqText());
			upgradeButton.setTextColor(Color.WHITE);
			upgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (10 * CompatibilityTester.compatibilityRatio));
			
			
			upgradeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Launch Forge
					launchForgeActivity();
				}
			});
			upgradeButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
			FrameLayout.LayoutParams upgradeButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			upgradeButtonParams.setMargins(pad, pad, pad, pad);
			upgradeButtonParams.gravity = Gravity.CENTER;
			upgradeButton.setLayoutParams(upgradeButtonParams);
			upgradeFrame.addView(upgradeButton);
			
			ImageView upgradeArrow = new ImageView(this);
			upgradeArrow.setBackgroundDrawable(ImageManager.getImageDrawable(this, "accessory_img"));
			FrameLayout.LayoutParams upgradeArrowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			upgradeArrowParams.rightMargin = pad * 2;
			upgradeArrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			upgradeArrow.setLayoutParams(upgradeArrowParams);
			upgradeFrame.addView(upgradeArrow);
			
			rightSide.addView(upgradeFrame);
		}
		
		troopBoxLayout.addView(rightSide);				
		
		return troopBoxLayout;
	}
	
	/**
	 * A null view runs only the base class handling, which is how launchForgeActivity uses it.
	 * Otherwise the building key for the current tab is added to the post data, and the tag picks
	 * recruit, cancel or troop info.
	 */
	public void onClick (View b) {
		if(b == null) {
			super.onClick(null);
		} else {
		
			final Object tag = b.getTag();
			final HashMap<String, Object> pd = new HashMap<String, Object>();
			
			// A selection outside 0 to 2 adds no building key.
			switch(mMenuSelection) {
				case 0: pd.put("troop_building_key", "b_b"); break;
				case 1: pd.put("troop_building_key", "b_st"); break;
				case 2: pd.put("troop_building_key", "b_wo"); break;					
			};
			
			if("recruit_troops".equals(tag)) {
						
				// Create a post that lists all of the troops and amounts
				int totalRecruits = 0;
				// Each field adds an entry "recruit_<vid>_<troop key>" with its amount, and empty
				// text counts as 0. Fields reading 3, empty and 2 give entries of 3, 0 and 2 and a
				// total of 5.
				for(ValorEditText vet : valorEditTexts) {
					final String vid = (String)delegate.getCityModel().getProperty("mVID");
					String num = vet.getText().toString();
					int intNum = 0;
					
					if(num != null && num.length() != 0) {
						intNum = Integer.valueOf(num).intValue();
					}
					totalRecruits += intNum;
					pd.put("recruit_" + vid + "_" + vet.getTag().toString(), intNum);					
				}
				
				// A total of zero shows an error dialog and sends nothing.
				if(totalRecruits == 0) {
					Bundle extras = new Bundle();
					extras.putString("body", Translator.translate("recruit_too_few_recruited"));
					showDialog(ValorDialog.ERROR, extras);
					return;
				}
				
				SoundManager.playSound(R.raw.recruit);
				
				// Recruit requests run at immediate priority, and the reply goes to the adapter.
				final Connection connection = new Connection(mRecruitAdapter, "base_server", "api/recruit", pd);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
				
			} else {
				// The base class sees every other click first; the checks below add the local
				// actions.
				super.onClick(b);
				
				// Handle local clicks
				if("cancel_button" == tag || "cancel_button".equals(tag) ) {
					// Cancel Recruit Assignment
					pd.put("assignment_id", b.getTag(R.id.assignmentID));
					Connection connection = new Connection(mRecruitAdapter, "base_server", "api/cancel_recruit", pd);
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
				} else if("troop" == tag || "troop".equals(tag) ) {
					// Only the animate flag is passed to the info screen.
					Intent intent = new Intent(RecruitActivity.this, TroopInfoActivity.class);
					intent.putExtra("animate", true);
					startActivity(intent);
				}
			}
		}
	}
	
	private void launchForgeActivity() {
		// onClick(null) runs the base class null handling before the forge screen starts.
		onClick(null);
		Intent intent = new Intent(this, ForgeActivity.class);
		intent.putExtra("animate", true);
		startActivity(intent);
	}
}
