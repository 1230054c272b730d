/*
 * Shows one page of a leaderboard and lets the user page through it, change filters, and open a
 * ranked player's or guild's profile. The adapter is filled from the launching intent's extra and
 * later from server replies; it holds the rows, the user's own rank, the visible rank range and
 * the page counts. doLayout rebuilds the whole screen from that data plus the filter and tab flags
 * kept here. Filter choices, pagination buttons and the my-rank button all send a rankings/show
 * request with the same three filter keys, and mAdapter receives the reply. The my-rank button
 * either scrolls at once or sets mScrollToMyRank, so that a later requestAction scrolls when the
 * rank is visible.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public  class RankingActivity extends PMActivity {

	/**
	 * Holds the current page's ranking data. It is set in onCreate and read by most layout and
	 * request methods, so they rely on it having been assigned.
	 */
	private RankingAdapter		mAdapter;
	/**
	 * Created anew by each doLayout through createPaginationFooter and then used by
	 * updatePagination, so it tracks the latest rebuild.
	 */
	private PaginationView 		mPaginationView;
	/**
	 * Set when the my-rank button asks for the page that holds the user's rank. requestAction then
	 * scrolls to that row, and scrollToMyRank clears the flag.
	 */
	private boolean				mScrollToMyRank = false;
	/**
	 * At most one of the three expansion flags is true. The tab branches in onClick either set
	 * only the tapped one or clear all three, and createRankingFilterLayout shows filter rows only
	 * for the true one.
	 */
	private boolean				mExpandedGlobalTab = false;
	private boolean				mExpandedPlayerTab = false;
	private boolean				mExpandedPointsTab = false;
	
	/**
	 * Three groups of mutually exclusive choices: global/regional, player/guild, and
	 * points/KSA/KSD/KST. Each checkbox listener turns one member of its group on and the others
	 * off. Only mGlobal, mPlayer and the score flags feed requests; mRegional and mGuild only pick
	 * checkbox images.
	 */
	private boolean				mGlobal = true;
	private boolean				mRegional = false;
	private boolean				mPlayer = true;
	private boolean				mGuild = false;
	private boolean				mPoints = true;
	private boolean				mKsa = false; //Kill Score as Attacker
	private boolean				mKsd = false; //Kill Score as Defender
	private boolean				mKst = false; //Kill Score Total
	
	/**
	 * Tab labels double as tab tags, and onClick matches a tapped view's tag against their current
	 * values. Filter listeners rename them; for example, choosing Guild makes the player tab read
	 * and match Guild after the next layout.
	 */
	protected String mGlobalText = "Global";
	protected String mPlayerText = "Player";
	protected String mPointsText = "Points";
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is only created when mStartingIntro is false. The intent must carry a
		// Serializable HashMap under the key extra, which the adapter loads as its first data.
		if(!mStartingIntro) {
			// Init callback/delegate functions.
			mAdapter = new RankingAdapter(this);
			// The same adapter is also stored in the inherited pmAdapter.
			this.pmAdapter = mAdapter;
			
			// Unmarshall extra.
			mAdapter.updateData((HashMap<String, Object>)getIntent().getExtras().getSerializable("extra"),
					false);
		}
	}
	
	@Override
	public void requestAction(HashMap<String, Object> data) {
		super.requestAction(data);
		
		// Runs after the superclass has handled the data. A scroll set up by the my-rank button
		// fires only when the user's rank lies inside the visible range; otherwise the flag stays
		// set for a later call.
		if(mScrollToMyRank
		   && mAdapter.mFirstVisibleRank <= mAdapter.mRank
		   && mAdapter.mRank <= mAdapter.mLastVisibleRank)
			scrollToMyRank();
	}
	@Override
	public void menuButtonAction(int mode)
	{
		/*
		 * Menu button presses are ignored here; this overrides the superclass behaviour.
		 */
	}
	

	/**
	 * Builds one four-column row from a result entry: rank, name, score, and a count paired with
	 * an arrow. rank and score must be present or toString throws, and user_info must be a map.
	 * Column weights match doRankHeader, so the header and the rows line up.
	 */
	@SuppressWarnings("unchecked")
	LinearCellView doRankRow(HashMap<String, Object> hash) {

		// Padding scales with the device ratio and is truncated to an int; for example, a ratio of
		// 1.5 gives 6 px and 1.3 gives 5 px.
		int padding = (int)(4 * CompatibilityTester.compatibilityRatio);
		// Create ranking row.
		LinearCellView ret = new LinearCellView(this);
		ret.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				   										   LayoutParams.WRAP_CONTENT));
		ret.setPadding(padding, padding, padding, padding);
		
		// Add rank.
		TextView rankTV = new TextView(this);
		LinearLayout.LayoutParams rankTVParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		rankTV.setLayoutParams(rankTVParams);
		rankTV.setText(hash.get("rank").toString());
		rankTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		rankTV.setTypeface(ValorTypeface.getTrebuchet());
		rankTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		ret.addView(rankTV);
		
		// User info holds either player or guild details
		HashMap<String, Object> userInfo = (HashMap<String, Object>)hash.get("user_info");
		// Add name/guild
		TextView nameTV = new TextView(this);
		LinearLayout.LayoutParams nameTVParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.8f);
		nameTV.setLayoutParams(nameTVParams);
		// Player entries carry login and guild entries carry gname. login wins if both exist, and
		// not found is shown when neither does.
		if(userInfo.containsKey("login")) {
			nameTV.setText(userInfo.get("login").toString());
		} else {
			if(userInfo.containsKey("gname")) {
				nameTV.setText(userInfo.get("gname").toString());
			} else {
				nameTV.setText("not found");
			}
		}
		nameTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		nameTV.setTypeface(ValorTypeface.getTrebuchet());
		nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		ret.addView(nameTV);
		
		// Add points
		TextView pointsTV = new TextView(this);
		LinearLayout.LayoutParams pointsTVParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		pointsTV.setLayoutParams(pointsTVParams);
		// The score is shown with thousands separators added by TextFormatting.
		pointsTV.setText(TextFormatting.addCommaForThousands(hash.get("score").toString()));
		pointsTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		pointsTV.setTypeface(ValorTypeface.getTrebuchet());
		pointsTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		ret.addView(pointsTV);
		
		// need LinearLayout with content on left + diggable ">" on right
		
		LinearLayout citiesDiggablePair = new LinearLayout(this);
		citiesDiggablePair.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
		
		TextView citiesTV = new TextView(this);
		LinearLayout.LayoutParams citiesTVParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		citiesTV.setLayoutParams(citiesTVParams);
		// The last column uses the same fallback: village count for players, member count for
		// guilds, blank otherwise.
		if(userInfo.containsKey("num_villages")) {
			citiesTV.setText(userInfo.get("num_villages").toString());
		} else {
			if(userInfo.containsKey("num_members")) {
				citiesTV.setText(userInfo.get("num_members").toString());
			} else {
				citiesTV.setText("");
			}
		}
		citiesTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		citiesTV.setTypeface(ValorTypeface.getTrebuchet());
		citiesTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		citiesDiggablePair.addView(citiesTV);
		
		// The arrow gets zero weight, so it keeps its own width and the weighted count takes the
		// rest of the pair.
		ImageView diggable = new ImageView(this);
		LinearLayout.LayoutParams diggableParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0);
		diggableParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		diggable.setLayoutParams(diggableParams);
		diggable.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		diggable.setScaleType(ScaleType.CENTER);
		citiesDiggablePair.addView(diggable);
		
		ret.addView(citiesDiggablePair);
		
		return ret;
	}
	
	/**
	 * Builds the column header with the same padding, weights and arrow slot as doRankRow, so the
	 * header columns align with the rows below.
	 */
	View doRankHeader() {

		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		// Add header row.
		LinearCellView ret = new LinearCellView(this);
		ret.setPadding(pad, pad, pad, pad);
		ret.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				   										   LayoutParams.WRAP_CONTENT));


		
		// The four lookups below need at least four headings. A shorter array is replaced by
		// English defaults, which are then translated like any other heading.
		if(mAdapter.mHeadings.length < 4) {
			mAdapter.mHeadings = new String[] {"Rank", "Name", "Points", "Cities"};
		}
		
		// Add 1st column
		TextView rankTV = new TextView(this);
		LinearLayout.LayoutParams rankTVParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		rankTV.setLayoutParams(rankTVParams);
		rankTV.setText(Translator.translate(mAdapter.mHeadings[0]));
		rankTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		rankTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		rankTV.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(rankTV);

		// Add 2nd column
		TextView nameTV = new TextView(this);
		LinearLayout.LayoutParams nameTVParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.8f);
		nameTV.setLayoutParams(nameTVParams);
		nameTV.setText(Translator.translate(mAdapter.mHeadings[1]));
		nameTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		nameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		nameTV.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(nameTV);

		// Add 3rd column
		TextView pointsTV = new TextView(this);
		LinearLayout.LayoutParams pointsTVParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		pointsTV.setLayoutParams(pointsTVParams);
		pointsTV.setText(Translator.translate(mAdapter.mHeadings[2]));
		pointsTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		pointsTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		pointsTV.setTypeface(ValorTypeface.getTrebuchet());
		ret.addView(pointsTV);

		// Add 4th column
		LinearLayout citiesDiggablePair = new LinearLayout(this);
		citiesDiggablePair.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		
		TextView citiesTV = new TextView(this);
		citiesTV.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
		citiesTV.setText(Translator.translate(mAdapter.mHeadings[3]));
		citiesTV.setTextColor(this.getResources().getColor(R.color.newScrollColor));
		citiesTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		citiesTV.setTypeface(ValorTypeface.getTrebuchet());
		citiesDiggablePair.addView(citiesTV);
		
		// make invisible diggable arrow, to make sure header is same width as rank rows
		ImageView diggable = new ImageView(this);	
		LinearLayout.LayoutParams diggableParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,0);
		diggableParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		diggable.setLayoutParams(diggableParams);
		diggable.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		diggable.setScaleType(ScaleType.CENTER);
		diggable.setVisibility(android.view.View.INVISIBLE);
		citiesDiggablePair.addView(diggable);
		
		ret.addView(citiesDiggablePair);

		return ret;
	}
	
	/**
	 * Rebuilds the whole screen. Into mCellLayout go, in order, the tab row, any expanded filter
	 * rows, the pagination footer, the header, then the result rows. scrollToMyRank depends on the
	 * rows being the last children. Tab taps call this method again to redraw with the new
	 * expansion state.
	 */
	@Override
	protected void doLayout() {
		super.doLayout();
		
		/* Allow back */
		mTitleBar = new TitleBar(this, Translator.translate("rankings"),
				PMTime.timeDelta, canGoBack, true);
		// The title bar and divider go straight into mContentView, above the cell list that holds
		// everything else.
		mContentView.addView(mTitleBar);
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		/* overlay graphic */
		ImageView rankTopDiv = new ImageView(this);
		rankTopDiv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		rankTopDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(rankTopDiv);
		
		/* filter rows */
		createRankingFilterLayout();
		
		/* Add pagination. */
		createPaginationFooter();
		
		// Add header.
		View rankHeader = doRankHeader();
		mCellLayout.addView(rankHeader);
		
		// Add rows.
		if(mAdapter.mResults.size() > 0)
		{
			// row is the entry's index in mResults, stored in the tag so onClick can recover the
			// entry; for example, the fourth row is tagged RANKING_ENTRY_3.
			int row = 0;
			for (HashMap<String, Object> hash : mAdapter.mResults) {
				LinearCellView rowView = doRankRow(hash);
				rowView.setTag("RANKING_ENTRY_" + row);
				rowView.setOnClickListener(this);
				
				// Highlight owner's row.
				int thisRowsRank = (Integer)hash.get("rank");
				if(thisRowsRank == mAdapter.mRank)
				{
					rowView.setBackgroundColor(Color.WHITE);
					// White at alpha 25 of 255, about 10% opacity, gives the user's own row a
					// faint tint.
					rowView.getBackground().setAlpha(25);
				}
				mCellLayout.addView(rowView);
				row++;
			}
		} else {
			// With no results, a single message line replaces the rows; the header above it is
			// still shown.
			TextView rankingsUnavailabe = new TextView(this);
			rankingsUnavailabe.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			rankingsUnavailabe.setText(Translator.translate("rankings_header_cities"));
			rankingsUnavailabe.setTextColor(this.getResources().getColor(R.color.newScrollColor));
			rankingsUnavailabe.setTypeface(ValorTypeface.getTrebuchet());
			mCellLayout.addView(rankingsUnavailabe);
		}
		
		// Update pagination.
		updatePagination();
		
		/* Set layout. */
		setLayout();
		

	}
	
	/**
	 * Adds the three-tab row and, under the one expanded tab, that tab's filter rows with their
	 * checkbox listeners. Each listener ignores taps on the option that is already active.
	 * Otherwise it switches its group, relabels the tab, and requests fresh data.
	 */
	private void createRankingFilterLayout(){
		
		/* tabs creation */
		LinearLayout tabRow = new LinearLayout(this);
		tabRow.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tabRow.setLayoutParams(tabParams);
		
		// Tabs are tagged with their current labels, so onClick can match taps against
		// mGlobalText, mPlayerText and mPointsText.
		String[] tabs = new String[] {mGlobalText, mPlayerText, mPointsText};
		for(String tabText : tabs) {
			LinearLayout tab = getTab(tabText);
			tab.setTag(tabText);
			tab.setOnClickListener(this);
			tabRow.addView(tab);
		}
		
		mCellLayout.addView(tabRow);
		
		/* filter creation and click handling latches are LinearLayouts*/
		if(mExpandedGlobalTab) {
			
			// The expanded tab gets the pressed background; findViewWithTag locates it by the same
			// label tag.
			View v = tabRow.findViewWithTag(mGlobalText);
			v.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn_d"));
			
			// Within each filter row the button is found by its fixed checkbox tag, so that a
			// listener is attached to that button only.
			LinearLayout filterRow = getFilterRow("Global", mGlobal);
			View checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Tapping the option that is already checked does nothing, so no duplicate
					// request is sent.
					if(!mGlobal) {
						mGlobal = true;
						mRegional = false;
						mGlobalText = "Global";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
			filterRow = getFilterRow("Regional", mRegional);
			checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mRegional) {
						mGlobal = false;
						mRegional = true;
						// The regional label is R followed by the city model's continent property,
						// so the global tab's text and tag change with it.
						mGlobalText = "R" + delegate.getCityModel().getProperty("mContinent");
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
		}
		
		if(mExpandedPlayerTab) {
			
			View v = tabRow.findViewWithTag(mPlayerText);
			v.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn_d"));
			
			LinearLayout filterRow = getFilterRow("Player", mPlayer);
			View checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mPlayer) {
						mGuild = false;
						mPlayer = true;
						mPlayerText = "Player";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
			filterRow = getFilterRow("Guild", mGuild);
			checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mGuild) {
						mPlayer = false;
						mGuild = true;
						mPlayerText = "Guild";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
		}
		
		// Choosing any score option clears the other three, so getScoreType's chain returns the
		// chosen one.
		if(mExpandedPointsTab) {
			
			View v = tabRow.findViewWithTag(mPointsText);
			v.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn_d"));
			
			LinearLayout filterRow = getFilterRow("Points", mPoints);
			View checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mPoints) {
						mPoints = true;
						mKsa = false;
						mKsd = false;
						mKst = false;
						mPointsText = "Points";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
			filterRow = getFilterRow("Kill Score as Attacker", mKsa);
			checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mKsa) {
						mPoints = false;
						mKsa = true;
						mKsd = false;
						mKst = false;
						mPointsText = "KSA";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
			filterRow = getFilterRow("Kill Score as Defender", mKsd);
			checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mKsd) {
						mPoints = false;
						mKsa = false;
						mKsd = true;
						mKst = false;
						mPointsText = "KSD";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
			filterRow = getFilterRow("Kill Score Total", mKst);
			checkbox = filterRow.findViewWithTag("checkbox");
			checkbox.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!mKst) {
						mPoints = false;
						mKsa = false;
						mKsd = false;
						mKst = true;
						mPointsText = "KST";
						callServerUpdateView();
					}
				}
			});
			mCellLayout.addView(filterRow);
		}
	}
	
	/**
	 * Picks the request's score key by checking points, then KSA, KSD and KST in that order. Since
	 * the listeners always leave exactly one of these set, the empty fallback is not reached
	 * through them.
	 */
	private String getScoreType(){
		return mPoints ? "score" : mKsa ? "ksa" : mKsd ? "ksd" : mKst ? "kst" : "";
	}
	
	/**
	 * Sends the three filter keys to rankings/show without a page number, and mAdapter receives
	 * the reply. For example, Regional + Guild + KST sends continent, guild and kst.
	 */
	private	void callServerUpdateView(){
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("lb_type", (mGlobal) ? "global" : "continent");
		data.put("lb_class", (mPlayer) ? "user" : "guild");
		data.put("lb_info", getScoreType());
		Connection	connection = new Connection(mAdapter, "base_server", "rankings/show", data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Builds one filter option row: the translated name on the left and a checkbox image button on
	 * the right, shown on or off according to buttonOn.
	 */
	private LinearCellView getFilterRow(String name, boolean buttonOn){
		
		/* filter row Init */
		LinearCellView filterRow = new LinearCellView(this);
		filterRow.setGravity(Gravity.CENTER_VERTICAL);
		filterRow.setOrientation(LinearLayout.HORIZONTAL);
		filterRow.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_bg"));
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		filterRow.setLayoutParams(rowParams);
		
		/* filter name */		
		TextView filter =  new TextView(this);
		LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1);
		filter.setLayoutParams(filterParams);
		filter.setText(Translator.translate(name));
		filter.setGravity(Gravity.CENTER_VERTICAL);
		filter.setPadding(pad, 0, 0, 0);
		filter.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		filter.setTypeface(ValorTypeface.getTrebuchet());
		filter.setTextColor(Color.BLACK);
		filterRow.addView(filter);
		
		/* button */
		ImageButton button = new ImageButton(this);
		if(buttonOn)
			button.setImageDrawable(ImageManager.getButtonDrawable(this, "checkbox_on_btn"));
		else 
			button.setImageDrawable(ImageManager.getButtonDrawable(this, "checkbox_off_btn"));
		
		button.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		// Every filter row uses this same tag, so lookups must be made on the row itself and not
		// on the whole list.
		button.setTag("checkbox");
		button.setLayoutParams(buttonParams);
		filterRow.addView(button);
		
		return filterRow;
	}

	/**
	 * Builds a tab with weight 1, so the three tabs share the row width equally. The label shown
	 * is translated, but the tag keeps the untranslated text that onClick compares.
	 */
	private LinearLayout getTab(String text) {
		LinearLayout tab= new LinearLayout(this);
		tab.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "rankings_filter_btn"));

		tab.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams tabsParam = new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT,
																						LayoutParams.WRAP_CONTENT, 1);
		tab.setGravity(Gravity.CENTER_VERTICAL);
		tab.setTag(text);
		tab.setLayoutParams(tabsParam);
		
		TextView textView = new TextView(this);
		textView.setText(Translator.translate(text));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(pad, 0, 0, 0);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		textView.setTypeface(ValorTypeface.getTrebuchetBold());
		textView.setTextColor(Color.BLACK);
		
		tab.addView(textView);
		
		return tab;
	}
	
	/**
	 * Adds the pagination bar with a my-rank button. The bar's buttons report to this activity,
	 * whose onClick dispatches them by tag.
	 */
	void createPaginationFooter() {
		
		int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		
		
		/* specific to ranking layout */		
		Button button = new Button(this);
		// The translated template receives the user's rank as its single argument.
		button.setText(String.format(Translator.translate("rankings_my_rank"), mAdapter.mRank));
		button.setTypeface(ValorTypeface.getTrebuchet());
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		button.setTextColor(Color.WHITE);
		button.setShadowLayer(0.1f , 0 , -1f, Color.argb(204, 0, 0, 0));
		button.setBackgroundDrawable(ImageManager.getImageDrawable(this, "my_rank_btn"));
		button.setTag("RANKING_MY_RANK");
		button.setOnClickListener(this);
	
		// First, previous, next and the page indicator are enabled here; updatePagination then
		// disables the buttons that cannot move from the current page.
		mPaginationView = new PaginationView(this, "%d/%d", button);
		
		// 1st.
		mPaginationView.enableGotoFirst();
		
		// Prev.
		mPaginationView.enableGotoPrev();
		
		// Next.
		mPaginationView.enableGotoNext();
		
		// Enable textview page number indicator
		mPaginationView.enableTextView();
		
		// Tell pagination who will listen to its button hits.
		mPaginationView.setOnClickListenerForButtons(this);
		
		// Append pagination UI.
		LinearLayout.LayoutParams paginationLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
		paginationLayoutParams.setMargins(0, pad, 0, pad);
		this.mPaginationView.setBackgroundDrawable(
				ImageManager.getImageDrawable(this, "bg_navbar"));
		mPaginationView.setLayoutParams(paginationLayoutParams);
		
		mCellLayout.addView(mPaginationView);
	}
	
	/**
	 * Scrolls only when the rank is on the shown page; otherwise it does nothing and leaves
	 * mScrollToMyRank as it is.
	 */
	void scrollToMyRank() {
		if(mAdapter.mRank >= mAdapter.mFirstVisibleRank 
				&& mAdapter.mRank <= mAdapter.mLastVisibleRank) {

			// The rows are the last children of mCellLayout, after the tabs, filters, pagination
			// and header. For example, rank 25 with a first visible rank of 21 is the fifth row.
			final int numItemsToMyRank = mCellLayout.getChildCount() - mAdapter.mResults.size() + mAdapter.mRank - mAdapter.mFirstVisibleRank;
			// Posting defers the scroll until pending layout is done, so getTop reflects the
			// position of the freshly added row.
			mScrollView.post(new Runnable() {
				public void run() {
					mScrollView.scrollTo(0, mCellLayout.getChildAt
							(numItemsToMyRank).getTop());
				}
			});
				
			// Cleared only once a scroll has been scheduled, so a pending request can still scroll
			// if a later reply covers the rank.
			mScrollToMyRank = false;
		}
	}

	/**
	 * Copies the page state from the adapter into the bar and gates its buttons. For example, page
	 * 1 of 5 disables first and previous, page 5 of 5 disables next, and page 1 of 1 disables all
	 * three.
	 */
	void updatePagination() {
		mPaginationView.setPage(mAdapter.mPageNum);
		mPaginationView.setTotalPages(mAdapter.mTotalPages);
		mPaginationView.updateText();
		
		if(mAdapter.mPageNum <= 1) {
			mPaginationView.disableGotoPrev();
			mPaginationView.disableGotoFirst();
		} else {
			mPaginationView.enableGotoPrev();
			mPaginationView.enableGotoFirst();
		}
		
		if(mAdapter.mPageNum == mAdapter.mTotalPages) {
			mPaginationView.disableGotoNext();
		} else {
			mPaginationView.enableGotoNext();
		}
	}
	
	/** Click handler. */
	@Override
	public void onClick(View v) {
		// After the superclass handler runs, taps are dispatched by tag. Result rows are checked
		// first, by prefix, then the my-rank button and the pagination buttons, and last the tabs,
		// matched against their current labels.
		super.onClick(v);
		
		if (v != null) {
			Object tag = v.getTag();
			if (tag != null 
					&& tag.toString().contains("RANKING_ENTRY_")) {

				// Grab data at selected row index
				int row = Integer.parseInt(tag.toString().substring("RANKING_ENTRY_".length()));
				HashMap<String, Object> rowData = mAdapter.mResults.get(row);
				
				// Build connection data
				HashMap<String, Object> hash = new HashMap<String, Object>();
				
				String url;
				// The player filter decides the target. Players open PlayerDetailsActivity with
				// target_uid and guilds open GuildProfileActivity with id, both taken from the
				// entry's user_id. This connection reports to the activity itself, unlike the
				// ranking requests.
				if(mPlayer) {
					hash.put("new_intent", PlayerDetailsActivity.class);
					hash.put("target_uid", rowData.get("user_id"));
					url = "maps/user";
				}
				else {
					hash.put("new_intent", GuildProfileActivity.class);
					hash.put("id", rowData.get("user_id"));
					url = "g/profile";
				}
				
				// Launch new activity corresponding to selected row
				Connection connection = new Connection(this, "base_server", url, hash);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch
				 							 (ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
			else if ("RANKING_MY_RANK".equals(tag)) {
				// If the rank is on the current page the view scrolls at once. Otherwise the list
				// is requested with the current filters, and the flag is set so requestAction can
				// scroll once the rank is visible.
				if(mAdapter.mFirstVisibleRank <= mAdapter.mRank 
						&& mAdapter.mRank <= mAdapter.mLastVisibleRank)
					scrollToMyRank();
				else {
					/* Go to page where it is. */
					HashMap<String, Object> hash = new HashMap<String, Object>();
					hash.put("page_num", 0);
					hash.put("lb_type", (mGlobal) ? "global" : "continent");
					hash.put("lb_class", (mPlayer) ? "user" : "guild");
					hash.put("lb_info", getScoreType());
					// Set before the request is launched, so the flag is already in place when the
					// reply is handled.
					mScrollToMyRank = true;
					
					// Build connection.
					Connection		connection
					 	 = new Connection(this.mAdapter, "base_server",
						 "rankings/show", hash);
			
					// Run connection.
					ConnectionManager.getConnectionManager().addConnectionAndLaunch
								 (ConnectionManager.IMMEDIATE_PRIORITY, connection);
				}
			}
			else if ("PAGINATION_GOTO_LAST".equals(tag)) {
				/* pagination last */

				// Build connection.
				HashMap<String, Object> hash = new HashMap<String, Object>();
				// Requests the final page, whose number is mTotalPages.
				hash.put("page_num", mAdapter.mTotalPages);
				hash.put("lb_type", (mGlobal) ? "global" : "continent");
				hash.put("lb_class", (mPlayer) ? "user" : "guild");
				hash.put("lb_info", getScoreType());
				
				// Build connection.
				Connection		connection
				 	 = new Connection(this.mAdapter, "base_server",
					 "rankings/show", hash);
		
				// Run connection.
				ConnectionManager.getConnectionManager().addConnectionAndLaunch
							 (ConnectionManager.IMMEDIATE_PRIORITY, connection);
			
			}
			else if ("PAGINATION_GOTO_FIRST".equals(tag)) {
				/* pagination first */

				// Build connection.
				HashMap<String, Object> hash = new HashMap<String, Object>();
				// Requests page 1, the lowest page number updatePagination treats as reachable.
				hash.put("page_num", 1);
				hash.put("lb_type", (mGlobal) ? "global" : "continent");
				hash.put("lb_class", (mPlayer) ? "user" : "guild");
				hash.put("lb_info", getScoreType());
				
				// Build connection.
				Connection		connection
				 	 = new Connection(this.mAdapter, "base_server",
					 "rankings/show", hash);
		
				// Run connection.
				ConnectionManager.getConnectionManager().addConnectionAndLaunch
							 (ConnectionManager.IMMEDIATE_PRIORITY, connection);
			
			} else if("PAGINATION_GOTO_PREV".equals(tag)) {
				/* Pagination prev. */
			
				// Build connection.
				HashMap<String, Object> hash = new HashMap<String, Object>();
				// Asks for the previous page, for example page 2 from page 3; this button is
				// disabled on page 1.
				hash.put("page_num", mAdapter.mPageNum - 1);
				hash.put("lb_type", (mGlobal) ? "global" : "continent");
				hash.put("lb_class", (mPlayer) ? "user" : "guild");
				hash.put("lb_info", getScoreType());

				// Build connection.
				Connection		connection
			 	 = new Connection(this.mAdapter, "base_server",
				 "rankings/show", hash);
	
				ConnectionManager.getConnectionManager().addConnectionAndLaunch
							 (ConnectionManager.IMMEDIATE_PRIORITY, connection);
			}
			else if("PAGINATION_GOTO_NEXT".equals(tag)) {
				/* Pagination next. */

				// Build connection.
				HashMap<String, Object> hash = new HashMap<String, Object>();
				// Asks for the next page, for example page 4 from page 3; this button is disabled
				// on the last page.
				hash.put("page_num", mAdapter.mPageNum + 1);
				hash.put("lb_type", (mGlobal) ? "global" : "continent");
				hash.put("lb_class", (mPlayer) ? "user" : "guild");
				hash.put("lb_info", getScoreType());
				
				// Build connection.
				Connection		connection
				 	 = new Connection(this.mAdapter, "base_server",
					 "rankings/show", hash);

				ConnectionManager.getConnectionManager().addConnectionAndLaunch
							 (ConnectionManager.IMMEDIATE_PRIORITY, connection);
			} 
			else if(mGlobalText.equals(tag)){
				// Tapping the expanded tab collapses all tabs, and tapping any other tab expands
				// only that one. Either way the screen is then rebuilt.
				if(mExpandedGlobalTab){
					mExpandedGlobalTab = false;
					mExpandedPlayerTab = false;
					mExpandedPointsTab = false;
				}else{
					mExpandedGlobalTab = true;
					mExpandedPlayerTab = false;
					mExpandedPointsTab = false;
				}
				doLayout();
			}
			else if(mPlayerText.equals(tag)){
				if(mExpandedPlayerTab){
					mExpandedGlobalTab = false;
					mExpandedPlayerTab = false;
					mExpandedPointsTab = false;
				}else{
					mExpandedGlobalTab = false;
					mExpandedPlayerTab = true;
					mExpandedPointsTab = false;
				}
				doLayout();
			}
			else if(mPointsText.equals(tag)){
				if(mExpandedPointsTab){
					mExpandedGlobalTab = false;
					mExpandedPlayerTab = false;
					mExpandedPointsTab = false;
				}else{
					mExpandedGlobalTab = false;
					mExpandedPlayerTab = false;
					mExpandedPointsTab = true;
				}
				doLayout();
			}
		}
	}
}
