/*
 * Shows the city hall screen: a title bar, construct and demolish tabs when demolishing is
 * allowed, the current build queue, one cell per building, and an expand-all toggle.
 * CityHallAdapter holds the queue and the demolish flag. It is filled from the delegate's cached
 * data on resume and from village/get on refresh. Each server result reaching requestAction
 * rebuilds the layout through doLayout. onClick routes taps by the view's string tag to rename,
 * cancel, speed-up, resource purchase or build requests, and other clicks fall through to the base
 * activity.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.hookmobile.age.Discoverer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class CityHallActivity extends PMActivity {
	
	/**
	 * Cells created by the latest doLayout, replaced on each layout; the expand-all button reads
	 * this list when tapped.
	 */
	private ArrayList<BuildingCell> mCells;
	private CityHallAdapter			mCityHallBuilder;
	ArrayList<CityHallBuilding> cityHallData;
	/**
	 * Its timers are stopped on pause and before a replacement view is made.
	 */
	private QueueView queue;

    private static final int ARROW_INDEX = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the intro is starting, none of this screen's state is created, and each lifecycle
		// method below checks the same flag.
		if (!mStartingIntro) {
			
			mCells = new ArrayList<BuildingCell>();
			
			if (!Tutorial.isComplete())
				Tutorial.stepComplete(Tutorial.TUTORIAL_CITY_OVERVIEW);    
			
			mCityHallBuilder = new CityHallAdapter(this);
			pmAdapter = mCityHallBuilder;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!mStartingIntro) {
			 // Fills the adapter from the delegate's cached data list, with connection false and
			 // no request sent.
			 mCityHallBuilder.updateData(delegate.getDatalist(), false);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!mStartingIntro && queue != null) {
			queue.cancelTimers();
		}
	}

	@Override
	public void refreshAction(HashMap<String, Object> body) {
		
		// A null body is replaced so the refresh keys can be added; a map passed in is changed in
		// place.
		if(body == null) {
			body = new HashMap<String, Object>();
		}
		JSONArray keys = new JSONArray();
		// Lists queue_hq under stale_keys, the same key CityHallAdapter.updateData reads the queue
		// from.
		keys.put("queue_hq");
		body.put("stale_keys", keys);
		body.put("spin", "1");
		body.put("skip_error", 1);
		
		super.refreshAction(body);
		// The base refresh sees the body first; then the request goes out at background priority
		// with the adapter receiving the result.
		Connection connection = new Connection(mCityHallBuilder, "base_server", "village/get", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!mStartingIntro) {
			for(int i = 0; i < mContentView.getChildCount(); i++) {
				LinearLayout child = (LinearLayout) mCellLayout.getChildAt(i);
				child.removeAllViews();
			}
			mContentView = null;
			for(int i = 0; i < mCellLayout.getChildCount(); i++) {
				LinearLayout child = (LinearLayout) mCellLayout.getChildAt(i);
				child.removeAllViews();
			}
			mCellLayout = null;
			mScrollView = null;
			// Each building cell drops its children before the list is released, and then every
			// background callback under the frame is detached.
			for(int i = 0; i < mCells.size(); i++) {
				BuildingCell cell = mCells.get(i);
				cell.removeAllViews();
			}
			mCells = null;
			unbindDrawables(mFrame);
			System.gc();
		}
	}
	
	/**
	 * Walks the view tree depth first, clearing each background drawable's callback so it no
	 * longer points at the view, and empties each group after its children are visited.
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
	
	public ArrayList<BuildingCell> getCells() {
		return mCells;
	}
	
	@SuppressWarnings("unchecked")
	@Override	
	protected void doLayout()
	{	
		
		long t1 = System.currentTimeMillis();
		
		super.doLayout();
		
		mTitleBar = new TitleBar(this, "City Hall", PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		// The two-tab menu appears only when the adapter's last data allowed demolishing;
		// mMenuSelection 0 means the construct tab throughout.
		if(mCityHallBuilder.canDemolish()){
			MenuButtons menuButtons = new MenuButtons(this, 2, mMenuSelection);
			menuButtons.setTextSize(12);
			String[] strings = new String[]{"Construct","Demolish"};
			menuButtons.setTexts(strings);
			mContentView.addView(menuButtons);
		}
		else{
			ImageView div = new ImageView(this);
			div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mContentView.addView(div);
		}
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());


		
		// The building list comes from the city model, not from the adapter.
		cityHallData = (ArrayList<CityHallBuilding>) delegate.getCityModel().getProperty("mBuildings");
		
		Queue queue = mCityHallBuilder.getQueue();
		// The queue view is shown only for a non-empty queue, and the old view's timers are
		// stopped before it is replaced so they do not keep running.
		if(queue != null && !queue.isEmpty()) {
			if(this.queue != null) {
				this.queue.cancelTimers();
			}
			this.queue = new QueueView(this, queue, true);
            this.queue.getLayout().setId(SpotlightConstants.mMap.get("CityHall.QueueView"));
			mCellLayout.addView(this.queue.getLayout());
		}
		
		boolean isFirst = true;
		// True only while the tutorial is unfinished and at the city hall plus lumber mill step.
		final boolean shouldScroll = !Tutorial.isComplete() &&  Tutorial.getCurrentStep() == Tutorial.TUTORIAL_CITY_HALL_PLUS_LUMBERMILL ? true : false;
		mCells = new ArrayList<BuildingCell>();
		
		if(cityHallData != null) {
			
	    	for (int i = 0; i < cityHallData.size(); i++) {
	    		// Cells are built in construct mode when the first tab is selected.
	    		BuildingCell newCell = new BuildingCell(this, cityHallData.get(i), mMenuSelection == 0);
	    		mCells.add(newCell);
	    		mCellLayout.addView(newCell);
	    		
	    		if(isFirst) {
	    			// Only the first cell becomes focusable in touch mode.
	    			isFirst = false;
	    			newCell.setFocusableInTouchMode(true);
	    		}
	    		
	    		// during the tutorial step, scroll the quarry cell into view
	    		if(shouldScroll && "b_c".equals(newCell.getKey())) {
	    			// The index is captured now and the scroll is posted, because a child's top is
	    			// only set once layout has run.
	    			final int index = mCellLayout.indexOfChild(newCell);
	    			mScrollView.post(new Runnable() {
						
						@Override
						public void run() {
							mScrollView.scrollTo(0, mCellLayout.getChildAt(index).getTop());				
						}
					});
	    		}
	    	}
	    	
	    	// The expand-all row is added only when building data exists.
	    	mCellLayout.addView(getExpandAllButton());
    	}
		
		mCellLayout.addView(new InputSubmitView(this).getView());
		
		if(mScrollView.getChildAt(0) != null) {
			mScrollView.removeViewAt(0);
		}
		
		setLayout();
		long t2 = System.currentTimeMillis();
		
		Log.d("CITY-HALL-DEBUG", "time to draw: " + (t2-t1));
	}

	
	private LinearLayout getExpandAllButton()
	{
		LinearCellView ll = new LinearCellView(this);
		int sideOffset = (int) (4 * CompatibilityTester.compatibilityRatio);
		ll.setPadding(sideOffset, sideOffset, sideOffset, 0);
		ll.setBottomDivider(false);
		
		ViewGroup.LayoutParams ll_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(ll_params);
		
		ll.setGravity(Gravity.CENTER);
		
		ImageButton b = new ImageButton(this);
    	b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        b.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "expand_all_sections_btn"));
        b.setOnClickListener(new View.OnClickListener() {
			// Holds the toggle state across taps, starting collapsed; each tap flips only the
			// cells whose state matches it, so on the first tap only the collapsed cells expand.
			private boolean expanded = false;
			@Override
			public void onClick(View button) {
				// Runs the base click handling with no view before toggling.
				buttonAction(null);
				@SuppressWarnings("unchecked")
				ArrayList<BuildingCell> layouts = (ArrayList<BuildingCell>) mCells.clone();
				for(BuildingCell building : layouts) {
					if(building.mExpanded == expanded) {
						building.handleCellExpansion("expandButton", false);
					}
				}
				expanded = !expanded;
				ImageButton b = ((ImageButton) button);
				b.setBackgroundDrawable(ImageManager.getImageDrawable(b.getContext(), expanded ? "collapse_all_sections_btn" : "expand_all_sections_btn"));
			}
		});
        ll.addView(b);
		
		return ll;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void requestAction(HashMap<String, Object> results) {
		
		// Only during the tutorial and only for a result without an error does a successful build
		// of b_c complete the lumber mill step.
		if(!Tutorial.isComplete() && results.get("error") == null && results.get("Error") == null) {
			HashMap<String, Object> body = (HashMap<String, Object>) results.get("body");
			if(body != null) {
				if(body.get("BUILD_ACTION") != null && body.get("key") != null) {
					if("b_c".equals(body.get("key"))) {
						Tutorial.stepComplete(Tutorial.TUTORIAL_CITY_HALL_PLUS_LUMBERMILL);
					}
				} 
			}
		}
		
		// Every result then finishes any child activity started with request code 0 and rebuilds
		// the screen.
		finishActivity(0);
		doLayout();
	}

	public void buttonAction(Object sender) {
		super.onClick(null); 
	}

	/**
	 * After the name has been changed once, a new name goes to SpeedUpActivity as
	 * city_change_purchase; otherwise it is sent straight to api/change_village_name at immediate
	 * priority.
	 */
	private void changeName(String name)
	{
		if((Boolean) delegate.getCityModel().getProperty("mHasChangedCityName")) {        				
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("city_change_purchase", name);
			Intent intent = new Intent(CityHallActivity.this, SpeedUpActivity.class);
			intent.putExtra("extra", map);
			startActivity(intent);
		} else {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("name", name);
			Connection connection = new Connection(mCityHallBuilder, "base_server", "api/change_village_name", data);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}	
	}

	@Override
	protected int buildErrorDialog(HashMap<String, Object> results, Bundle bundle)
	{
		int ret = super.buildErrorDialog(results, bundle);
		
		// For a queue limit error, the dialog depends on the queue size. With 2 or fewer entries
		// the queue dialog is flagged with queue_limit, which dialogReceiver turns into a store
		// visit. With 3 or more, the no-extender dialog is shown.
		if(results.containsKey("reached_queue_limit")) {
			if(mCityHallBuilder.getQueue().size() <= 2) {
				ret = ValorDialog.QUEUE;
				bundle.putBoolean("queue_limit", true);
			} else {
				ret = ValorDialog.QUEUE_NO_EXTENDER;
			}
		}
		
		return ret;
	}

	@Override	
	public void onClick(View v)
	{
		// Stays true unless the tap is a build or demolish request, which the base handler does
		// not receive.
		boolean isBaseAction = true;
		if(v != null && (String.class.isInstance(v.getTag()))) {
			String tag = (String) v.getTag();
			HashMap<String, Object> data = null;
			
			if("change_name".equals(tag)) {
				// The new name is held on the view under the editText tag id.
				changeName(v.getTag(R.id.editText).toString());
				
			} else if("cancel_button".equals(tag)) {

				Bundle bundle = new Bundle();
				// The assignment id is held as a tag and must parse as an integer.
				bundle.putInt("assignment_id", Integer.parseInt(v.getTag(R.id.assignmentID).toString()));
				this.removeDialog(ValorDialog.CANCEL_QUEUE_ENTRY);
				this.showDialog(ValorDialog.CANCEL_QUEUE_ENTRY, bundle);

			} else if("details_button".equals(tag)) {
				
			} else if("speed_up".equals(tag)) {
				Intent intent = new Intent(this, SpeedUpActivity.class);
				int assignment_id = Integer.parseInt(v.getTag(R.id.assignmentID).toString());
				intent.putExtra("assignment_id", assignment_id);
				startActivity(intent);
				
			}
	
			else if(tag.startsWith("add_resources_for_")) {
				tag = tag.substring("add_resources_for_".length());
				Intent intent = new Intent(this, InstantResourceStoreActivity.class);
				intent.putExtra("resource_to_build", tag);
				View view = v;
				// Climbs the parents to the view whose class is exactly BuildingCell; if none is
				// found, nothing starts.
				while(view != null && !view.getClass().equals(BuildingCell.class)) {
					view = (View) view.getParent();
				}
				if(view != null) {
					CityHallBuilding building = ((BuildingCell) view).mData;
					intent.putExtra("resource_level_to_build", building.mNextLevel);
					startActivity(intent);
				}
	
			}
			
			else if(tag.startsWith("b_")) {
				SoundManager.playSound(R.raw.build);
				isBaseAction = false;
				data = new HashMap<String, Object>();
				data.put("BUILD_ACTION", 1);
				data.put("key", tag);
				
				boolean construct = mMenuSelection == 0;
				// Tab 0 sends api/expand and the other tab sends api/demolish, each with the
				// building key.
				String api = construct ? "api/expand" : "api/demolish";
				Connection connection = new Connection(mCityHallBuilder, "base_server", api, data);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
				
				CityModel cityModel = delegate.getCityModel();
				if(tag != null && tag.equals("b_hq") && cityModel != null) {
					CityHallBuilding building = cityModel.getBuilding(tag);
					if(building!= null) {
						int nextLevel = building.mNextLevel;
						// An analytics event is tracked only when the city hall is being
						// constructed to level 5.
						if(nextLevel == 5 && construct) {
							Discoverer.getInstance().trackEvent("city_hall_construct", Integer.valueOf(nextLevel).toString());
						}
					}
				}
				
			} 
			
		}
		
		if(isBaseAction) {
			super.onClick(v);
		}
	}

	@Override
	public void dialogReceiver(Bundle extras) {
		super.dialogReceiver(extras);
		// Nothing happens if the dialog was cancelled or brought no extras.
		if(!mDialogCancelled && extras != null) {
			if(extras.containsKey("queue_limit")) {
				Intent intent = new Intent(CityHallActivity.this, StoreDetailActivity.class);
	    		// The queue_limit flag set in buildErrorDialog opens store item 4.
	    		intent.putExtra("store_item_id", "4");
	    		skipNextMusicResume = true;
	    		startActivity(intent);
			} else if(extras.getInt("which_dialog") != ValorDialog.QUEUE_NO_EXTENDER){
				if(!extras.getString("title").equals("ERROR") && extras.containsKey("assignment_id")) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("assignment_id", extras.getInt("assignment_id"));
					Connection connection = new Connection(mCityHallBuilder, "base_server", "api/cancel_expand", data);
					skipNextMusicResume = true;
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
				}
			}
		}
	}

}
