/*
 * Shows one market offer from another player's city and lets the user accept one or more copies of
 * it. onCreate creates the adapter and feeds it the offer map passed in the launching intent, and
 * doLayout reads the adapter's fields to build a title, a table of detail rows, a quantity stepper
 * and an accept button. onClick dispatches on the clicked view's tag, either adjusting the
 * quantity held in mAcceptOffersQuantity or launching server connections for player details, city
 * details or acceptance of the offer. The quantity handlers all read and rewrite the same text
 * field, so the field is the only store of the chosen count.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

public class MarketOtherOfferDetailsActivity extends PMActivity {
	
	/**
	 * Typed adapter holding the parsed offer and city fields that doLayout and the click handlers
	 * read.
	 */
	MarketOtherOfferDetailsAdapter mAdapter;
	HashMap<String, Object> mOfferToInspect;
	String mDurationStr;
	String mOfferType;
	int mOfferAmount;
	String mForType;
	int mForAmount;
	int mTradeRadius;
	int mNumOffers;
    /**
     * Quantity field created in doOffersToAcceptView, so it stays null until doLayout has built
     * the stepper row.
     */
    ValorEditText mAcceptOffersQuantity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAdapter = new MarketOtherOfferDetailsAdapter(this);
		// The same instance goes into the inherited pmAdapter field, so this class reaches the
		// typed fields while the base class holds the same object.
		pmAdapter = mAdapter;
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry a HashMap under "extra"; the cast is unchecked, and an
		// intent with no extras makes getExtras return null and this line throw.
		HashMap<String, Object> offer_details = (HashMap<String, Object>) extras.getSerializable("extra");
		// The map is expected to hold the offer under "body" and, optionally, city data under
		// "city_details", which is what updateData reads.
		mAdapter.updateData(offer_details, false);
	}

	@Override
	public void refreshAction(HashMap<String, Object> hash) {
		if (hash == null) {
			// A null argument is replaced so the coordinates below can still be added to a real
			// map.
			hash = new HashMap<String, Object>();
		}
		
		super.refreshAction(hash);
		// The coordinates go in after the base call, so the base class receives the map before the
		// "coords" entry exists.
		hash.put("coords", mAdapter.mCityCoords);
		// The adapter rather than the activity is given as the connection's target for the village
		// request.
		Connection conn = new Connection(mAdapter, "base_server", "maps/village", hash);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}
	
    /**
     * Builds a row with the label in column 0, weighted 1 so it takes spare width, and the given
     * field view in column 1, aligned right.
     */
    TableRow doLabeledLayout(String label, View fieldView) {
    	// One unit of compatibilityRatio, truncated to int; a ratio of 1.5 gives 1 px of vertical
    	// padding.
    	int padding = (int) CompatibilityTester.compatibilityRatio;

		TableCellRow ret = new TableCellRow(this);
        ret.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    	
        TextView labelView = new TextView(this);

        TableRow.LayoutParams ll = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT, (float) 1);
        ll.column = 0;
        labelView.setPadding(0, padding, 0, padding);
        labelView.setLayoutParams(ll);
        labelView.setText(label);
        labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        labelView.setTypeface(ValorTypeface.getTrebuchet());
        ret.addView(labelView);

        TableRow.LayoutParams fl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT);
        fl.column = 1;
        fl.gravity = Gravity.RIGHT;
        fieldView.setLayoutParams(fl);
        ret.addView(fieldView);
        
        return ret;
    }
	
	/**
	 * Builds an icon-plus-amount cell; amount must be non-null because its toString is called for
	 * the comma-formatted text.
	 */
	View doResourceView(String resource, Integer amount) {
		// Four units of compatibilityRatio, so a ratio of 1.5 gives 6 px on each side of the icon.
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);
        LinearLayout ret = new LinearLayout(this);
        
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        layoutParams.gravity = Gravity.RIGHT;
        ret.setLayoutParams(layoutParams);
        
        ImageView resourceIcon = new ImageView(this);
        resourceIcon.setPadding(padding, 0, padding, 0);
        resourceIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, (float) 0));
        resourceIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        // Comparing from the literal lets a null resource code reach the final branch and get
        // "any_icon" instead of throwing.
        if ("r_w".equals(resource)) {
        	resourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "wood_prod_icon"));
		} else if ("r_c".equals(resource)) {
			resourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "clay_prod_icon"));
		} else if ("r_i".equals(resource)) {
			resourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "ore_prod_icon"));
		} else {
			resourceIcon.setImageDrawable(ImageManager.getImageDrawable(this, "any_icon"));
		}
		ret.addView(resourceIcon);
		
		TextView quantityView = new TextView(this);
		quantityView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, (float) 0));
		quantityView.setText(TextFormatting.addCommaForThousands(amount.toString()));
		quantityView.setTextColor(Color.WHITE);
		quantityView.setTypeface(ValorTypeface.getTrebuchet());
		quantityView.setGravity(Gravity.CENTER);
		quantityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        ret.addView(quantityView);
        
        return ret;
	}
	
	/**
	 * Right-aligned white text cell, weighted 1 so it fills the space a row gives it.
	 */
	View doTextView(String value) {		
        TextView textView = new TextView(this);
        
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT, (float) 1));
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        textView.setText(value);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(ValorTypeface.getTrebuchet());
        
        return textView;
	}
	
	/**
	 * Zero-width filler that gives rows without a drill-down arrow a third cell, matching the rows
	 * that have one.
	 */
	View doSpacer() {
		View v = new View(this);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.FILL_PARENT);
		v.setLayoutParams(layoutParams);
		
		return v;
	}
	
	/**
	 * Arrow image appended to rows that open another screen when tapped.
	 */
	View doDrillableView() {
		int padding = (int) (4 * CompatibilityTester.compatibilityRatio);
		
		ImageView digDownArrow = new ImageView(this);		
		digDownArrow.setPadding(padding, 0, 0, 0);
		digDownArrow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT, (float) 0));	
		digDownArrow.setImageDrawable(ImageManager.getImageDrawable(this, "tan_arrow_img"));
		digDownArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		return digDownArrow;
	}
	
    /**
     * Lays out spacer, minus button, quantity field, plus button and spacer; the two spacers share
     * weight 1, which keeps the three controls centred.
     */
    private View doOffersToAcceptView() {
        int padding = (int) (4 * CompatibilityTester.compatibilityRatio);

        LinearCellView ret = new LinearCellView(this);
        ret.setPadding(0, padding, 0, padding);
        ret.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View spacer = new View(this);
        ret.addView(spacer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)1));
        
        ImageView minusButton = new ImageView(this);
        minusButton.setImageDrawable(ImageManager.getButtonDrawable(this, "store_minus_btn"));
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float)0.0);
        buttonLayoutParams.gravity = Gravity.RIGHT;
        minusButton.setPadding(padding, padding, padding, padding);
        minusButton.setScaleType(ImageView.ScaleType.CENTER);
        minusButton.setLayoutParams(buttonLayoutParams);
        // The tag, not the view reference, is what onClick matches to decrement the count.
        minusButton.setTag("Market_Offer_Details_AcceptLessOffers");
        minusButton.setOnClickListener(this);
        ret.addView(minusButton);
        
        // Any editor action, including the Go key set below, clamps the typed value after the
        // default handling, and returning true marks the action as consumed.
        mAcceptOffersQuantity = new ValorEditText(this) {
        	@Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                super.onEditorAction(v, actionId, event);
                handleAcceptOffersQuantityChanged();
                return true;
            }
        };
        mAcceptOffersQuantity.setTag("Market_Offer_Details_AcceptOffersQuantity");
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float)0.0);
        layoutParams.gravity = Gravity.CENTER;
        // Three characters at most, so the largest value that can be typed is 999.
        mAcceptOffersQuantity.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3), ValorEditText.getNumberFilter() });
        layoutParams.setMargins(0, padding, 0, padding);
        mAcceptOffersQuantity.setLayoutParams(layoutParams);
        mAcceptOffersQuantity.setMinEms(4);
        mAcceptOffersQuantity.setMaxEms(4);
        // Starts at 1, the lowest count the handlers allow.
        mAcceptOffersQuantity.setText(Integer.toString(1));
        mAcceptOffersQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        mAcceptOffersQuantity.setGravity(Gravity.CENTER);
        mAcceptOffersQuantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        mAcceptOffersQuantity.setImeOptions(EditorInfo.IME_ACTION_GO);
        ret.addView(mAcceptOffersQuantity);
        
        ImageView plusButton = new ImageView(this);
        plusButton.setImageDrawable(ImageManager.getButtonDrawable(this, "store_plus_btn"));
        LinearLayout.LayoutParams plusButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float)0.0);
        plusButtonLayoutParams.gravity = Gravity.LEFT;
        plusButton.setScaleType(ImageView.ScaleType.CENTER);
        plusButton.setPadding(padding, padding, padding, padding);
        plusButton.setLayoutParams(plusButtonLayoutParams);
        plusButton.setTag("Market_Offer_Details_AcceptMoreOffers");
        plusButton.setOnClickListener(this);
        ret.addView(plusButton);

        spacer = new View(this);
        ret.addView(spacer, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (float)1));
        
        return ret;
    }
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
        // The base layout runs first, then the title bar is added to mContentView.
        mTitleBar = new TitleBar(this, Translator.translate("b_m"), PMTime.timeDelta);
        mContentView.addView(mTitleBar);

        mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
        
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ll;
        ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        tv.setPadding(pad, pad*2, pad, pad*2);
        tv.setLayoutParams(ll);
        // The city name is appended directly after the translated text, with no separator added
        // here.
        tv.setText(Translator.translate("market_other_offer_details_trade_with") + mAdapter.mCityName);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        tv.setTypeface(ValorTypeface.getTrebuchet());
        mCellLayout.addView(tv);
        
        ImageView titleDiv = new ImageView(this);
        titleDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(titleDiv);
				
		// Rows all get the height of the tallest one
		TableLayout tableLayout = new TableLayout(this) { 
	        @Override 
	    	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
	    		// Children are measured before any minimum height is set so their natural heights
	    		// are known; with no rows maxHeight stays -1 and nothing is changed.
	    		measureChildren(widthMeasureSpec, heightMeasureSpec); 
	    		int maxHeight = -1; 
	    		int i; 
	    		for (i=0; i < getChildCount(); i++) { 
	    			maxHeight = Math.max(getChildAt(i).getMeasuredHeight(), maxHeight); 
	    		} 
	    		for (i=0; i < getChildCount(); i++) { 
	    			getChildAt(i).setMinimumHeight(maxHeight); 
	    		} 
	    		// The base measure then runs again with the raised minimum heights, so the final
	    		// heights include them.
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	    	} 
		};

		// Column 0 holds the labels, so it absorbs extra width and gives up width when the value
		// column needs it.
		tableLayout.setColumnShrinkable(0, true);
		tableLayout.setColumnStretchable(0, true);
        LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tableLayout.setLayoutParams(tableLayoutParams);
        
        // The adapter sets mPlayerName to null when the city data has no character, so the player
        // row is left out in that case.
        if (mAdapter.mPlayerName != null) {
        	TableRow playerView = doLabeledLayout(Translator.translate("market_other_offer_details_player"), doTextView(mAdapter.mPlayerName));
        	playerView.addView(doDrillableView());
        	playerView.setPadding(pad, pad, pad, pad);
        	playerView.setTag("Market_Offer_Details_Inspect_Player");
        	playerView.setOnClickListener(this);

        	playerView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, (float)1));            	
        	tableLayout.addView(playerView);
        }

        // For name "Oakfield", coordinates "12:34" and world 3 this yields "Oakfield (12:34) R3".
        String cityDescrip = String.format("%s (%s) R%d", mAdapter.mCityName, mAdapter.mCityCoords, mAdapter.mWorldNumber);
        TableRow cityView = doLabeledLayout(Translator.translate("market_other_offer_details_city"), doTextView(cityDescrip));
        cityView.addView(doDrillableView());
        cityView.setTag("Market_Offer_Details_Inspect_City");
        cityView.setOnClickListener(this);
        
        cityView.setPadding(pad, pad, pad, pad);
        cityView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, (float)1)); 
        tableLayout.addView(cityView);
        
        View offerResourceView = doResourceView(mAdapter.mOfferResource, mAdapter.mOfferAmount);
        TableRow offeringView = doLabeledLayout(Translator.translate("market_other_offer_details_offering"), offerResourceView);
        offeringView.addView(doSpacer());
        offeringView.setPadding(pad, pad, pad, pad);
        offeringView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, (float)1)); 
        tableLayout.addView(offeringView);
        
        View forResourceView = doResourceView(mAdapter.mForResource, mAdapter.mForAmount);
        TableRow forView = doLabeledLayout(Translator.translate("market_other_offer_details_for"), forResourceView);
        forView.addView(doSpacer());
        forView.setPadding(pad, pad, pad, pad);
        forView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, (float)1));    
    	tableLayout.addView(forView);
        
    	TableRow transferTimeView = doLabeledLayout(Translator.translate("market_other_offer_details_transport_time"), doTextView(mAdapter.mTimeToTransport));
    	transferTimeView.addView(doSpacer());
    	transferTimeView.setPadding(pad, pad, pad, pad);
    	transferTimeView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, (float)1));
    	tableLayout.addView(transferTimeView);

    	// mNumOffers must be non-null here, which holds only once an offer body with an "id" has
    	// been read.
    	TableRow numberOfOffersTimeView = doLabeledLayout(Translator.translate("market_other_offer_details_number_of_offers"), doTextView(mAdapter.mNumOffers.toString()));
    	numberOfOffersTimeView.setPadding(pad, pad, pad, pad);
    	numberOfOffersTimeView.addView(doSpacer());
    	numberOfOffersTimeView.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, (float)1));
    	tableLayout.addView(numberOfOffersTimeView);    	
       	
    	mCellLayout.addView(tableLayout);
    	
        // Creating this row is what assigns mAcceptOffersQuantity, which the quantity handlers
        // later read.
        View changeNumberOfOffersToAccept = doOffersToAcceptView();
        mCellLayout.addView(changeNumberOfOffersToAccept);
    	
        LinearCellView sendResourcesView = new LinearCellView(this);
        sendResourcesView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float)1));
        sendResourcesView.setPadding(0, pad, 0, pad);
        sendResourcesView.setBottomDivider(false);
        Button sendResources = new Button(this);
        String sendResourcesText = Translator.translate("market_other_offer_details_accept_offer");
        // onClick matches this tag to send the accept request.
        sendResources.setTag("Market_Accept_Offer");
        sendResources.setBackgroundDrawable(ImageManager.getImageDrawable(this, "long_brown_btn"));
        sendResources.setShadowLayer((float) 0.1, 0, 1, Color.argb(77,255,255,255));
        sendResources.setText(sendResourcesText);
        sendResources.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kSubHeader.size());
        sendResources.setTypeface(ValorTypeface.getTrajan());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float)1);
        layoutParams.gravity = Gravity.CENTER;
        sendResources.setLayoutParams(layoutParams);
        sendResources.setOnClickListener(this);
        sendResourcesView.addView(sendResources);
        mCellLayout.addView(sendResourcesView);

		setLayout();
	}
	
	@Override
	public void onClick(View v) {
		// The base handler runs before the tag dispatch; tags not matched below are left to it.
		super.onClick(v);
		
		if (v == null) {
			return;
		}
		
		// Each comparison starts from the literal, so a view with a null tag matches nothing.
		Object tag = v.getTag();
		
		if ("Market_Offer_Details_AcceptLessOffers".equals(tag)) {
			handleDecrementOffersAccepted();
		} else if ("Market_Offer_Details_AcceptMoreOffers".equals(tag)) {
			handleIncrementOffersAccepted();
		} else if ("Market_Accept_Offer".equals(tag)) {
			handleAcceptOffer();
		} else if ("Market_Offer_Details_Inspect_Player".equals(tag)) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put("new_intent", PlayerDetailsActivity.class);
			// The player request carries the user id and the activity class to open, and reports
			// back to the activity.
			hash.put("target_uid", mAdapter.mPlayerUID);
			Connection conn = new Connection(this, "base_server", "maps/user", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
		} else if ("Market_Offer_Details_Inspect_City".equals(tag)) {
			HashMap<String, Object> hash = new HashMap<String, Object>();
			hash.put("new_intent", CityDetailsActivity.class);
			hash.put("coords", mAdapter.mCityCoords);
			// The city request carries both the coordinates and the village id.
			hash.put("target_vid", mAdapter.mVillageID);
			Connection conn = new Connection(this, "base_server", "maps/village", hash);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn); 
		}
	}
	
	/**
	 * Sends the offer id and the count parsed from the field as it stands, without the clamp
	 * applied on editor actions; an empty field therefore sends 1.
	 */
	private void handleAcceptOffer() {
		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("offer_id", mAdapter.mOfferID);
		// The field must be non-null here, which requires doLayout to have built the stepper row.
		hash.put("num_offers", parseOffersQuantity(mAcceptOffersQuantity.getText().toString()));
		hash.put("close_on_success", 1);
		hash.put("menu_selection", 3);
		Connection conn = new Connection(mAdapter, "base_server", "api/accept_offer", hash);
        ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, conn);
	}

	/**
	 * Clamps the typed count into 1 to mNumOffers; with 5 offers, "12" becomes "5", "0" becomes
	 * "1" and an empty field becomes "1".
	 */
	void handleAcceptOffersQuantityChanged() {
		int offers;
		String textValue = mAcceptOffersQuantity.getText().toString();
		offers = parseOffersQuantity(textValue);
		if(offers <= 0){
			offers = 1;
		} else if(offers > mAdapter.mNumOffers){
			offers = mAdapter.mNumOffers;
		}
		mAcceptOffersQuantity.setText(Integer.toString(offers));
	}
	
	private int parseOffersQuantity(String textValue) {
		// Empty text counts as 1; any other text goes to Integer.parseInt, which throws on text
		// that is not a number.
		return textValue.length() == 0 ? 1 : Integer.parseInt(textValue);
	}
	
	/**
	 * Lowers the count by one but never below 1: "3" becomes "2" and "1" stays "1".
	 */
	void handleDecrementOffersAccepted() {
		int offers;
		String textValue = mAcceptOffersQuantity.getText().toString();
		offers = parseOffersQuantity(textValue);
		if(offers > 1){
			offers--;
		}
		mAcceptOffersQuantity.setText(Integer.toString(offers));
	}
	
	/**
	 * Raises the count by one only while it is below mNumOffers; with 4 offers "4" stays "4", and
	 * a value already above the limit is left unchanged.
	 */
	void handleIncrementOffersAccepted() {
		int offers;
		String textValue = mAcceptOffersQuantity.getText().toString();
		offers = parseOffersQuantity(textValue);
		if(offers < mAdapter.mNumOffers){
			offers++;
		}
		mAcceptOffersQuantity.setText(Integer.toString(offers));
	}
}
