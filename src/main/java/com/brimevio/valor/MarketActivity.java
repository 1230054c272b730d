/*
 * Builds a village's market screen from the data in `delegate` and `mAdapter`: a title bar, four
 * menu tabs and a merchant count row, then one panel chosen by `mMenuSelection`. The four panels
 * are a form that sends resources to coordinates, the player's own offers, other players' offers,
 * and the merchant movements list with live countdowns. `refreshAction` picks the endpoint and
 * priority from `mMenuSelection` and gives each `Connection` to `mAdapter`, whose fields (offers,
 * transfers, market resources, target coordinates) the layout methods read whenever `doLayout`
 * rebuilds the views. Most taps come back through `onClick`, which dispatches on view tags: it
 * checks and posts a send request, or copies a transfer or offer entry and opens a detail screen.
 * `onCreate` must create `mAdapter` before `onResume` or any layout method runs, and both skip
 * that work while `mStartingIntro` is set.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclass of `PMActivity` that uses these inherited members: `mMenuSelection`, `mCellLayout`,
 * `mContentView`, `delegate`, `pmAdapter`, `mPerSecondTimerTask`, `mTitleBar` and `pad`. The tab
 * panels are appended to `mCellLayout`, and the title bar and menu buttons are appended to
 * `mContentView`.
 */
public class MarketActivity extends PMActivity {
	
	/**
	 * Used as the `LengthFilter` on both coordinate fields, so at most 999 can be typed into
	 * either field.
	 */
	private static final int MAX_COORD_DIGITS = 3; // 3 digits is max for coordinates
	
	/**
	 * Tab indices. Their order must match the four labels passed to `MenuButtons` in `doLayout`
	 * and the cases of its switch.
	 */
	public static final int MENU_SELECTION_SEND_RESOURCES = 0;
	public static final int MENU_SELECTION_YOUR_OFFERS = 1;
	public static final int MENU_SELECTION_OTHER_OFFERS = 2;
	public static final int MENU_SELECTION_MOVEMENT = 3;

	/**
	 * Indices into `mSendCommandsCells`, which is filled in `mIcons` order. These values must stay
	 * aligned with the wood, clay and ore icon order.
	 */
	private static final int SEND_COMMAND_WOOD = 0;
	private static final int SEND_COMMAND_CLAY = 1;
	private static final int SEND_COMMAND_IRON = 2;
	/**
	 * View IDs given to the X and Y coordinate fields. The Y ID is the target of the X field's
	 * focus links in `doSendLayout`.
	 */
	private static final int SEND_COMMAND_XCOORD_ID = 3;
	private static final int SEND_COMMAND_Y_COORD_ID = 4;
	
	/**
	 * One icon name per sendable resource. The length of this array (three) sets how many send
	 * rows `doSendLayout` builds, and index i is handed to each cell's `setIcon`, `setAvailable`
	 * and `setListeners`.
	 */
	public static String [] mIcons = {
			"wood_prod_icon",
			"clay_prod_icon",
			"ore_prod_icon"
	};
	
	/**
	 * Created in `onCreate` and used as the receiver of every `Connection` this screen opens. It
	 * holds the offers, transfers, search page, merchant count and target coordinates that the
	 * layouts read.
	 */
	MarketAdapter mAdapter;
	
	/**
	 * Filled only by `doSendLayout` and indexed by the `SEND_COMMAND_*` constants. `onClick` reads
	 * each cell's child tagged "send_quantity" from this array when the send button is tapped.
	 */
	private MarketSendCommandsCellView [] mSendCommandsCells;
	
	/**
	 * Holds only the countdown created for the last transfer row. Every row's countdown is also
	 * registered with `mPerSecondTimerTask`, which is what drives the ticks.
	 */
	private CountdownRunnable mMovementTimer;
	
	/**
	 * Cancelled and set back to null in `onDestroy` when it is present.
	 */
	private CountDownTimer mArrivalTimer;
	
	/**
	 * Builds the request body and queues a `Connection`. On the Other Offers tab it uses immediate
	 * priority, the market_other endpoint and the adapter's current search page. On every other
	 * tab it uses background priority, the market endpoint and a "spin" flag of "1".
	 */
	@Override
	public void refreshAction(HashMap<String, Object> body){
		// Callers may pass null. `menuButtonAction` and the movement countdowns do, and they get a
		// fresh map that the entries below are added to.
		if(body == null){
			body = new HashMap<String, Object>();
		}
		int priority = ConnectionManager.BACKGROUND_PRIORITY;
		String urlSuffix = "village/market";
		if(mMenuSelection == MENU_SELECTION_OTHER_OFFERS){
			priority = ConnectionManager.IMMEDIATE_PRIORITY;
			urlSuffix = "village/market_other";
			// The page number is sent as text: for example, `mCurSearchPage` 2 is put as "2".
			body.put("page", Integer.toString(mAdapter.mCurSearchPage));
		}else{
			body.put("spin", "1");
		}
		// The superclass receives the body after the page or spin entry is in place, and the same
		// map is then handed to the `Connection`.
		super.refreshAction(body);
		// `mAdapter` is the `Connection`'s first argument, so the server response is delivered to
		// the adapter rather than to this activity.
		Connection connection = new Connection(mAdapter, "base_server", urlSuffix, body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(priority, connection);
	}
	/**
	 * For the Other Offers tab, the selection is stored before `refreshAction` so that the request
	 * already uses the market_other endpoint and page. Other modes go straight to the superclass.
	 */
	@Override
	public void menuButtonAction(int mode){
		if(mode == MENU_SELECTION_OTHER_OFFERS){
			mMenuSelection = mode;
			refreshAction(null);
		}
		super.menuButtonAction(mode);
	}
	
    /**
     * Skips all market setup while `mStartingIntro` is set. Otherwise it creates the adapter,
     * shares it with the superclass through `pmAdapter`, and copies an optional "coords" extra
     * into the adapter as the default send target.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if(!mStartingIntro){
	    	mAdapter = new MarketAdapter(this);
	        pmAdapter = mAdapter;
	        if(getIntent().hasExtra("coords")){
	    		mAdapter.mTargetCoords = getIntent().getStringExtra("coords");
	    	}
    	}
		
    }
    
	/**
	 * Pushes the delegate's current data list into the adapter each time the screen comes back to
	 * the front, unless the intro is starting.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(!mStartingIntro){
			mAdapter.updateData(delegate.getDatalist(), false);			
		}
	}
	
	/**
	 * Adds a row showing available over total merchants, read from the "market_info" map. If that
	 * map is missing, the row shows 0/0. If the map is present, both keys must hold `Integer`
	 * values because they are unboxed directly.
	 */
	protected void doAvailableMerchantsLayout(){
		// Scales 4 px by the device ratio and truncates: a ratio of 1.5 gives 6, and a ratio of
		// 1.3 gives 5.
		final int pad = (int)(4 * CompatibilityTester.compatibilityRatio);
		HashMap<String, Object> marketInfo = (HashMap<String, Object>) delegate.getDatalist().get("market_info");
		int numTotalMerchants = 0;
		int numAvailableMerchants = 0;
		if(marketInfo != null){
			numTotalMerchants = (Integer) marketInfo.get("total_merchants");
			numAvailableMerchants = (Integer) marketInfo.get("available_merchants");
		}
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearCellView ll = new LinearCellView(this);
		ll.setTopDivider(false);
		ll.setBackgroundDrawable(ImageManager.getImageDrawable(MarketActivity.this, "market_available_bg"));
		ll.setPadding(pad, pad, pad, pad);
		ll.setLayoutParams(llParams);
		
		TextView merchantAvailableTV = new TextView(this);
		// Weight 1 lets the label take all spare width, which pushes the weight-0 ratio text to
		// the right edge.
		LinearLayout.LayoutParams merchantAvailableTVParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 1.f);
		merchantAvailableTVParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		merchantAvailableTV.setLayoutParams(merchantAvailableTVParams);
		merchantAvailableTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		merchantAvailableTV.setText(Translator.translate("market_available_merchants_text"));
		merchantAvailableTV.setTextColor(Color.WHITE);
		merchantAvailableTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		merchantAvailableTV.setTypeface(ValorTypeface.getTrebuchet());
		ll.addView(merchantAvailableTV);
		
		TextView merchantAvailableRatioTV = new TextView(this);
		LinearLayout.LayoutParams merchantAvailableRatioTVParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
		merchantAvailableRatioTVParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		merchantAvailableRatioTV.setLayoutParams(merchantAvailableRatioTVParams);
		merchantAvailableRatioTV.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		// With 3 of 10 merchants free, this shows "3/10".
		merchantAvailableRatioTV.setText(String.format("%d/%d", numAvailableMerchants, numTotalMerchants));
		merchantAvailableRatioTV.setTextColor(Color.WHITE);
		merchantAvailableRatioTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		merchantAvailableRatioTV.setTypeface(ValorTypeface.getTrebuchet());
		ll.addView(merchantAvailableRatioTV);
		
		mCellLayout.addView(ll);
	}
	
	/**
	 * Builds the send form: a target-coordinate row with X and Y fields, one
	 * `MarketSendCommandsCellView` per resource, and a send button whose tap is handled in
	 * `onClick`. The X and Y fields start from the adapter's target coordinates when there are
	 * any.
	 */
	protected void doSendLayout(){
		// A final array lets the anonymous field classes below store the parsed X and Y values. -1
		// means no value has been parsed yet.
		final int [] attackCoords = {-1,-1};
		LinearCellView targetCoordsLL = new LinearCellView(this);
		targetCoordsLL.setPadding(0, pad, 0, pad);
		TextView label = new TextView(this);
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
		labelParams.gravity = Gravity.CENTER_VERTICAL;
		label.setLayoutParams(labelParams);
		label.setPadding(pad, pad, pad, pad);
		label.setText(Translator.translate("market_target_coordinates_text"));
		label.setTextColor(Color.WHITE);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		label.setTypeface(ValorTypeface.getTrebuchet());
		targetCoordsLL.addView(label);
		// Defaults to two empty strings so both fields start blank when there is no target.
		String [] xy = {"",""};
		if(mAdapter.getTargetCoords() != null){
			// Splits the stored target on the comma: "12,34" gives {"12","34"}. The stored string
			// must contain a comma, because `xy[1]` is read further down.
			xy = mAdapter.getTargetCoords().split(",");
		}
		 ValorEditText xCoord = new ValorEditText(this){
			// Returns false so that editor actions are not consumed by this field.
			@Override public boolean onEditorAction(TextView tv, int actionId, KeyEvent event){
				return false;
			}
			// On Enter key-down, parses the current text into `attackCoords[0]` and consumes the
			// event. Empty text leaves the previous value, and any other key returns false.
			@Override public boolean onKey(View v, int keyCode, KeyEvent event){
				boolean result = false;
				super.onKey(v, keyCode, event);
				if(event.getAction() == KeyEvent.ACTION_DOWN &&
				   keyCode == KeyEvent.KEYCODE_ENTER){
					result = true;
					String xText  = getText().toString();
					if(xText.length() != 0){
						attackCoords[0] = Integer.parseInt(xText.toString());
					}
				}
				return result;
			}
		 };
		 // This tag is how `onClick` finds the field again when the send button is tapped.
		 xCoord.setTag("Market_Send_Resources_Target_Coords_X");
		 // Requests a numeric keyboard. What can actually be typed is limited by the filters set a
		 // few lines below.
		 xCoord.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		 xCoord.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		 xCoord.setId(SEND_COMMAND_XCOORD_ID);
		 LinearLayout.LayoutParams xCoordParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		 xCoordParams.setMargins(pad, pad, 0, pad);
		 xCoord.setLayoutParams(xCoordParams);
		 // Limits input to `MAX_COORD_DIGITS` characters and applies `ValorEditText`'s number
		 // filter.
		 xCoord.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_COORD_DIGITS),ValorEditText.getNumberFilter()});
		 xCoord.setText(xy[0]);
		 // Parses a prefilled X at once, so `attackCoords` matches the field before any Enter key
		 // press.
		 if(xy[0].length() > 0){
			 attackCoords[0] = Integer.parseInt(xy[0]);
		 }
		 xCoord.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		 // Fixing both the minimum and maximum at 4 ems keeps the field width constant whatever is
		 // typed.
		 xCoord.setMinEms(4);
         xCoord.setMaxEms(4);
		 targetCoordsLL.addView(xCoord);
		 
		 TextView comma = new TextView(this);
		 LinearLayout.LayoutParams commaParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		 commaParams.gravity = Gravity.CENTER;
		 commaParams.setMargins(pad, 0, pad, 0);
		 comma.setLayoutParams(commaParams);
		 comma.setText(",");
		 comma.setTextColor(Color.WHITE);
		 comma.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		 comma.setTypeface(ValorTypeface.getTrebuchet());
		 targetCoordsLL.addView(comma);
		 
		 // Same as the X field, but Enter stores the parsed Y into `attackCoords[1]`.
		 ValorEditText yCoord = new ValorEditText(this){
			@Override public boolean onEditorAction(TextView tv, int actionId, KeyEvent event){
				return false;
			}
			@Override public boolean onKey(View v, int keyCode, KeyEvent event){
				boolean result = false;
				if(event.getAction() == KeyEvent.ACTION_DOWN &&
				   keyCode == KeyEvent.KEYCODE_ENTER){
					result = true;
					String yText = getText().toString();
					if(yText.length() != 0){
						attackCoords[1] = Integer.parseInt(yText.toString());
					}
				}
				return result;
			}
		 };
		 
		 // Tag used by `onClick` to find the Y field.
		 yCoord.setTag("Market_Send_Resources_Target_Coords_Y");
		 yCoord.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_COORD_DIGITS),ValorEditText.getNumberFilter()});
		 yCoord.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		 yCoord.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		 LinearLayout.LayoutParams yCoordParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		 yCoordParams.setMargins(0,pad,pad,pad);
		 yCoord.setLayoutParams(yCoordParams);
		 yCoord.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		 yCoord.setMinEms(4);
         yCoord.setMaxEms(4);
		 yCoord.setText(xy[1]);
		 // The focus links from the X field point at this ID.
		 yCoord.setId(SEND_COMMAND_Y_COORD_ID);
		 targetCoordsLL.addView(yCoord);
		 
		 // The coordinate row is attached here. The focus links that follow only name an ID, so
		 // they can be set after attaching.
		 mCellLayout.addView(targetCoordsLL);
		
		 // Pressing Down or Right in the X field moves focus to the Y field.
		 xCoord.setNextFocusDownId(SEND_COMMAND_Y_COORD_ID);
		 xCoord.setNextFocusRightId(SEND_COMMAND_Y_COORD_ID);
		 
		 LinearCellView resourceRows = new LinearCellView(this);
		
		 LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		 resourceRows.setLayoutParams(llp);
		 resourceRows.setOrientation(LinearLayout.VERTICAL);
		
		
		// One cell per resource icon, stored in the same order so the `SEND_COMMAND_*` indices
		// pick the matching resource.
		mSendCommandsCells = new MarketSendCommandsCellView[MarketActivity.mIcons.length];
		for(int i = 0; i < MarketActivity.mIcons.length; ++i){
			MarketSendCommandsCellView sendCommand = new MarketSendCommandsCellView(MarketActivity.this);
			// Each cell gets the adapter's market resources and its own index, both to show what
			// is available and to wire its listeners.
			sendCommand.setAvailable(mAdapter.getMarketResources(), i);
			sendCommand.setIcon(i);
			sendCommand.setListeners(i, mAdapter.getMarketResources());
			resourceRows.addView(sendCommand);
			mSendCommandsCells[i] = sendCommand;
		} 
		mCellLayout.addView(resourceRows);
		
		
		LinearCellView buttonCell = new LinearCellView(this);
		buttonCell.setBottomDivider(false);
		Button sendResources = new Button(this);
		final String sendResourcesText = Translator.translate("market_send_resources_text");
		// `onClick` uses this tag to recognise the send button.
		sendResources.setTag("MARKET_SEND_RESOURCES");
		sendResources.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
	    sendResources.setText(sendResourcesText);
	    sendResources.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
	    sendResources.setShadowLayer(0.1f, 0, 1f, Color.argb(77, 255, 255, 255));
	    sendResources.setTypeface(ValorTypeface.getTrajan());
	    LinearLayout.LayoutParams sendResourcesParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    sendResourcesParams.setMargins(0, pad, 0, pad);
	    sendResources.setLayoutParams(sendResourcesParams);
	    // The activity itself handles the tap, dispatching on the tag set above.
	    sendResources.setOnClickListener(this);
	    buttonCell.addView(sendResources);
	    mCellLayout.addView(buttonCell);
	}
	
	/**
	 * Shows the create-offer view when at least one merchant is available, and a "not enough
	 * merchants" message otherwise. Below that comes a table of the player's offers, each row with
	 * a working cancel button and no drill-in. A null offer list and an empty one both produce the
	 * "no offers created" message instead.
	 */
	protected void doYourOffersLayout(){
		
		if(mAdapter.mAvailableMerchants > 0){
			MarketCreateOfferView createOfferView = new MarketCreateOfferView(this,mAdapter);
			createOfferView.setBottomDivider(true);
			mCellLayout.addView(createOfferView);	
		}else{
			TextView noMerchantsAvailable = new TextView(this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(pad, pad, pad, pad);
			layoutParams.weight = 1.f;
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			noMerchantsAvailable.setLayoutParams(layoutParams);
			noMerchantsAvailable.setText(Translator.translate("market_create_new_offer_not_enough_merchants"));
			noMerchantsAvailable.setTextColor(Color.WHITE);
			noMerchantsAvailable.setTypeface(ValorTypeface.getTrebuchet());
			mCellLayout.addView(noMerchantsAvailable);
		}
		if(mAdapter.mPlayerOffers != null && mAdapter.mPlayerOffers.size() > 0){
			
			LinearCellView cv = new LinearCellView(this);
			cv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Column layout: 0 is cancel, 1 is offer, 2 is "for", 3 is count and 4 is time.
			// Columns 1, 2 and 4 both stretch and shrink to share the width.
			TableLayout table = new TableLayout(this);
			table.setPadding(0, pad, 0, pad);
			table.setColumnStretchable(1, true);
			table.setColumnShrinkable(1, true);
			table.setColumnStretchable(2, true);
			table.setColumnShrinkable(2, true);
			table.setColumnShrinkable(4, true);
			table.setColumnStretchable(4, true);
			table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			TableRow createdOffersHeader = doOfferHeader();
			table.addView(createdOffersHeader);
			// Each row's cancel button calls `cancelOrder` with that offer's id.
			for(HashMap<String,Object> hash : mAdapter.mPlayerOffers){
				TableRow offers = doAlreadyCreatedOfferView(hash, true, false);
				table.addView(offers);
			}
			mCellLayout.addView(table);
		}else{
			LinearCellView cellView = new LinearCellView(this);
			cellView.setBottomDivider(false);
			TextView noOffersCreated = new TextView(this);
			noOffersCreated.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(pad, pad*2, pad, pad*2);
			noOffersCreated.setLayoutParams(layoutParams);
			noOffersCreated.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kSmallText.size());
			noOffersCreated.setText(Translator.translate("market_create_new_offer_no_offers_created"));
			noOffersCreated.setTextColor(Color.WHITE);
			noOffersCreated.setTypeface(ValorTypeface.getTrebuchet());
			cellView.addView(noOffersCreated);
			mCellLayout.addView(cellView);
		}
	} 
	
	/**
	 * Header labels for the offer table. The first label is placed in column 1, so the following
	 * three fall into columns 2 to 4 and sit above the offer, "for", count and time cells, leaving
	 * column 0 for the cancel buttons.
	 */
	private TableRow doOfferHeader(){
		TableCellRow row = new TableCellRow(this);
		row.setPadding(0, pad, 0, pad);
		TextView offerAmount = new TextView(this);
		TableRow.LayoutParams offerAmountParams = new TableRow.LayoutParams();
		offerAmountParams.column = 1;
		offerAmount.setLayoutParams(offerAmountParams);
		offerAmount.setPadding(pad, pad, pad, pad);
		offerAmount.setGravity(Gravity.TOP | Gravity.LEFT);
		offerAmount.setText(Translator.translate("market_create_offer_created_offers_offer"));
		offerAmount.setTextColor(getResources().getColor(R.color.newScrollColor));
		offerAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		offerAmount.setTypeface(ValorTypeface.getTrebuchet());
		row.addView(offerAmount);
		
		TextView tradeForAmount = new TextView(this);
		tradeForAmount.setGravity(Gravity.TOP | Gravity.LEFT);
		tradeForAmount.setPadding(pad, pad, pad, pad);
		tradeForAmount.setText(Translator.translate("market_create_offer_created_offers_for"));
		tradeForAmount.setTextColor(getResources().getColor(R.color.newScrollColor));
		tradeForAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tradeForAmount.setTypeface(ValorTypeface.getTrebuchet());
		row.addView(tradeForAmount);
		
		TextView numOffers = new TextView(this);
		numOffers.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		numOffers.setPadding(pad, pad, pad, pad);
		numOffers.setText(Translator.translate("market_create_offer_created_offers_num_offers"));
		numOffers.setTextColor(getResources().getColor(R.color.newScrollColor));
		numOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		numOffers.setTypeface(ValorTypeface.getTrebuchet());
		row.addView(numOffers);
		
		TextView transportTime = new TextView(this);
		transportTime.setPadding(pad, pad, pad, pad);
		transportTime.setGravity(Gravity.TOP | Gravity.RIGHT);
		transportTime.setText(Translator.translate("market_create_offer_created_offers_transport_time"));
		transportTime.setTextColor(getResources().getColor(R.color.newScrollColor));
		transportTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		transportTime.setTypeface(ValorTypeface.getTrebuchet());
		row.addView(transportTime);
		return row;
	}
	/**
	 * Posts `offer_id` to the cancel-offer endpoint at immediate priority, with the adapter
	 * receiving the reply.
	 */
	private void cancelOrder(String id){
		HashMap<String, Object> sendData = new HashMap<String, Object>();
		sendData.put("offer_id", id);
		Connection connection = new Connection(mAdapter, "base_server", "api/cancel_offer", sendData);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	/**
	 * Builds one table row from an offer map. The map needs "id", "offer_type", "offer_amount",
	 * "for_type", "for_amount", "num_offers", and either "duration_string" or "trade_radius";
	 * values turned into text must be non-null. With `cancelable` set, the cancel button calls
	 * `cancelOrder`; otherwise the button is invisible. With `drillIn` set, a trailing arrow is
	 * added and taps go to `onClick`.
	 */
	private TableRow doAlreadyCreatedOfferView(final HashMap<String,Object> hash, boolean cancelable, boolean drillIn){
		final int pad = (int)(4*CompatibilityTester.compatibilityRatio);
		TableCellRow row = new TableCellRow(this);
		// For example, id 57 gives the tag "MARKET_INSPECT_OFFER_57", which `onClick` parses back
		// into 57.
		row.setTag("MARKET_INSPECT_OFFER_"+hash.get("id").toString());
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(layoutParams);
		row.setPadding(0, pad, 0, pad);
		
		ImageButton cancel = new ImageButton(this);
		// A cancelable row replaces this tag below, so a lookup by "cancel_button" only finds the
		// button on rows that are not cancelable.
		cancel.setTag("cancel_button");
		cancel.setImageDrawable(ImageManager.getImageDrawable(this, "cancel_x_light"));
		cancel.setBackgroundDrawable(null);
		cancel.setPadding(pad, pad, pad, pad);
		TableRow.LayoutParams cancelParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;
		cancel.setLayoutParams(cancelParams);
		if(cancelable){
			cancel.setOnClickListener(new View.OnClickListener(){
				@Override public void onClick(View v){
					// Cancel order
					cancelOrder(hash.get("id").toString());
				}
			});
			cancel.setTag("Market_Create_Offer_CancelOffer");
		}else{
			// `INVISIBLE` still takes up space, so column 0 keeps its width and the other columns
			// stay aligned.
			cancel.setVisibility(View.INVISIBLE);
		}
		row.addView(cancel);
		
		LinearLayout offerBox = new LinearLayout(this);
		TableRow.LayoutParams offerBoxParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		offerBoxParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		offerBox.setLayoutParams(offerBoxParams);
		offerBox.setOrientation(LinearLayout.HORIZONTAL);
		ImageView offerIcon = new ImageView(this);
		LinearLayout.LayoutParams offerIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
		offerIconParams.setMargins(pad/2, pad, pad, pad);
		offerIconParams.gravity = Gravity.CENTER;
		offerIcon.setLayoutParams(offerIconParams);
		// "r_w", "r_c" and "r_i" select the wood, clay and ore icons. Any other code leaves the
		// icon empty.
		Object offerType = hash.get("offer_type");
		if("r_w".equals(offerType)){
			offerIcon.setBackgroundDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		}else if("r_c".equals(offerType)){
			offerIcon.setBackgroundDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		}else if("r_i".equals(offerType)){
			offerIcon.setBackgroundDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		}
		offerIcon.setAdjustViewBounds(true);
		offerIcon.setScaleType(ScaleType.CENTER);
		offerBox.addView(offerIcon);
		
		TextView offerAmount = new TextView(this);
		LinearLayout.LayoutParams offerAmountParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,0.f);
		offerAmountParams.gravity = Gravity.CENTER;
		offerAmount.setPadding(0, pad, 0, pad);
		offerAmount.setLayoutParams(offerAmountParams);
		// The amount is passed through `TextFormatting.addCommaForThousands` before display.
		offerAmount.setText(TextFormatting.addCommaForThousands(hash.get("offer_amount").toString()));
		offerAmount.setTextColor(getResources().getColor(R.color.newScrollColor));
		offerAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		offerAmount.setTypeface(ValorTypeface.getTrebuchet());
		offerAmount.setGravity(Gravity.CENTER);
		offerBox.addView(offerAmount);
		row.addView(offerBox);
		
		LinearLayout forBox = new LinearLayout(this);
		TableRow.LayoutParams forBoxParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		forBoxParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		forBox.setLayoutParams(forBoxParams);
		forBox.setOrientation(LinearLayout.HORIZONTAL);
		ImageView tradeForIcon = new ImageView(this);
		LinearLayout.LayoutParams tradeForIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
		tradeForIconParams.setMargins(0, pad, pad, pad);
		tradeForIconParams.gravity = Gravity.CENTER;
		tradeForIcon.setLayoutParams(tradeForIconParams);
		// The "for" side uses the same three codes as the offer side. Here the icon is set as the
		// image rather than as the background.
		Object tradeForType = hash.get("for_type");
		if("r_w".equals(tradeForType)){
			tradeForIcon.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		}else if("r_c".equals(tradeForType)){
			tradeForIcon.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		}else if("r_i".equals(tradeForType)){
			tradeForIcon.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		}
		forBox.addView(tradeForIcon);
		
		TextView tradeForAmount = new TextView(this);
		tradeForAmount.setPadding(0, pad, 0, pad);
		tradeForAmount.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,0.f));
		tradeForAmount.setText(TextFormatting.addCommaForThousands(hash.get("for_amount").toString()));
		tradeForAmount.setTextColor(getResources().getColor(R.color.newScrollColor));
		tradeForAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
		tradeForAmount.setTypeface(ValorTypeface.getTrebuchet());
		tradeForAmount.setGravity(Gravity.CENTER);
		forBox.addView(tradeForAmount);
		row.addView(forBox);
		
		TextView numOffers = new TextView(this);
		numOffers.setPadding(0, pad, 0, pad);
		TableRow.LayoutParams numOffersParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		numOffersParams.gravity = Gravity.CENTER;
		numOffers.setLayoutParams(numOffersParams);
		numOffers.setText(hash.get("num_offers").toString());
		numOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		numOffers.setTextColor(getResources().getColor(R.color.newScrollColor));
		numOffers.setTypeface(ValorTypeface.getTrebuchet());
		numOffers.setGravity(Gravity.CENTER);
		row.addView(numOffers);
		
		TextView transportTime = new TextView(this);
		transportTime.setPadding(pad, pad, pad, pad);
		TableRow.LayoutParams transportTimeParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		transportTimeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		transportTime.setPadding(0, pad, pad, pad);
		transportTime.setGravity(Gravity.RIGHT);
		transportTime.setLayoutParams(transportTimeParams);
		// Shows "duration_string" when the key is present, and falls back to "trade_radius" when
		// it is not.
		if(hash.containsKey("duration_string")){
			transportTime.setText(hash.get("duration_string").toString());
		}else{
			transportTime.setText(hash.get("trade_radius").toString());
		}
		transportTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
		transportTime.setTextColor(getResources().getColor(R.color.newScrollColor));
		transportTime.setTypeface(ValorTypeface.getTrebuchet());
		row.addView(transportTime);
		
		
		// A drill-in row gets the arrow image, and the whole row becomes clickable, dispatching on
		// its `MARKET_INSPECT_OFFER_` tag.
		if(drillIn){
			ImageView arrow = new ImageView(this);
			TableRow.LayoutParams arrowParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			arrowParams.gravity = Gravity.CENTER;
			arrow.setLayoutParams(arrowParams);
			arrow.setPadding(pad, pad, pad, pad);
			arrow.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
			arrow.setScaleType(ScaleType.CENTER_INSIDE);
			
			row.addView(arrow);
			row.setOnClickListener(this);
		}
		return row;
	}
	
	/**
	 * Adds `MarketOtherOffersView` first, then a table of other players' offers. Each row has
	 * drill-in and no cancel, and the table is followed by a thin divider cell. A null or empty
	 * list shows a "no offers available" message instead.
	 */
	protected void doOtherOffersLayout(){
		MarketOtherOffersView createOfferView = new MarketOtherOffersView(this, mAdapter);
		mCellLayout.addView(createOfferView);
		
		// List of available offers
		if(mAdapter.mOtherOffers != null && mAdapter.mOtherOffers.size() > 0){
			TableLayout table = new TableLayout(MarketActivity.this);
			table.setColumnStretchable(1, true);
			table.setColumnShrinkable(1, true);
			table.setColumnStretchable(2, true);
			table.setColumnShrinkable(2, true);
			table.setColumnShrinkable(4, true);
			table.setColumnStretchable(4, true);
			table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			
			TableRow createdOffersHeader = doOfferHeader();
			table.addView(createdOffersHeader);
			for(final HashMap<String,Object> hash : mAdapter.mOtherOffers){
				// Rows built with `cancelable` false keep the "cancel_button" tag, which is why
				// the lookup on the next line finds the button.
				TableRow offer = doAlreadyCreatedOfferView(hash, false, true);
				
				View v = offer.findViewWithTag("cancel_button");
				// `GONE` removes the button from the layout entirely, whereas the `INVISIBLE`
				// state set during row construction keeps its space.
				v.setVisibility(View.GONE);
				table.addView(offer);
			}
			mCellLayout.addView(table);
			
			LinearCellView cv = new LinearCellView(this);
			// A 2 px high cell with only its top divider turned on, used as a separator under the
			// table.
			cv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2, 0.f));
			cv.setTopDivider(true);
			cv.setBottomDivider(false);
			mCellLayout.addView(cv);
			
		}else{
			TextView noOffersCreated = new TextView(MarketActivity.this);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(pad, pad, pad, pad);
			layoutParams.weight = 1.f;
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			noOffersCreated.setLayoutParams(layoutParams);
			noOffersCreated.setText(Translator.translate("market_other_offers_no_offers_available"));
			noOffersCreated.setTextColor(Color.WHITE);
			noOffersCreated.setTypeface(ValorTypeface.getTrebuchet());
			noOffersCreated.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kSmallText.size());
			mCellLayout.addView(noOffersCreated);
		}
	}
	
	/**
	 * Lists the adapter's transfers when there are any. A null or empty list shows a single "no
	 * movements" message instead.
	 */
	protected void doMovementsLayout(){
		if(mAdapter.mTransfers != null && mAdapter.mTransfers.size() > 0){
			doListMovementsLayout();	
		}else{
			LinearCellView noMovement = new LinearCellView(this);
			noMovement.setBottomDivider(false);
			
			TextView noCurrentMovements = new TextView(this);
			noCurrentMovements.setPadding(pad, pad, pad, pad);
			LinearLayout.LayoutParams noCurrentMovementParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			noCurrentMovements.setLayoutParams(noCurrentMovementParams);
			noCurrentMovements.setText(Translator.translate("market_track_movement_no_movements"));
			noCurrentMovements.setTextColor(Color.WHITE);
			noCurrentMovements.setTypeface(ValorTypeface.getTrebuchet());
			noCurrentMovements.setGravity(Gravity.CENTER);
			noCurrentMovements.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kSmallText.size());
			noMovement.addView(noCurrentMovements);
			
			mCellLayout.addView(noMovement);
		}
	}
	/**
	 * Adds a header row, then one clickable row per transfer, then a divider image. Each row's
	 * icon, text and tag depend on "primary_type": "t" for a trade, "r" for returning merchants,
	 * and "s" for sending or receiving. Each row also gets a countdown to its "end_time" that
	 * refreshes the screen when it reaches zero.
	 */
	protected void doListMovementsLayout(){
		final int pad = (int)(4*CompatibilityTester.compatibilityRatio);
		LinearCellView header = new LinearCellView(this);
		header.setPadding(0, pad, 0, pad);
		header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView transports = new TextView(this);
		LinearLayout.LayoutParams transportTimeParams= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
		transportTimeParams.setMargins(pad, pad, pad, pad);
		transportTimeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		transports.setLayoutParams(transportTimeParams);
		transports.setText(Translator.translate("market_track_movement_transports"));
		transports.setTextColor(getResources().getColor(R.color.newScrollColor));
		transports.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kSubHeader.size());
		transports.setTypeface(ValorTypeface.getTrebuchet());
		header.addView(transports);
		
		TextView arrivals = new TextView(this);
		LinearLayout.LayoutParams arrivalsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
		arrivalsParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		arrivals.setLayoutParams(arrivalsParams);
		arrivals.setText(Translator.translate("market_track_movement_arrivals"));
		arrivals.setTextColor(getResources().getColor(R.color.newScrollColor));
		arrivals.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kSubHeader.size());
		arrivals.setTypeface(ValorTypeface.getTrebuchet());
		arrivals.setTextColor(getResources().getColor(R.color.newScrollColor));
		arrivals.setTypeface(ValorTypeface.getTrebuchet());
		header.addView(arrivals);
		
		// An invisible copy of the row arrow reserves the same width in the header, so the header
		// text lines up with the rows' time column.
		ImageView arrowPadding = new ImageView(this);
		arrowPadding.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		LinearLayout.LayoutParams arrowPaddingParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT,0f);
		arrowPaddingParams.setMargins(pad, pad, pad, pad);
		arrowPadding.setLayoutParams(arrowPaddingParams);
		arrowPadding.setVisibility(View.INVISIBLE);
		header.addView(arrowPadding);
		
		mCellLayout.addView(header);
		
		
		for(final HashMap<String,Object> hash : mAdapter.mTransfers){
			// Each side is a map of resource code to amount. Only one entry per side is shown.
			HashMap<String, Object> hashOutgoing = (HashMap<String, Object>) hash.get("out_resources");
			HashMap<String, Object> hashIncoming = (HashMap<String, Object>) hash.get("in_resources");
			// The id must be an `Integer`, because the lookups in `onClick` compare it with
			// `Integer.valueOf` using `equals`.
			final Integer tradeID = (Integer) hash.get("id");
			
			String outgoingResourceID 	= null;
			Integer outgoingResources 	= 0;
			String incomingResourceID 	= null;
			Integer incomingResources	= 0;
			final int textColor = getResources().getColor(R.color.newScrollColor);
			final Typeface textFont = ValorTypeface.getTrebuchet();
			// `HashMap` iteration order is not defined, so if a side holds more than one resource,
			// which one is shown is arbitrary. A missing or empty side leaves a null code and an
			// amount of 0.
			if(hashOutgoing != null && !hashOutgoing.isEmpty()){
				final Map.Entry<String, Object> outgoing = hashOutgoing.entrySet().iterator().next();
				outgoingResourceID = outgoing.getKey();
				outgoingResources = (Integer) outgoing.getValue();
			}
			if(hashIncoming != null && !hashIncoming.isEmpty()){
				final Map.Entry<String, Object> incoming = hashIncoming.entrySet().iterator().next();
				incomingResourceID = incoming.getKey();
				incomingResources = (Integer) incoming.getValue();
			}
			final String duration = (String)hash.get("duration");
			String endTime = (String)hash.get("end_time");
			String primaryType = (String)hash.get("primary_type");
			// Unboxed for the "s" row comparison below, so "s" transfers must carry
			// "out_merchants".
			Integer outboundMerchants = (Integer) hash.get("out_merchants");
			LinearCellView cv = new LinearCellView(this);
			cv.setBackgroundColor(Color.argb(30, 205,195,156));
			// Taps go to `onClick`, which acts only on the tags set by the "t", "r" and "s"
			// branches. A row of any other type has no tag and is ignored there.
			cv.setOnClickListener(this);
			cv.setPadding(0, pad, 0, pad);
			LinearLayout.LayoutParams cvParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			cv.setLayoutParams(cvParams);
			
			ImageView transferIcon = new ImageView(this);
			LinearLayout.LayoutParams transferIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
			transferIconParams.setMargins(pad, pad, pad, pad);
			transferIconParams.gravity = Gravity.CENTER;
			transferIcon.setLayoutParams(transferIconParams);
			transferIcon.setScaleType(ScaleType.CENTER);
			cv.addView(transferIcon);
			// Trade row: shows the incoming resource and amount, then the outgoing resource and
			// amount.
			if("t".equals(primaryType)){
				cv.setTag("MARKET_INSPECT_TRADE_"+tradeID.toString());
				transferIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_trade_img"));
				
				LinearLayout receivingBox = new LinearLayout(this);
				receivingBox.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams receivingBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
				receivingBoxParams.gravity = Gravity.CENTER;
				receivingBox.setLayoutParams(receivingBoxParams);
				
				TextView receiving = new TextView(this);
				LinearLayout.LayoutParams receivingParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
				receivingParams.setMargins(pad, pad, pad, pad);
				receivingParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				receiving.setLayoutParams(receivingParams);
				receiving.setText(Translator.translate("market_track_movement_receiving"));
				receiving.setTextColor(textColor);
				receiving.setTypeface(textFont);
				receiving.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
				receivingBox.addView(receiving);
				
				ImageView receivingIcon = new ImageView(this);
				LinearLayout.LayoutParams receivingIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
				receivingIcon.setScaleType(ScaleType.CENTER);
				receivingIconParams.setMargins(0, pad, 0, pad);
				receivingIcon.setAdjustViewBounds(true);
				receivingIcon.setLayoutParams(receivingIconParams);
				Drawable receivingDrawable = null;
				if("r_w".equals(incomingResourceID)){
					receivingDrawable = ImageManager.getImageDrawable(this, "wood_prod_icon");
				}else if("r_c".equals(incomingResourceID)){
					receivingDrawable = ImageManager.getImageDrawable(this, "clay_prod_icon");
				}else if("r_i".equals(incomingResourceID)){
					receivingDrawable = ImageManager.getImageDrawable(this, "ore_prod_icon");
				}
				receivingIcon.setImageDrawable(receivingDrawable);
				receivingBox.addView(receivingIcon);
				
				TextView receivingQuantity = new TextView(this);
				LinearLayout.LayoutParams receivingQuantityParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
				receivingQuantityParams.gravity = Gravity.CENTER;
				receivingQuantityParams.setMargins(pad, pad, pad, pad);
				receivingQuantity.setLayoutParams(receivingQuantityParams);
				
				// The translated text is a format pattern that receives the incoming amount after
				// `TextFormatting.addCommaForThousands`.
				final String combinedText = String.format(Translator.translate("market_track_movement_for"),TextFormatting.addCommaForThousands(incomingResources.toString()));
				receivingQuantity.setText(combinedText);
				receivingQuantity.setTextColor(textColor);
				receivingQuantity.setTypeface(textFont);
				receivingQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
				receivingBox.addView(receivingQuantity);
				
				ImageView forIcon = new ImageView(this);
				LinearLayout.LayoutParams forIconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
				forIcon.setScaleType(ScaleType.CENTER);
				forIconParams.setMargins(0, pad, 0, pad);
				forIcon.setAdjustViewBounds(true);
				forIcon.setLayoutParams(forIconParams);
				// Unlike the incoming icon, a missing or unknown outgoing code falls back to the
				// "any_icon" image instead of leaving the icon empty.
				Drawable forIconDrawable;
				if("r_w".equals(outgoingResourceID)){
					forIconDrawable = ImageManager.getImageDrawable(MarketActivity.this, "wood_prod_icon");
				}else if("r_c".equals(outgoingResourceID)){
					forIconDrawable = ImageManager.getImageDrawable(MarketActivity.this, "clay_prod_icon");
				}else if("r_i".equals(outgoingResourceID)){
					forIconDrawable = ImageManager.getImageDrawable(MarketActivity.this, "ore_prod_icon");
				}else{
					forIconDrawable = ImageManager.getImageDrawable(MarketActivity.this, "any_icon");
				}
				forIcon.setImageDrawable(forIconDrawable);
				receivingBox.addView(forIcon);

				TextView forQuantity = new TextView(this);
				LinearLayout.LayoutParams forQuantityParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
				forQuantityParams.setMargins(pad, pad, pad, pad);
				forQuantityParams.gravity = Gravity.RIGHT;
				forQuantity.setLayoutParams(forQuantityParams);
				forQuantity.setText(TextFormatting.addCommaForThousands(outgoingResources.toString()));
				forQuantity.setTextColor(textColor);
				forQuantity.setTypeface(textFont);
				forQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
				receivingBox.addView(forQuantity);

				cv.addView(receivingBox);
			}else if("r".equals(primaryType)){
				transferIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_receive_img"));
				cv.setTag("MARKET_INSPECT_RETURNING_"+tradeID.toString());
				TextView merchantQuantity = new TextView(this);
				LinearLayout.LayoutParams merchantQuantityParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
				merchantQuantityParams.setMargins(pad, 0, pad, 0);
				merchantQuantityParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				merchantQuantity.setLayoutParams(merchantQuantityParams);
				merchantQuantity.setText(String.format(Translator.translate("market_track_movement_merchants_returning"),outboundMerchants));
				merchantQuantity.setTextColor(textColor);
				merchantQuantity.setTypeface(textFont);
				merchantQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
				cv.addView(merchantQuantity);
				
			}else if("s".equals(primaryType)){
				// If the city's "mCoords" property equals the transfer's "target_coords", the row
				// is tagged as receiving; otherwise it is tagged as sending. That choice picks
				// both the icon and the detail screen `onClick` opens.
				if(((String)delegate.getCityModel().getProperty("mCoords")).equals(hash.get("target_coords"))){
					cv.setTag("MARKET_INSPECT_RECEIVING_"+tradeID.toString());
					transferIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_receive_img"));
				}else{
					cv.setTag("MARKET_INSPECT_SENDING_"+tradeID.toString());
					transferIcon.setImageDrawable(ImageManager.getImageDrawable(this, "market_send_img"));
				}
				TextView merchantDestination = new TextView(this);
				LinearLayout.LayoutParams merchantQuantityParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
				merchantQuantityParams.setMargins(pad, 0, pad, 0);
				merchantQuantityParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				merchantDestination.setLayoutParams(merchantQuantityParams);
				// A positive merchant count shows "sending to" with "target_name"; zero or less
				// shows "receiving from" with "origin_name".
				if(outboundMerchants > 0){
					merchantDestination.setText(String.format(Translator.translate("market_track_movement_sending_to"),hash.get("target_name")));
				}else{
					merchantDestination.setText(String.format(Translator.translate("market_track_movement_receiving_from"),hash.get("origin_name")));
				}
				merchantDestination.setTextColor(textColor);
				merchantDestination.setTypeface(textFont);
				merchantDestination.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
				cv.addView(merchantDestination);
			}
			final TextView arrivalTime = new TextView(this);
			LinearLayout.LayoutParams arrivalTimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.f);
			arrivalTimeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			arrivalTime.setLayoutParams(arrivalTimeParams);
			// The row first shows the server's "duration" text, which the countdown replaces on
			// each tick.
			arrivalTime.setText(duration);
			arrivalTime.setTextColor(textColor);
			arrivalTime.setTypeface(textFont);
			arrivalTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,ValorFontSize.kBodyText.size());
			
			
			// Converts the seconds left until the parsed "end_time" into milliseconds, so 90
			// seconds gives 90000. The `1000L` keeps the multiplication in long arithmetic.
			final long timeToFinishMS = PMTime.secondsLeft(PMTime.dateFromServer(endTime)) * 1000L;
			// Each row has its own countdown that captures that row's `arrivalTime` view. The
			// field is overwritten on each pass, and all the countdowns are kept running through
			// `mPerSecondTimerTask`.
			mMovementTimer = new CountdownRunnable(this, timeToFinishMS){
				@Override
				public void onTick(){
					super.onTick();
					arrivalTime.setText(PMTime.digitalFromTime(mMillisecondsLeft));
				}
				@Override
				public void onFinish(){
					super.onFinish();
					arrivalTime.setText("00:00:00"); 
					// When a transfer arrives, the zeroed time is shown and the market data is
					// requested again for the current tab.
					refreshAction(null); // refresh market
				}
			};
			mPerSecondTimerTask.addTicker(mMovementTimer);
			cv.addView(arrivalTime);
			
			ImageView digDownArrow = new ImageView(this);
			LinearLayout.LayoutParams digDownArrowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, 0.f);
			digDownArrowParams.setMargins(pad, pad, pad, pad);
			digDownArrow.setLayoutParams(digDownArrowParams);
			digDownArrow.setScaleType(ScaleType.CENTER);
			digDownArrow.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
			cv.addView(digDownArrow);
			
			
			mCellLayout.addView(cv);
			
		}
		
		// A single divider image closes the list after the last transfer row.
		ImageView div = new ImageView(this);
		div.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		div.setScaleType(ScaleType.FIT_XY);
		div.setImageDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mCellLayout.addView(div);
		
	}
	/**
	 * Cancels `mArrivalTimer`, if present, when the activity is destroyed, and clears the
	 * reference.
	 */
	@Override public void onDestroy(){
		super.onDestroy();
		if(mArrivalTimer != null){
			mArrivalTimer.cancel();
			mArrivalTimer = null;
		}
	}
	/**
	 * Rebuilds the whole screen: title bar and background, then the market level from
	 * "building_levels". A level above 0 shows the menu, the merchant row and the selected tab.
	 * Otherwise the screen shows a message and a button that leads to the city hall. `setLayout`
	 * runs last, after every view has been added.
	 */
	@Override
	protected void doLayout(){
		super.doLayout();
		mTitleBar = new TitleBar(this, Translator.translate("b_m"), PMTime.timeDelta);
		mContentView.addView(mTitleBar);
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		HashMap<String, Object> dataList = delegate.getDatalist();
		HashMap<String, Object> buildingLevels = (HashMap<String, Object>) dataList.get("building_levels");
		// Defaults to 0 when "building_levels" is missing, which leads to the no-market branch. If
		// that map is present, its "b_m" entry is unboxed below, so the entry must exist.
		Integer marketBuildingLevel = 0;
		if(buildingLevels != null){
			marketBuildingLevel = (Integer)buildingLevels.get("b_m");
		}
		boolean hasMarket = marketBuildingLevel > 0;
		if(hasMarket){
			// Fixed labels for the four tabs. Their order must match the `MENU_SELECTION_*`
			// values.
			String [] strings = {"Send","Your Offers","Other Offers","Movement"};
	
			MenuButtons buttons = new MenuButtons(this,4, mMenuSelection);
			buttons.setTextSize(ValorFontSize.kSmallText.mSize);
			buttons.setTexts(strings);
	
			mContentView.addView(buttons);
			
			doAvailableMerchantsLayout();
			
			// A selection outside the four constants adds nothing below the merchant row.
			switch(mMenuSelection){
			case MENU_SELECTION_SEND_RESOURCES:
				doSendLayout();
				break;
			case MENU_SELECTION_YOUR_OFFERS:
				doYourOffersLayout();
				break;
			case MENU_SELECTION_OTHER_OFFERS:
				doOtherOffersLayout();
				break;
			case MENU_SELECTION_MOVEMENT:
				doMovementsLayout();
				break;
			}
		}else{
			// Lead user back to city hall to construct market
			final int pad = (int)(4*CompatibilityTester.compatibilityRatio);
			// No-market branch: a divider, a summary text and a button tagged for the city hall.
			ImageView div = new ImageView(this);
			div.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
			mContentView.addView(div);
			final String marketRequiredText = Translator.translate("market_summary_text");
			TextView tv = new TextView(this);
			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tvParams.setMargins(pad, pad, pad, pad);
			tv.setLayoutParams(tvParams);
			tv.setText(marketRequiredText);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(ValorTypeface.getTrebuchet());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
			mCellLayout.addView(tv);
			Button gotoCityHall = new Button(this);
			final String gotoCityHallText = Translator.translate("goto_city_hall");
			// `onClick` opens `CityHallActivity` when it sees this tag.
			gotoCityHall.setTag("GO_TO_CITY_HALL");
			gotoCityHall.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
		    gotoCityHall.setText(gotoCityHallText);
		    gotoCityHall.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
		    gotoCityHall.setShadowLayer(0.1f, 0, 1f, Color.argb(77, 255, 255, 255));
		    gotoCityHall.setTypeface(ValorTypeface.getTrajan());
		    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    buttonParams.setMargins(0, pad, 0, pad);
		    gotoCityHall.setLayoutParams(buttonParams);
		    gotoCityHall.setOnClickListener(this);
		    mCellLayout.addView(gotoCityHall);
		}
		// Runs only after every view for the chosen branch has been added to the content and cell
		// layouts.
		setLayout();
	}
	
	/**
	 * Runs the superclass handler first, then dispatches on the view's tag. Views with no tag, and
	 * tags not listed here, get no further handling.
	 */
	@Override
	public void onClick(View v){
		 super.onClick(v);
		 if(v != null && v.getTag() != null){
			 final String viewTag = v.getTag().toString();
			 if("GO_TO_CITY_HALL".equals(viewTag)){
				 Intent cityHighlight = new Intent(this, CityHallActivity.class);
				 startActivity(cityHighlight);
			 }else if("MARKET_SEND_RESOURCES".equals(viewTag)){
				 
				 // The coordinate fields are found by tag inside `mCellLayout`, and the quantity
				 // fields through `mSendCommandsCells`, so this branch needs the Send tab to be
				 // the one laid out.
				 ValorEditText xCoord = ((ValorEditText)mCellLayout.findViewWithTag("Market_Send_Resources_Target_Coords_X"));
				 ValorEditText yCoord = ((ValorEditText)mCellLayout.findViewWithTag("Market_Send_Resources_Target_Coords_Y"));
				 ValorEditText wood = (ValorEditText) (mSendCommandsCells[MarketActivity.SEND_COMMAND_WOOD].findViewWithTag("send_quantity"));
				 ValorEditText clay = (ValorEditText) (mSendCommandsCells[MarketActivity.SEND_COMMAND_CLAY].findViewWithTag("send_quantity"));
				 ValorEditText iron = (ValorEditText) (mSendCommandsCells[MarketActivity.SEND_COMMAND_IRON].findViewWithTag("send_quantity"));
				 // The request is valid only if at least one resource quantity is filled and both
				 // coordinates are filled. For example, wood "500", X "12" and an empty Y fails
				 // and shows the coordinates dialog.
				 if(!((wood.getText().length() > 0 ||
				 		clay.getText().length() > 0 ||
				 		iron.getText().length() > 0) && 
				 	xCoord.getText().length() > 0 && 
				 	yCoord.getText().length() > 0))
				 {
					 Bundle bundle = new Bundle();
					 bundle.putString("image", "sad");
					 bundle.putString("button", "OK");
					 // A form with no resources at all gets the "no resources" message, even if
					 // the coordinates are also missing.
					 if(wood.getText().length() == 0 &&
						clay.getText().length() == 0 &&
						iron.getText().length() == 0){
						 bundle.putString("title", Translator.translate("market_send_resources_error_no_resources_set_title"));
						 bundle.putString("body", Translator.translate("market_send_resources_error_no_resources_set_body"));
					 }else{
						 if(xCoord.getText().length() == 0 ||
							yCoord.getText().length() == 0){
							 bundle.putString("title", Translator.translate("market_send_resources_error_no_coords_set_title"));
							 bundle.putString("body", Translator.translate("market_send_resources_error_no_coords_set_body"));
						 }
					 }
					 // Removing the dialog first makes `showDialog` build it again from this
					 // bundle, instead of reusing a dialog cached under the same ID.
					 removeDialog(ValorDialog.CUSTOM);
					 showDialog(ValorDialog.CUSTOM, bundle);
					 return;
				 }
				 // Only filled quantities are sent, keyed by the same resource codes that the
				 // offer and transfer data use.
				 HashMap<String, Object> hash = new HashMap<String, Object>();
				 if(wood.getText().length() > 0){
					 hash.put("r_w", Integer.valueOf(wood.getText().toString()));
				 }
				 if(clay.getText().length() > 0){
					 hash.put("r_c", Integer.valueOf(clay.getText().toString()));
				 }
				 if(iron.getText().length() > 0){
					 hash.put("r_i", Integer.valueOf(iron.getText().toString()));
				 }
				 hash.put("target_x", Integer.valueOf(xCoord.getText().toString()));
				 hash.put("target_y", Integer.valueOf(yCoord.getText().toString()));
				 Connection connection;
				 // The tab is switched to Movement before the request goes out, so the next layout
				 // shows the movement list.
				 mMenuSelection = MENU_SELECTION_MOVEMENT;
				 connection = new Connection(mAdapter, "base_server", "api/send_resources", hash);

				 ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
				 
			 }else if(viewTag.startsWith("MARKET_INSPECT_TRADE_")){
				 // The trade ID is the tag's suffix: "MARKET_INSPECT_TRADE_42" gives 42.
				 Integer tradeID = Integer.valueOf(viewTag.substring("MARKET_INSPECT_TRADE_".length()));
				 
				 HashMap<String, Object> tradeToInspect = null;
				 // Linear search in the adapter's transfers. The id must exist there, since a null
				 // match makes the copy below fail.
				 for(HashMap<String, Object> tradeInfoHash : mAdapter.mTransfers)
				 {
					 if(tradeInfoHash.get("id").equals(tradeID)){
						 tradeToInspect = tradeInfoHash;
						 break;
					 }
				 }
				 
				 // Copies the map so that the display keys added next do not change the adapter's
				 // own entry.
				 final HashMap<String, Object> toInspect = new HashMap<String, Object>(tradeToInspect);
				 toInspect.put("titleText", Translator.translate("market_trade_details"));
				 final String headerText = String.format(Translator.translate("market_track_movement_trading_with"), tradeToInspect.get("origin_name"));
				 toInspect.put("headerText", headerText);
				 // The state value tells `MarketTradeDetailsView` which kind of movement it is
				 // showing; here it is a trade, with the header naming "origin_name".
				 toInspect.put("state", MarketTradeDetailsView.EState.kTrade);
				 toInspect.put("timeHeaderText", Translator.translate("market_trade_details_time_remaining"));
				 Intent inspectTrade = new Intent(MarketActivity.this, MarketTradeDetailsView.class);
				 // The whole copied map, including the enum state, travels as a single
				 // serializable extra.
				 inspectTrade.putExtra("trade_data", toInspect);
				 startActivity(inspectTrade);
				 return;
			 }else if(viewTag.startsWith("MARKET_INSPECT_RETURNING_")){
				 // Returning merchants: the header uses "target_name", and the time label reads as
				 // time until return.
				 Integer tradeID = Integer.valueOf(viewTag.substring("MARKET_INSPECT_RETURNING_".length()));
				 
				 HashMap<String, Object> tradeToInspect = null;
				 for(HashMap<String, Object> transferHash : mAdapter.mTransfers)
				 {
					 if(transferHash.get("id").equals(tradeID)){
						 tradeToInspect = transferHash;
						 break;
					 }
				 }
				 
				 final HashMap<String, Object> toInspect = new HashMap<String, Object>(tradeToInspect);
				 toInspect.put("titleText", Translator.translate("market_trade_details_sending_details"));
				 final String headerText = String.format(Translator.translate("market_track_movement_returning_from"), tradeToInspect.get("target_name"));
				 toInspect.put("headerText", headerText);
				 toInspect.put("state", MarketTradeDetailsView.EState.kSend);
				 toInspect.put("timeHeaderText", Translator.translate("market_trade_details_time_until_return"));
				 Intent inspectTrade = new Intent(MarketActivity.this, MarketTradeDetailsView.class);
				 inspectTrade.putExtra("trade_data", toInspect);
				 startActivity(inspectTrade);
				 return;
			 }else if(viewTag.startsWith("MARKET_INSPECT_RECEIVING_")){
				 // Receiving transfer: the header uses "origin_name" and the state is receive.
				 Integer tradeID = Integer.valueOf(viewTag.substring("MARKET_INSPECT_RECEIVING_".length()));
				 HashMap<String, Object> tradeToInspect = null;
				 for(HashMap<String, Object> transferHash : mAdapter.mTransfers)
				 {
					 if(transferHash.get("id").equals(tradeID)){
						 tradeToInspect = transferHash;
						 break;
					 }
				 }

				 final HashMap<String, Object> toInspect = new HashMap<String, Object>(tradeToInspect);
				 toInspect.put("titleText", Translator.translate("market_trade_details_receiving_details"));
				 final String headerText = String.format(Translator.translate("market_track_movement_receiving_from"), tradeToInspect.get("origin_name"));
				 toInspect.put("headerText", headerText);
				 toInspect.put("timeHeaderText", Translator.translate("market_trade_details_time_remaining"));
				 toInspect.put("state", MarketTradeDetailsView.EState.kReceive);
				 Intent inspectTrade = new Intent(MarketActivity.this, MarketTradeDetailsView.class);
				 inspectTrade.putExtra("trade_data", toInspect);
				 startActivity(inspectTrade);
				 return;
				 
			 }else if(viewTag.startsWith("MARKET_INSPECT_SENDING_")){
				 // Sending transfer: the ID is read from the tag's suffix, and the header uses
				 // "target_name" with the send state.
				 Integer tradeID = Integer.valueOf(viewTag.substring("MARKET_INPSECT_SENDING_".length()));
				 HashMap<String, Object> tradeToInspect = null;
				 for(HashMap<String, Object> offerHash : mAdapter.mTransfers)
				 {
					 if(offerHash.get("id").equals(tradeID)){
						 tradeToInspect = offerHash;
						 break;
					 }
				 }

				 final HashMap<String, Object> toInspect = new HashMap<String, Object>(tradeToInspect);
				 toInspect.put("titleText", Translator.translate("market_trade_details_sending_details"));
				 final String headerText = String.format(Translator.translate("market_track_movement_sending_to"), tradeToInspect.get("target_name"));
				 toInspect.put("headerText", headerText);
				 toInspect.put("state", MarketTradeDetailsView.EState.kSend);
				 toInspect.put("timeHeaderText", Translator.translate("market_trade_details_time_remaining"));
				 
				 Intent inspectTrade = new Intent(MarketActivity.this, MarketTradeDetailsView.class);
				 inspectTrade.putExtra("trade_data", toInspect);
				 startActivity(inspectTrade);
				 return;
			 }else if(viewTag.startsWith("MARKET_INSPECT_OFFER_")){
				 // The offer is looked up in `mOtherOffers` by the ID from the tag. The title and
				 // header are passed as translation keys, not as translated text.
				 Integer offerID = Integer.valueOf(viewTag.substring("MARKET_INSPECT_OFFER_".length()));
				 HashMap<String, Object> offerSelected = null;
				 
				 final String titleText = "market_track_movement_trade_details";
				 final String headerText = "market_trade_details_trade_with"; 
				 for(HashMap<String, Object> offerHash : mAdapter.mOtherOffers)
				 {
					 if(offerHash.get("id").equals(offerID)){
						 offerSelected = offerHash;
						 break;
					 }
				 }
				 doOtherOffersInspection(titleText, headerText, offerID, offerSelected);
				 return;
			 }
		 }
	}

	/**
	 * Builds a "maps/village" request that carries the activity class to open, the id and the
	 * offer fields copied from `tradeInfo`, and sends it at immediate priority to the adapter.
	 * `tradeInfo` must not be null.
	 */
	public void doInspection(Class<PMActivity> activity, Integer id, HashMap<String, Object> tradeInfo){
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("new_intent", activity);
		body.put("id", id);
		body.put("coords", (String)tradeInfo.get("coords"));
		body.put("for_amount", tradeInfo.get("for_amount"));
		body.put("offer_amount", tradeInfo.get("offer_amount"));
		body.put("for_type", tradeInfo.get("for_type"));
		body.put("offer_type", tradeInfo.get("offer_type"));
		body.put("duration_string", tradeInfo.get("duration_string"));
		body.put("num_offers", tradeInfo.get("num_offers"));
		Connection connection = new Connection(mAdapter, "base_server", "maps/village", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
	
	/**
	 * Same request as `doInspection`, but the activity to open is always
	 * `MarketOtherOfferDetailsActivity`. `tradeInfo` must be the offer found in `onClick`, and
	 * must not be null.
	 */
	public void doOtherOffersInspection(String titleKey, String headerTextKey, Integer id, HashMap<String, Object> tradeInfo){
		HashMap<String, Object> body = new HashMap<String, Object>();
		body.put("new_intent", MarketOtherOfferDetailsActivity.class);
		body.put("id", id);
		body.put("coords", (String)tradeInfo.get("coords"));
		body.put("for_amount", tradeInfo.get("for_amount"));
		body.put("offer_amount", tradeInfo.get("offer_amount"));
		body.put("for_type", tradeInfo.get("for_type"));
		body.put("offer_type", tradeInfo.get("offer_type"));
		body.put("duration_string", tradeInfo.get("duration_string"));
		body.put("num_offers", tradeInfo.get("num_offers"));
		Connection connection = new Connection(mAdapter, "base_server", "maps/village", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}
}
