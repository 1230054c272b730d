/*
 * Builds the store screen and sends the store data request. onCreate makes an Adapter unless the
 * intro is starting, and onResume feeds it the cached delegate data list. refreshAction marks the
 * request body and launches a background Connection whose results go to that same adapter.
 * doLayout reads the data list to stack cells into mCellLayout: the gold header, then ordered
 * resource and subscription offers, then speed ups, then two premium items. onClick opens the gold
 * page or a StoreDetailActivity for the tapped cell.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreActivity extends PMActivity {
	/**
	 * Stays null when the intro is starting, so every later use is guarded by the same
	 * mStartingIntro check.
	 */
	Adapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is also published as pmAdapter so the base activity works with the same
		// instance that onResume and refreshAction use.
		if (!mStartingIntro) {
			mAdapter = new Adapter(this);
			pmAdapter = mAdapter;	
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!mStartingIntro) {
			// Passing false marks this as cached data rather than a fresh connection response.
			mAdapter.updateData(delegate.getDatalist(), false);
		}
	
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> body) {
		if (body == null) {
			body = new HashMap<String, Object>();
		}
		
		// The flag is added before super.refreshAction so the base class sees it in the body; a
		// null body is replaced first so the put cannot fail.
		body.put("spin", "1");
		super.refreshAction(body);
		// The adapter is the connection's receiver, so the response reaches updateData on the same
		// adapter that onResume fills.
		Connection conn = new Connection(mAdapter, "base_server", "village/store_subscriptions", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, conn);
	}

	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		/* ****************************************************
		 * background and title bar
		 **************************************************** */
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		mTitleBar = new TitleBar(this, Translator.translate("Store"), PMTime.timeDelta, canGoBack, true);
		mContentView.addView(mTitleBar);
		
		ImageView div = new ImageView(this);
		div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div);
		
		/* **************************************************************************************************************************
		 * Gold header
		 ************************************************************************************************************************** */
		GoldHeaderCell gold = new GoldHeaderCell(this, delegate.getUser_2().getGoldOwned(), -1);
		mContentView.addView(gold);

		ImageView div1 = new ImageView(this);
		div1.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(div1);
		
		/* **************************************************************************************************************************
		 * List of buy resource offers and subscriptions offers
		 ************************************************************************************************************************** */
		ArrayList<Object> order_objects;
		
		ArrayList<String> order = new ArrayList<String>();
		// The order list holds buy_resources keys first, then subscription keys, and it stays
		// empty when store_order is missing.
		HashMap<String, Object>  store_order = (HashMap<String,Object>) delegate.getDatalist().get("store_order");
		
		if (store_order != null) {
			order_objects = (ArrayList<Object>) store_order.get("buy_resources");
			if (order_objects != null) {
				for (Object obj : order_objects) {
					order.add(obj.toString());
				}
			}
			
			// The subscription order comes from the top level of the data list, not from
			// store_order, but it is only collected when store_order exists.
			order_objects = (ArrayList<Object>)delegate.getDatalist().get("subscriptions_order");
			if (order_objects != null) {
				for (Object obj : order_objects) {
					order.add(obj.toString());
				}
			}
		}
		
		// Both maps are merged into one lookup by key. A key found in both takes its subscriptions
		// entry, because that map is added second.
		HashMap<String, Object> store_items = new HashMap<String, Object>();
		HashMap<String, Object> buy_resources = (HashMap<String,Object>) delegate.getDatalist().get("buy_resources");
		if (buy_resources != null) {
			store_items.putAll(buy_resources);
		}
			
		HashMap<String, Object>  subscriptions = (HashMap<String,Object>) delegate.getDatalist().get("subscriptions");
		if (subscriptions != null) {
			store_items.putAll(subscriptions);
		}
		
		ArrayList<Object> active_subscriptions = (ArrayList<Object>)delegate.getDatalist().get("active_subscriptions");
		
		// store keys that are shown in the list
		ArrayList<String> types = new ArrayList<String>();
		types.add("1");
		types.add("2");
		types.add("3");
		types.add("4");
		types.add("6");
		types.add("7");
		types.add("8");
		types.add("9");
		types.add("10");
		types.add("clay_1000");
		types.add("iron_1000");
		types.add("wood_1000");
		types.add("all_1000");
		
		// Only keys that appear in both the order list and the types whitelist produce a cell, in
		// the order given by the server.
		if (!store_items.isEmpty()) {

			for (String key : order) {
				
				if (types.contains(key.toString())) {
					HashMap<String, Object> item = (HashMap<String,Object>) store_items.get(key.toString());
					// The image name is lowercased and cut at its first dot, for example
					// "Wood.Pack.PNG" becomes "wood".
					String image = item.get("image").toString().toLowerCase();
					if (image.contains(".")) {
						String[] imageParts = image.split("\\.");
						image = imageParts[0];
					}
					
					Object item_type = item.get("type");
					// A subscription counts as active when the string form of its type is in
					// active_subscriptions. Items with no type are never active.
					boolean item_active = item_type != null && active_subscriptions != null && active_subscriptions.contains(item_type.toString());
					boolean free_trial = item.containsKey("free_trial") && Integer.parseInt(item.get("free_trial").toString()) > 0;
					boolean isResource = buy_resources != null && buy_resources.containsKey(key);
					String message = item.get("name").toString();
					
					// A resource amount is put before the name, so 1000 and "Wood" give "1000
					// Wood".
					if (item.containsKey("resource_amt")) {
						message = item.get("resource_amt").toString() + " "+message;
					}
					
					// The sub-line uses the first case that matches. A resource's description
					// comes first, then the time left on an active subscription, then the day
					// count for build_queue, then the tag. Otherwise it stays empty.
					String time = "";
					if (isResource && item.containsKey("descr")) {
						time = item.get("descr").toString();
					} else if (item_active && item.containsKey("expire_time")) {
						time = PMTime.timeLeft(PMTime.dateFromServer(item.get("expire_time").toString()));
				  	} else if (item.containsKey("type") && item.get("type").toString().equals("build_queue")) {
				  		time = "Effective for "+item.get("days").toString()+" days";
				  	} else if (item.containsKey("tag")) {
				  		time = item.get("tag").toString();
				  	}
					
					// Active items get the subscriptionOnColor highlight, and -1 leaves the cell's
					// default color.
					StoreItemCell s = new StoreItemCell(this, message, Integer.parseInt(item.get("cost").toString()), ImageManager.getImageDrawable(this, image), item_active, key.toString(), null, true, time, item_active ? getResources().getColor(R.color.subscriptionOnColor) : -1, 0, free_trial, false);
					
					// During the store step of an unfinished tutorial, item "1" is wrapped in a
					// frame with a downward arrow centered over its top edge, and the menu prompt
					// is suppressed.
					if ("1".equals(key.toString()) && !Tutorial.isComplete() && Tutorial.getCurrentStep() == Tutorial.TUTORIAL_STORE) {
						FrameLayout frame = new FrameLayout(this);
						frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						frame.addView(s);
						
						TutorialArrow arrow = new TutorialArrow(this);
						arrow.rotateArrow(90);
						FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						arrowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
						arrow.setLayoutParams(arrowParams);
						
						frame.addView(arrow);
						
						arrow.prepAnimation();
						
						mCellLayout.addView(frame);
						
						dontShowMenuPrompt = true;
						
						final int index = mCellLayout.indexOfChild(frame);
						
						// The scroll is posted so it runs after the new frame has been laid out;
						// getTop would still be zero if it were read right away.
						mScrollView.post(new Runnable() {
							@Override
							public void run() {
								mScrollView.scrollTo(0, mCellLayout.getChildAt(index).getTop());
							}
						});
						
						
					} else {
						mCellLayout.addView(s);
					}
					
				}
			}
		}
		
		/* **************************************************************************************************************************
		 * List of speed ups
		 ************************************************************************************************************************** */
		ArrayList<HashMap<String, HashMap<String, Object>>> speedUps = (ArrayList<HashMap<String, HashMap<String, Object>>>)(delegate.getDatalist().get("speed_up"));
		
		
		
		if (speedUps != null) {
			for (HashMap<String, HashMap<String, Object>> su : speedUps) {
				// Each speed-up entry maps a tag to its item. Unlike the offers above, the image
				// name is used as given.
				for (String tag : su.keySet()) {
					HashMap<String, Object> obj = su.get(tag);
					int cost = Integer.parseInt(obj.get("cost").toString());
					String desc = obj.get("descr").toString();
				
					StoreItemCell s = new StoreItemCell(this, obj.get("name").toString(), cost, ImageManager.getImageDrawable(this, obj.get("image").toString()), false, tag, null, true, desc, -1, 0, false, false);
					mCellLayout.addView(s);
				}
			}
		}
		
		/* **************************************************************************************************************************
		 * List of premium items
		 ************************************************************************************************************************** */
		HashMap<String, Object> premium_items = (HashMap<String,Object>) delegate.getDatalist().get("premium_items");
		if (premium_items != null) {
			// Only these two tags are shown. Each must be present with cost, descr and name, or
			// parsing fails.
			for (String tag : new String[]{"reveal_city", "reveal_incoming_troops"}) {
				HashMap<String, Object> obj = (HashMap<String, Object>) premium_items.get(tag);
				int cost = Integer.parseInt(obj.get("cost").toString());
				String desc = obj.get("descr").toString();
				String image = (String)obj.get("image");
				if (image != null) {
					image = image.toLowerCase();
					if (image.contains(".")) {
						String[] imageParts = image.split("\\.");
						image = imageParts[0];
					}
				}
				
				StoreItemCell s = new StoreItemCell(this, obj.get("name").toString(), cost, ImageManager.getImageDrawable(this, image), false, tag, null, true, desc, -1, 0, false, false);
				mCellLayout.addView(s);
			}
		}

		
		/* *************************************************************************************************************************
		* Layout
		* ***********************************************************************************************************************/
		setLayout();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		// super.onClick runs first, so the base class handles shared actions before the view tag
		// is matched here.
		if (v != null) {
			Object action = v.getTag();
			if ("get_more_gold".equals(action)) {
				goToGoldPage();
			} else if ("store_item".equals(action)) {

				// Store cells carry their item key under storeItemID, and the detail screen
				// receives it as the store_item_id extra.
				String item_id = v.getTag(R.id.storeItemID).toString();
				Intent intent = new Intent(this,StoreDetailActivity.class);
				intent.putExtra("store_item_id", item_id);
				startActivity(intent);
			}
		}
	}

}
