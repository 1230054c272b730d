/*
 * Shows one store entry, chosen by the "store_item_id" extra, and lets the player buy, extend,
 * accept or cancel it. doLayout finds the entry by checking sections of the delegate's data list
 * in a fixed order and takes the first match. It then builds the cells: title, gold header, the
 * item, a quantity selector for consumables, the action button, text and the first screenshot.
 * onClick reads the button's tag and queues a Connection whose replies go to mAdapter.
 * purchaseResources, max and cost are shared by doLayout, the text watcher and onClick, so the
 * quantity and the button label stay in step.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreDetailActivity extends PMActivity {
	
	String key;
	QuantitySelectorCellView quantityCell;
	Adapter mAdapter;
	Button subscriptionButton;
	/**
	 * Set once a cancel request is sent, so any later doLayout treats the subscription as inactive
	 * and shows it as not yet bought.
	 */
	boolean canceled = false;
	boolean darkMode;
	int textColor, cost;
	
	boolean isConsumable = false;
	boolean isSpeedUp = false;
	
	/**
	 * Quantity sent as "amount" for consumables; it starts at 1 and drops to 0 when nothing can be
	 * bought.
	 */
	int purchaseResources = 1;
	/**
	 * Upper bound for the quantity selector, set in doLayout from warehouse room and affordable
	 * gold.
	 */
	int max = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When mStartingIntro is set, no extras are read and no adapter is created.
		if (!mStartingIntro) {
			key = getIntent().getExtras().getString("store_item_id");
			
			// Both values depend only on whether "light_mode" is present: without it the screen is
			// dark with white text, with it the paper background and black text are used.
			darkMode = !getIntent().getExtras().containsKey("light_mode");
			textColor = getIntent().getExtras().containsKey("light_mode") ? Color.BLACK : Color.WHITE;
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			mAdapter = new Adapter(this);
			// The same adapter is kept in pmAdapter and receives the replies for every Connection
			// made in this activity.
			pmAdapter = mAdapter;
			mAdapter.updateData(delegate.getDatalist(), false);
		}
	}
	
	/**
	 * A null body becomes an empty map, and "spin" is added before calling super, so the base
	 * refresh and the store_subscriptions request both carry it.
	 */
	public void refreshAction(HashMap<String, Object> body) {
		if (body == null) {
			body = new HashMap<String, Object>();
		}
		body.put("spin", "1");
		super.refreshAction(body);
		
		Connection mConn = new Connection(mAdapter, "base_server", "village/store_subscriptions", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, mConn);
	}
	
	protected void doLayout() {
		super.doLayout();
		
		mContentView.setBackgroundDrawable(darkMode ? getDefaultBackgroundDrawable() : ImageManager.getImageDrawable(this, "full_paper_bg"));
		
		mTitleBar = new TitleBar(this, "Store Item", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		GoldHeaderCell costView = new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), textColor);
		mContentView.addView(costView);
		
		div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		
		mContentView.addView(div);
			
		// Each lookup runs only if the ones before it failed. isConsumable and isSpeedUp are never
		// reset, so a speed-up match also counts as consumable, and a premium or top-level match
		// counts as both.
		HashMap<String, Object> subscriptionInfo = null;
		
		HashMap<String, Object> subscriptions = (HashMap<String, Object>) delegate.getDatalist().get("subscriptions");
		if (subscriptions != null) {
			subscriptionInfo = (HashMap<String, Object>) subscriptions.get(key);
		}
		
		if (subscriptionInfo == null) { //now we need to pull the item(s) from the buy_resources list
			isConsumable = true;
			HashMap<String, Object> resources = (HashMap<String, Object>) delegate.getDatalist().get("buy_resources");
			if (resources != null) {
				subscriptionInfo = (HashMap<String,Object>)resources.get(key);
			}
		}
		
		if (subscriptionInfo == null) { //now we need to pull the item(s) from the speed_up list
			isSpeedUp = true;
			// Each list element is a category that maps item keys to item maps; the outer loop
			// stops after the first category that holds the key.
			ArrayList<HashMap<String, HashMap<String, Object>>> speedUps = (ArrayList<HashMap<String, HashMap<String, Object>>>) delegate.getDatalist().get("speed_up");
			if (speedUps != null) {
				for (HashMap<String, HashMap<String, Object>> cat : speedUps) {
					for (String speed_key : cat.keySet()) {
						if (speed_key.equals(key)) {
							subscriptionInfo = cat.get(key);
						}
					}
					if (subscriptionInfo != null) break;
				}
			}
		}

		
		if (subscriptionInfo == null) {
			HashMap<String, Object> objectMap = (HashMap<String,Object>) delegate.getDatalist().get("premium_items");
			if (objectMap != null && objectMap.containsKey(key)) {
				subscriptionInfo = (HashMap<String,Object>) objectMap.get(key);
			}
		}
		
		if (subscriptionInfo == null) {
			if (delegate.getDatalist().containsKey(key)) {
				subscriptionInfo = (HashMap<String, Object>) delegate.getDatalist().get(key);
			}
		}
		
		ArrayList<Object> activeSubscriptions = (ArrayList<Object>) delegate.getDatalist().get("active_subscriptions");
			
		//start the layout
		if (subscriptionInfo == null) {
			setLayout();
			return;
		}
			
		String name = subscriptionInfo.get("name").toString();
		
		// A resource amount is put in front of the name, so an amount of 500 and the name "Wood"
		// give "500 Wood".
		if (subscriptionInfo.containsKey("resource_amt")) {
			name = subscriptionInfo.get("resource_amt").toString()+" "+name;
		}
			
		Object type = subscriptionInfo.get("type");
		
		boolean subscriptionActive = false;
		// The item counts as active when its type string is in active_subscriptions, unless a
		// cancel was sent from this screen.
		if (type != null && activeSubscriptions != null && activeSubscriptions.contains(type.toString()) && !canceled) {
			subscriptionActive = true;
		}
		
		boolean freeTrial = false;
		// free_trial is parsed as an integer and counts only when it is above zero.
		if (subscriptionInfo.containsKey("free_trial") && 
		Integer.parseInt(subscriptionInfo.get("free_trial").toString()) > 0) {
			freeTrial = true;
		}
		
		cost = Integer.parseInt(subscriptionInfo.get("cost").toString());
		// The image name is lowercased and cut at the first dot, so "Shield.PNG" becomes "shield".
		String imager = subscriptionInfo.get("image").toString().toLowerCase();
		if (imager.contains(".")) {
			imager = imager.split("\\.")[0];
		}
		String itemId = this.key.toString();
		
		String buttonKey = null;
		
		// A cancel button key is passed only for an active subscription whose can_cancel value is
		// present, whatever that value is.
		if (subscriptionActive) {
			if (subscriptionInfo.get("can_cancel") != null) {
				buttonKey = "cancel";
			}
		}
	
		int numberOwned = 0;
		
		if (subscriptionInfo.containsKey("num_owned")) {
			// num_owned is cast directly, so it must be stored as an Integer.
			numberOwned = (Integer)subscriptionInfo.get("num_owned");
		}
		
		String description;
		
		// Speed-up is checked first because speed-up items are also flagged consumable; otherwise
		// description falls back to time left, then tag.
		if (isSpeedUp) {
			description = String.format("%d Owned", numberOwned);
		} else
		if (isConsumable) {
			description = subscriptionInfo.get("descr").toString();
		} else if (subscriptionActive) {
			description = PMTime.timeLeft(PMTime.dateFromServer(subscriptionInfo.get("expire_time").toString()));
		} else {
			description = subscriptionInfo.get("tag").toString();
		}
		int descriptionColor = subscriptionActive ? getResources().getColor(R.color.subscriptionOnColor) : Color.WHITE;
		
		StoreItemCell cell = new StoreItemCell(this, name, cost, ImageManager.getImageDrawable(this, imager), subscriptionActive, itemId, buttonKey, false, description, descriptionColor, 0, freeTrial, false);
		
		mCellLayout.addView(cell);
		
		// Base spacing scaled for the screen: a ratio of 1.5 gives 6 pixels.
		int pad = (int) (4*CompatibilityTester.compatibilityRatio);
		
		// Speed-up items show the owned count in their item cell, so their description goes in a
		// separate text cell.
		if (isSpeedUp) {
			TextCell textCell = new TextCell(this);
			textCell.setTextColor(textColor);
			textCell.setLeftText(subscriptionInfo.get("descr").toString());
			mCellLayout.addView(textCell);
		}
		
		boolean warehouseFull = false;
		if (isConsumable) {
			boolean isResource = true;
			// This local key (the resource slot) hides the item key field only inside this block.
			Object key = subscriptionInfo.get("resource_key");
			int resources = 0;
			int[] tempres = (int[]) delegate.getCityModel().getProperty("mResources");
			// "r_all" buys all three resources, so the lowest of the three stocks sets the room
			// left.
			if ("r_all".equals(key)) resources = Math.min(Math.min(tempres[1],tempres[2]),tempres[0]);
			else if ("r_c".equals(key)) resources = tempres[1];
			else if ("r_i".equals(key)) resources = tempres[2];
			else if ("r_w".equals(key)) resources = tempres[0];
			else isResource = false;
			if (isResource) {
				// Room is counted in thousands, rounded up: capacity 50000 with 47500 held gives
				// 2500/1000 = 2.5, so 3. The min with gold/cost then caps it, for example 20 gold
				// at cost 10 gives 2. cost must be nonzero here, since it divides the gold.
				max = (int)FloatMath.ceil((((Integer)delegate.getCityModel().getProperty("mWarehouseCapacity")) - resources) / 1000f);
				warehouseFull = max <= 0;
				max = Math.min(max, delegate.getUser_2().getGoldOwned() / cost);
			}
			else {
				max = delegate.getUser_2().getGoldOwned() / cost;
			}
			// With nothing affordable the quantity starts at 0, which also disables both stepper
			// buttons.
			if (max == 0) purchaseResources = max;
			// A full warehouse gets no quantity selector, only the disabled-looking button below.
			if (!warehouseFull) {
				quantityCell = new QuantitySelectorCellView(this);
				quantityCell.setLeftTextColor(textColor);
				quantityCell.editText.setText(Integer.toString(purchaseResources));
				updateQuantityCell();
				quantityCell.editText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
				ValorEditText.installBehaviorFor(quantityCell.editText);
				// The listener is added after the first setText, so it never fires before
				// subscriptionButton is created below.
				quantityCell.editText.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					// Empty text leaves the last quantity in place; a typed number is not checked
					// against max, and the label is recomputed as quantity times cost.
					public void afterTextChanged(Editable editable) {
						String text = editable.toString();
						if (text.length() != 0) {
							purchaseResources = Integer.parseInt(text.toString());
							String purchaseString = String.format("Buy For %d Gold", purchaseResources * cost);
							subscriptionButton.setText(purchaseString);
						}
					}
                });
				mCellLayout.addView(quantityCell);
			}
		}
		subscriptionButton = new Button(this);
		FrameCellView wrapCell = new FrameCellView(this);
		FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		wrapParams.gravity = Gravity.CENTER;
		subscriptionButton.setLayoutParams(wrapParams);
		// This button gets no click listener or tag, so tapping it sends nothing.
		if (warehouseFull) {
			subscriptionButton.setBackgroundResource(R.drawable.not_upgradeable_btn);
			subscriptionButton.setText("Warehouse is Full");
			subscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			subscriptionButton.setTypeface(ValorTypeface.getTrebuchet());
			subscriptionButton.setTextColor(Color.WHITE);
			wrapCell.setPadding(pad, pad*2, pad, pad*2);
			wrapCell.addView(subscriptionButton);
		} else {
			// A free trial reads "Accept <name>"; otherwise the label is "Buy" or "Extend" with
			// the single-unit cost.
			String purchaseString = subscriptionActive ? "Extend" : "Buy";
			if (freeTrial) {
				purchaseString = String.format("Accept %s", name);
			} else {
				purchaseString = String.format("%s For %d Gold", purchaseString, cost); 
			}
			wrapCell.setPadding(0, pad, 0, pad/2);
			subscriptionButton.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			subscriptionButton.setText(purchaseString);
			subscriptionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
			subscriptionButton.setTypeface(ValorTypeface.getTrajan());
			subscriptionButton.setOnClickListener(this);
			// onClick uses this tag to choose between the consumable and the subscription request.
			subscriptionButton.setTag(isConsumable ? "purchase" : "subscribe");
			subscriptionButton.setShadowLayer(0.1f, 0f, 1f, Color.argb(77, 255, 255, 255));
			wrapCell.addView(subscriptionButton);
			// Tutorial step 6: point an arrow at the buy button
			if ("1".equals(key) && !Tutorial.isComplete() && Tutorial.getCurrentStep() == Tutorial.TUTORIAL_STORE) {
				TutorialArrow tutorialArrow = new TutorialArrow(this);
				tutorialArrow.rotateArrow(270f);
				FrameLayout.LayoutParams ruleTest = new FrameLayout.LayoutParams(
	                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ruleTest.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
				tutorialArrow.setLayoutParams(ruleTest);
	            wrapCell.addView(tutorialArrow);
	            tutorialArrow.prepAnimation();
	            dontShowMenuPrompt = true;
			} else {
				dontShowMenuPrompt = false;
			}
		}
		mCellLayout.addView(wrapCell);
		
		LayoutParams wrapContentParams2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearCellView textCell = new LinearCellView(this);
		TextView txt = new TextView(this);
		// Consumables already show descr in their item cell. Other items get it as a separate
		// cell, and a fresh cell and TextView are then made for the notice below.
		if (!isConsumable) {
			txt.setText(subscriptionInfo.get("descr").toString());
			txt.setTypeface(ValorTypeface.getTrebuchet());
			txt.setTextColor(textColor);
			txt.setPadding(pad, pad*2, pad, pad*2);
			
			txt.setLayoutParams(wrapContentParams2);
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12*CompatibilityTester.compatibilityRatio);
			textCell.addView(txt);
			
			mCellLayout.addView(textCell);
			
			textCell = new LinearCellView(this);
			txt = new TextView(this);
		}
		

		txt.setText("(Items purchased can only be used in current world)");
		txt.setTypeface(ValorTypeface.getTrebuchet());
		txt.setTextColor(textColor);
		txt.setPadding(pad, pad*2, pad, pad*2);
		txt.setGravity(Gravity.CENTER);
		
		txt.setLayoutParams(wrapContentParams2);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11*CompatibilityTester.compatibilityRatio);
		textCell.addView(txt);
		textCell.setBottomDivider(false);
		
		mCellLayout.addView(textCell);
		
		
		// Only the first screenshot is shown, named with the same lowercase-and-cut rule as the
		// item image, and it is skipped when no drawable is found.
		ArrayList<String> screenshots = (ArrayList<String>)subscriptionInfo.get("ss"); 
		if (screenshots != null && screenshots.size() > 0) {
			String imageName = screenshots.get(0).toLowerCase();
			if (imageName.contains(".")) {
				imageName = imageName.split("\\.")[0];
			}
			
			Drawable screenshotImage = ImageManager.getImageDrawable(this, imageName);
			if (screenshotImage != null) {
				RelativeCellView screenshotView = new RelativeCellView(this);
				screenshotView.setBottomDivider(false);
				
				LayoutParams wrapContentParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				screenshotView.setLayoutParams(wrapContentParams);
				screenshotView.setPadding(pad, pad*2, pad, pad*2);
				
				ImageView iv = new ImageView(this);
				
				iv.setImageDrawable(screenshotImage);
				iv.setScaleType(ScaleType.CENTER_INSIDE);
				
				android.widget.RelativeLayout.LayoutParams rp =
					new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				rp.addRule(RelativeLayout.CENTER_IN_PARENT);
				
				iv.setLayoutParams(rp);
				screenshotView.addView(iv);
				
				mCellLayout.addView(screenshotView);
			}
		}	
		
		setLayout();
		
	}
	
	@Override
	public void requestAction(HashMap<String, Object> data) {
		// The tutorial step is marked done only for item "1", while the tutorial is unfinished,
		// when the reply has neither error key and its body contains "SUBSCRIBING". The data is
		// always passed on to super.
		if (data != null && !Tutorial.isComplete() && "1".equals(key) && data.get("error") == null && data.get("Error") == null) {
			HashMap<String,Object> body = (HashMap<String,Object>)data.get("body");
			if (body != null) {
				if (body.containsKey("SUBSCRIBING")) {
					Tutorial.stepComplete(Tutorial.TUTORIAL_STORE);
				}
			}
		}
		super.requestAction(data);
	}
	
	public void onClick(View v) {
		super.onClick(v);
		// super handles the click first; a null view stops here.
		if (v == null) return; 
		Object tag = v.getTag();
		if ("get_more_gold".equals(tag)) {
			goToGoldPage();
		}
		else if ("subscribe".equals(tag)) {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("sub_id", key);
			body.put("SUBSCRIBING", 1);
			
			Connection mConn = new Connection(mAdapter, "base_server", "api/buy_subscription", body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, mConn);
		} else if ("purchase".equals(tag)) {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("item_key", key);
			body.put("amount", purchaseResources);
			// Only the "amulet" item asks the server to close the screen on success.
			if ("amulet".equals(key)) {
				body.put("close_on_success", 1);
			}
			Connection mConn = new Connection(mAdapter, "base_server", "api/buy_consumable", body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, mConn);
		} else if ("cancel".equals(tag)) {
			HashMap<String, Object> body = new HashMap<String, Object>();
			body.put("sub_id", key);
			Connection mConn = new Connection(mAdapter, "base_server", "api/cancel_subscription", body);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, mConn);
			// The flag is set after queuing the request, so it affects only layouts built after
			// this click.
			canceled = true;
		} else if (quantityCell != null && quantityCell.editText != null &&tag != null) {
			if ("decrement".equals(tag)) {
				if (purchaseResources > 1) purchaseResources--;
			}
			else if ("increment".equals(tag)) {
	            if (purchaseResources < max) purchaseResources++;
	        }
			else if ("max".equals(tag)) {
				purchaseResources = max;
			}
			quantityCell.editText.setText(Integer.toString(purchaseResources));
			updateQuantityCell();
			String purchaseString = String.format("Buy For %d Gold",purchaseResources * cost);
			subscriptionButton.setText(purchaseString);
		}
	}
	
	/**
	 * Needs quantityCell to be set. Minus is enabled only above 1 and plus only below max, so at
	 * max 0 both are off.
	 */
	private void updateQuantityCell() {
		quantityCell.setMinusEnabled(purchaseResources > 1);
		quantityCell.setPlusEnabled(purchaseResources < max);
	}
}
