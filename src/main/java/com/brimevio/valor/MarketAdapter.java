/*
 * Holds the market screen state: merchant capacity and counts, offer and transfer lists, selected
 * resource indices and the resource amounts held in a MarketResources object. updateData copies
 * these values from a server response map and then hands the same response to the base Adapter.
 * The fields are protected so that subclasses can read and change them directly.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketAdapter extends Adapter {

	protected int mCurSearchPage;
	protected int mMaxSearchPage;
  
  	protected int mMerchantCapacity;
  	protected int mTotalMerchants;
  	protected int mMinResources;
  	/**
  	 * Stays 5 until a response carries "max_trade_radius".
  	 */
  	protected int mMaxTradeRadius = 5;
  	protected int mAvailableMerchants;
  	protected int mInterval;
  	
  	protected ArrayList<HashMap<String, Object>> mOtherOffers;
	protected ArrayList<HashMap<String, Object>> mPlayerOffers;
	protected ArrayList<HashMap<String, Object>> mTransfers;
  	
  	protected boolean mIsCreatingOffer;
  	protected boolean mIsCreatingSearch;
  	
  	/**
  	 * These start at -1, which is outside the resource indices 0 to 2 used in updateData.
  	 */
  	protected int mSearchOfferResourceIndex = -1;
  	protected int mSearchForResourceIndex = -1;
  	protected int mOfferResourceIndex = -1;
  	protected int mForResourceIndex = -1;
  	
  	protected Queue mMarketQueue = new Queue();
  	
  	protected String mTargetCoords;

	protected MarketResources mResources = new MarketResources();
  	
  	public MarketAdapter(Context context) {
    	super(context);
  	}

  /**
   * Reads the market info and the market queue from response.
   * 
   * @param response
   * @param shouldEnableViews passed on to the super implementation
   */
  	@SuppressWarnings("unchecked")
	@Override
  	public void updateData(HashMap<String, Object> response, boolean shouldEnableViews) {
	   	
	  	// "market_info" is optional, and each key is copied only when present, so a missing key
	  	// keeps the earlier value. The casts expect Integer and list values and throw
	  	// ClassCastException for any other type.
	  	HashMap<String, Object> marketMap = (HashMap<String, Object>) response.get("market_info");
	   	   	
	  	if ( marketMap != null ) {
	  		if ( marketMap.containsKey("max_transport_amount") )
	  			this.mMerchantCapacity = (Integer) marketMap.get("max_transport_amount");
	  		
	  		if ( marketMap.containsKey("resources_min") )
	  			this.mMinResources = (Integer) marketMap.get("resources_min");
	  		
	  		if ( marketMap.containsKey("your_offers") )
	  			this.mPlayerOffers = (ArrayList<HashMap<String, Object>>) marketMap.get("your_offers");
	  		
	  		if ( marketMap.containsKey("offers") )
	  			this.mOtherOffers = (ArrayList<HashMap<String, Object>>) marketMap.get("offers");
	  		
	  		if ( marketMap.containsKey("total_merchants") )
	  			this.mTotalMerchants = (Integer) marketMap.get("total_merchants");
	  		
	  		// resource indices: 0 = wood, 1 = clay, 2 = iron
	  		if ( marketMap.containsKey("max_i") )
	  			this.mResources.setCurrentResources(2, (Integer) marketMap.get("max_i"));
	  		
	  		if ( marketMap.containsKey("max_c") ) 
	  			this.mResources.setCurrentResources(1, (Integer) marketMap.get("max_c"));
	  		
	  		if ( marketMap.containsKey("max_w") ) 
	  			this.mResources.setCurrentResources(0, (Integer) marketMap.get("max_w"));

	  		if ( marketMap.containsKey("max_trade_radius") )
	  			this.mMaxTradeRadius = (Integer) marketMap.get("max_trade_radius");
	  		
	  		if ( marketMap.containsKey("available_merchants") )
	  			this.mAvailableMerchants = (Integer) marketMap.get("available_merchants");
	  		
	  		if ( marketMap.containsKey("resources_interval") )
	  			this.mInterval = (Integer) marketMap.get("resources_interval");
	  	}
	  	
	  	// Unlike the market_info fields, transfers are replaced on every update, and a response
	  	// without "queue_market" clears them to an empty list.
	  	if ( response.containsKey("queue_market") )
	  		mTransfers = (ArrayList<HashMap<String, Object>>) response.get("queue_market");
	  	else
	  		mTransfers = new ArrayList<HashMap<String, Object>>();
	   	
	   	// The base implementation runs last, after every market field above has been updated from
	   	// this response.
	   	super.updateData(response, shouldEnableViews);
	}
  	
  	public MarketResources getMarketResources() {
  		return this.mResources;
  	}
  	
  	public String getTargetCoords() {
  		return this.mTargetCoords;
  	}
}
