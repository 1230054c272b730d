/*
 * Shows the player's cities in the current world, ten per page, under a header with login, city
 * count and total points, and marks each listed city that has incoming attacks with a badge.
 * onCreate hands a PortalAdapter to the base activity. doLayout builds the title bar, header, city
 * rows and pagination bar from the delegate's data list, and arrangeMainContainers then places the
 * pagination bar after the scroll view. onClick routes taps by view tag to player details,
 * entering a city, returning to the worlds list or paging. Refreshes and page changes send
 * village/get requests answered through the adapter, and doLayout works out the page to show from
 * the overviews data.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class PortalActivity extends PMActivity {
	
	/**
	 * Created only when the intro is not starting and shared with the base class through
	 * pmAdapter; every request sent from this screen delivers its response to it.
	 */
	PortalAdapter mAdapter;
	
	/**
	 * Page size: page p covers list indices p*10 through p*10+9, so page 2 holds indices 20 to 29.
	 */
	private final static int CITIES_PER_PAGE = 10;
	/**
	 * Zero-based page, sent as overviews_page in refresh and city requests and reassigned by
	 * doLayout from the overviews data.
	 */
	private int currPage = 0;
	
	private PaginationView mPaginationView;
	private TitleBar mTitleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
				
		// With the intro starting no adapter is made, and onResume and onDestroy skip their
		// adapter and title bar work on the same flag.
		if(!mStartingIntro){
			mAdapter = new PortalAdapter(this);	
						
			pmAdapter = mAdapter;
			addChatBar = false;
		
		}
	}
	
	public void onResume(){
		super.onResume();
		
		if(!mStartingIntro){
			// Pushes the delegate's current data list through the adapter on every resume, with no
			// connection error, so the title and subtitle follow the latest config.
			mAdapter.updateData(delegate.getDatalist(), false);
		}
	}
	
	
	protected void onDestroy() {
		super.onDestroy();
		// Precondition: doLayout has run, because only doLayout assigns mTitleBar.
		if(!mStartingIntro){
			mTitleBar.cleanUp();
		}
	}
	
    public void onStop(){  	
    	super.onStop();
    }
	

	public void refreshAction(HashMap<String, Object> body) {
		// A null body is replaced with a fresh map so the keys below can still be added.
		if(body == null) {
			body = new HashMap<String, Object>();
		}
		
		// spin is put in before the base refresh runs, while overviews_page and skip_error are
		// added only afterwards, for this activity's own request.
		body.put("spin","1");
		
		super.refreshAction(body);
		
		body.put("overviews_page", currPage);
		body.put("skip_error", 1);
		// Asks village/get again for the page now shown, at background priority, with the response
		// going to mAdapter.
		Connection connection = new Connection(mAdapter, "base_server", "village/get", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);			
	}
	
	
	@Override
	protected void doLayout(){
		
		super.doLayout();
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		// doLayout can run again on the same activity, so the old title bar is cleaned up and
		// dropped before the new one replaces it.
		if(mTitleBar != null){
			mTitleBar.cleanUp();
			mTitleBar = null;
		}
		
		mTitleBar = new TitleBar(this, mAdapter.getTitle(), PMTime.timeDelta, "co_list_back_worlds_btn", mAdapter.getSubtitle());
		mContentView.addView(mTitleBar);
		
		// villages holds the ids in row order; new_overviews maps an id string to an overview
		// holding a village map and optionally an incoming-attack count.
		ArrayList<Object> villages = (ArrayList<Object>)delegate.getDatalist().get("villages");
		
		HashMap<String, HashMap<String, Object>> overviews = (HashMap<String, HashMap<String, Object>>) delegate.getDatalist().get("new_overviews");
		
		int numberOfCities = 0;
		
		// If either is missing, no header or rows are built, numberOfCities stays 0 and no
		// pagination bar is made.
		if(villages != null && overviews != null) {
			
			// the page to show is the one holding the first village with an overview
			for(String testValue : overviews.keySet()) {
				
				// Keys are tried in HashMap iteration order. The first one whose parsed integer
				// equals a village id sets currPage, and keys with no matching village are
				// skipped. A match at index 23 gives currPage 23 / 10 = 2.
				int i = 0;
				int testA = Integer.parseInt(testValue);
				int index = -1;
				
				for(i = 0; i < villages.size(); i++) {
					int testB = Integer.parseInt(villages.get(i).toString()); 
					if(testA == testB) {
						index = i;
						break;
					}
				}
				
				if(index >= 0) {
					currPage = index / CITIES_PER_PAGE;
					break;
				}
			}

			numberOfCities = villages.size();
		
			TextCell textCell = new TextCell(this,false,null,true,1);
			textCell.setBackgroundDrawable(ImageManager.getImageDrawable(this, "co_list_name_banner_new_bg"));
			// The label is singular unless the count is above 1, giving for example "(12 Cities)"
			// or "(1 City)".
			textCell.setLeftText(String.format("%s (%d %s)", 
												delegate.getUser_2().getLogin(),
												numberOfCities,
												numberOfCities > 1 ? "Cities" : "City"));
			
			textCell.setRightText(TextFormatting.addCommaForThousands(delegate.getDatalist().get("total_points").toString()) + "P");
			
			textCell.setTextColor(Color.WHITE);
		
			textCell.setFontSize(ValorFontSize.kSubHeader.mSize);
			textCell.setTypeface(ValorTypeface.getTrajan());
			
			textCell.setOnClickListener(this);
			// The tag sends header taps to the player-details branch of onClick.
			textCell.setTag("player_info");
			
			mContentView.addView(textCell);
			
			String incoming = "num_incoming_attacks_current";
			
			// 4 scaled by the compatibility ratio and truncated: a ratio of 1.5 gives 6, and city
			// rows then get a top margin of 12.
			int padding = (int)(4f * CompatibilityTester.compatibilityRatio);
			
			// Walks only the current page's slice, stopping at the list end: with 25 cities and
			// currPage 2, i runs from 20 to 24.
			for(int i = (currPage * CITIES_PER_PAGE); i < ((currPage + 1) * CITIES_PER_PAGE) && i < numberOfCities; i++) {
				int villageIncomingAttacks = 0;
				
				String villageKey = villages.get(i).toString();
				
				HashMap<String, Object> overview = overviews.get(villageKey.toString());
				
				// A village with no entry in new_overviews still gets a row if it is the data
				// list's village or oldvillage. An overview wrapping that map is built, stored
				// back into overviews for later layouts, and given the top-level incoming-attack
				// count. If both match, the oldvillage one is kept.
				if(overview == null) {
					// look for the overview data in the new village
					
					HashMap<String, Object> currVillage = (HashMap<String, Object>) delegate.getDatalist().get("village");
					
					if(currVillage != null) {
						String vid = currVillage.get("id").toString();
						
						if(vid.equals(villageKey)) {
							overview = new HashMap<String, Object>();
							overview.put("village", currVillage);
							overviews.put(villages.get(i).toString(), overview);
							
							Object income = delegate.getDatalist().get( incoming);
							
							if(income != null) {
								overview.put(incoming, income);
							}
						}
					}
					
					currVillage = (HashMap<String, Object>) delegate.getDatalist().get("oldvillage");
					
					if(currVillage != null) {
						String vid = currVillage.get("id").toString();
						
						if(vid.equals(villageKey)) {
							overview = new HashMap<String, Object>();
							overview.put("village", currVillage);
							overviews.put(villages.get(i).toString(), overview);
							
							Object income = delegate.getDatalist().get( incoming);
							
							if(income != null) {
								overview.put(incoming, income);
							}
						}
					}
				}
				
				// A village still without an overview after the fallback gets no row.
				if(overview != null) {
					
					Object income = overview.get(incoming);
					
					if(income != null) {
						villageIncomingAttacks = Integer.parseInt(income.toString());
					}				
				
					HashMap<String, Object> village = (HashMap<String, Object>)overview.get("village");
			
					FrameLayout frame = null;
					
					// The badge frame is built only for a positive count; otherwise frame stays
					// null and the row is made without it.
					if(villageIncomingAttacks > 0) {
						
						frame = new FrameLayout(this);
					 	LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					 	frameParams.gravity = Gravity.CENTER;
					 	frameParams.setMargins(10, 5, 0, 5);
					 	frame.setLayoutParams(frameParams);
					 	
					 	ImageView image = new ImageView(this);
					 	image.setBackgroundDrawable(ImageManager.getImageDrawable(this,"badge_attack"));
					 	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						params.gravity = Gravity.CENTER;
						image.setLayoutParams(params);
						frame.addView(image);
						
						TextView tv = new TextView(this);
						tv.setTextColor(Color.WHITE);
						tv.setText(Integer.toString(villageIncomingAttacks));
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
						tv.setTypeface(ValorTypeface.getTrebuchet());
						
						FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
						params1.gravity = Gravity.CENTER;
						params1.bottomMargin = 2;
						tv.setLayoutParams(params1);
						frame.addView(tv);
					 	
					}
					
					
					textCell = new TextCell(this,false,null,false,0,frame);
					
					LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					cellParams.topMargin = padding * 2;
					textCell.setLayoutParams(cellParams);
					textCell.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "q_head_textured_collapsed_bg"));
				
					// The display name may sit under name or city_name, and name wins when both
					// are present.
					Object city_name = village.get("name");
					
					if(city_name == null) {
						city_name = village.get("city_name");
					}
					
					textCell.setLeftText(String.format("%s (%s) R%s",
						city_name.toString(),
						village.get("coords").toString(), 
						village.get("continent").toString()));
					textCell.setRightText(TextFormatting.addCommaForThousands(village.get("points").toString()) + "P");
					
					textCell.setTextColor(Color.WHITE);
					
					textCell.setLeftTextPadding((int)(padding * 1.5),padding,padding,padding);
					textCell.setRightTextPadding(0, 0, (int)(padding * 1.5), 0);
					textCell.setDividerState(new DividerState(false,false));
					textCell.setOnClickListener(this);
					textCell.setTag("go_to_city");
					// The village id is stored under R.id.villageID so onClick can read it back
					// from the tapped row.
					textCell.setTag(R.id.villageID, village.get("id").toString());
					textCell.setArrowVisibility(View.GONE);
					
					// City rows go into mCellLayout, while the title bar and header were added
					// straight to mContentView.
					mCellLayout.addView(textCell);
				}
				
			}
		}
		
		// A pagination bar appears only for more than ten cities; otherwise mPaginationView is
		// nulled so arrangeMainContainers adds nothing.
		if(numberOfCities > CITIES_PER_PAGE){
			
			// Zero-based index of the last page: 25 cities give (25 - 1) / 10 = 2, so three pages,
			// and exactly 20 give 1.
			int lastPage = (numberOfCities - 1) / CITIES_PER_PAGE;
			
			
			mPaginationView = new PaginationView(this, "%d/%d"); 
			// The bar shows one-based numbers, so currPage 2 with lastPage 2 reads "3/3".
			mPaginationView.setPage(currPage + 1);
			mPaginationView.setTotalPages(lastPage + 1);
			mPaginationView.updateText();
			// All buttons are enabled first; then first and previous are disabled on page 0, and
			// next on the last page.
			mPaginationView.enableGotoFirst();
			mPaginationView.enableGotoPrev();
			mPaginationView.enableGotoNext();
			mPaginationView.setOnClickListenerForButtons(this);
			
			if(currPage == 0) {
			
				mPaginationView.disableGotoFirst();
				mPaginationView.disableGotoPrev();
			} 
			
			if(currPage >= lastPage) {
				mPaginationView.disableGotoNext();
			}
			
			LinearLayout.LayoutParams paginationLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paginationLayoutParams.setMargins(0, pad, 0, 0);
			
			mPaginationView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "bg_navbar"));
			mPaginationView.setLayoutParams(paginationLayoutParams);
		} else {
			mPaginationView = null;
		}

				
		setLayout();
	}

	@Override
	protected void arrangeMainContainers(){
		// Weight 1 lets the scroll view take the leftover height, leaving room for the pagination
		// bar, which is added after the base containers.
		mScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		super.arrangeMainContainers();
		if(mPaginationView != null){
			mContentView.addView(mPaginationView);
		}

	}
	

	
	@Override
	public void onClick(View v){
		
		super.onClick(v);
		
		if(v != null){
						
			Object tag = v.getTag();
			
			if("player_info".equals(tag)){// show the player's details
			
				// Requests maps/user for the logged-in player at immediate priority, with
				// new_intent naming PlayerDetailsActivity.
				HashMap<String, Object> body = new HashMap<String, Object>();
				body.put("new_intent",PlayerDetailsActivity.class);		
				body.put("target_uid", delegate.getUser_2().getUID());
				
				Connection connection = new Connection(mAdapter, "base_server", "maps/user", body);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);

			} else if("go_to_city".equals(tag)) { 
				
				String vid = v.getTag(R.id.villageID).toString();
				
				// Tapping the city already loaded skips the network: GCOActivity is brought back
				// with CLEAR_TOP and no animation.
				if(vid.equals((String)delegate.getCityModel().getProperty("mVID"))){
					Intent intent = new Intent(this, GCOActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("no_animation", true);
					startActivity(intent);
					return;
				}
				
				
				// switchCity tells whether the world already holds this city. If it does,
				// GCOActivity starts with update_gco; if not, village/get fetches the city, with
				// the current page and GCOActivity with CLEAR_TOP as the target.
				boolean storedCity = ValorApplication.getApplication().getWorld().switchCity(vid);
				
				if(storedCity) {
					Intent intent = new Intent(this, GCOActivity.class);
					intent.putExtra("update_gco", 1);
					startActivity(intent);
				} else {
					HashMap<String, Object> body = new HashMap<String, Object>();
					body.put("new_intent",GCOActivity.class);
					body.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);		
					body.put("vid", vid);
					body.put("overviews_page", currPage);
					body.put("no_animation", 1); 
					
	
					Connection connection = new Connection(mAdapter, "base_server", "village/get", body);
	
					ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);				
				}
			
			} else if("title_bar_left_button".equals(tag)) { 
				// Records the saved world id as the last world and marks the player as outside any
				// world before returning to the worlds list with fade animations.
				delegate.lastWorld = ValorApplication.getSavedWID();
				delegate.inWorld = false;
				
				Intent worldsIntent = new Intent(this, WorldsActivity.class);
				worldsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				worldsIntent.putExtra("in_animation",android.R.anim.fade_in);
				worldsIntent.putExtra("out_animation",android.R.anim.fade_out);
				
				startActivity(worldsIntent);
			} else if("PAGINATION_GOTO_NEXT".equals(tag)){
				// Page buttons only send a request; currPage is left as is here, and doLayout sets
				// it from the overviews data.
				goToPage(currPage + 1);
			} else if("PAGINATION_GOTO_PREV".equals(tag)) {
				goToPage(currPage - 1);
			}else if("PAGINATION_GOTO_FIRST".equals(tag)){
				goToPage(0);
			}
		}
	}
	
	void goToPage(int page){
		HashMap<String, Object> body = new HashMap<String, Object>();
		
		body.put("overviews_page", page);
		
		Connection connection = new Connection(mAdapter, "base_server", "village/get", body);
				
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);		
	}
}
