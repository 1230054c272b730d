/*
 * Turns a server response into the fields a trade-detail screen displays. updateData takes the
 * trade from client_market_details, or else looks it up by mTradeID in queue_market; if the queue
 * holds no match, it finishes the calling activity. When a trade is found, it copies names,
 * coordinates, arrival time and primary type, keeps only positive resource amounts, and reads the
 * home city's name, coordinates and continent from the city model. Every path then passes the data
 * on to the base adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class MarketTradeDetailsAdapter extends Adapter {
	String mTargetCoords, mOriginCoords;
	Integer mTradeID;
	String mPrimaryType, mOriginCityName, mTargetCityName, mMyCityName, mMyCityCoords;
	int mWorldNumber;
	String mArrivalTime;
	
	HashMap<String, Object> mIncomingResourceAmounts, mOutgoingResourceAmounts;
	
	ValorApplication mDelegate;

	public MarketTradeDetailsAdapter(Context ctx, ValorApplication delegate) {
		super(ctx);
		mDelegate = delegate;
	}

	@Override
	public void updateData(HashMap<String, Object> data, boolean atBottom) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> tradeDetails = (HashMap<String, Object>) data
				.get("client_market_details");
		// A market refresh carries this trade under its id in queue_market; once the trade is
		// over, the screen closes.
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> queue = (ArrayList<HashMap<String, Object>>) data.get("queue_market");
		// If both keys are absent, nothing changes and the fields keep their earlier values.
		// Before any details have loaded, mTradeID is null, so no queue entry matches and the
		// screen closes.
		if (tradeDetails == null && queue != null) {
			for (HashMap<String, Object> trade : queue) {
				// If several entries share the id, the last one wins.
				if (trade.get("id").equals(mTradeID)) {
					tradeDetails = trade;
				}
			}
			if (tradeDetails == null) {
				mCallingActivity.finish();
			}
		}
		if (tradeDetails != null) {
			mTradeID = (Integer) tradeDetails.get("id");
			
			mMyCityCoords = (String) mDelegate.getCityModel().getProperty("mCoords");
			mMyCityName = (String) mDelegate.getCityModel().getProperty("mCityName");
			
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> inResources = (HashMap<String, Object>) tradeDetails.get("in_resources");
			@SuppressWarnings("unchecked")
			HashMap<String, Object> outResources = (HashMap<String, Object>) tradeDetails.get("out_resources");
			
			// The map is rebuilt on each update so stale amounts do not linger; zero and negative
			// amounts are dropped, so {a:0, b:5} keeps only b.
			mIncomingResourceAmounts = new HashMap<String, Object>();
			if (inResources != null) {
				if (inResources.size() > 0) {
					for (String key : inResources.keySet()) {
						// The cast unboxes the value, so each entry must be an Integer.
						int numResources = (int) inResources.get(key);
						
						if (numResources > 0) {
							//Just the reosurces.
							mIncomingResourceAmounts.put(key, numResources);
						}
					}
				}
			}
			
			mOutgoingResourceAmounts = new HashMap<String, Object>();
			if (outResources != null) {
				if (outResources.size() > 0) {
					for (String key : outResources.keySet()) {
						int numResources = (int) outResources.get(key);
						
						if (numResources > 0) {
							//Just the reosurces.
							mOutgoingResourceAmounts.put(key, numResources);
						}
					}
				}
			}
			
			
			mArrivalTime = (String) tradeDetails.get("end_time");
			// The continent is stored as a string; text that is not numeric makes parseInt throw
			// NumberFormatException.
			mWorldNumber = Integer.parseInt((String) mDelegate.getCityModel().getProperty("mContinent"));
			mTargetCityName = (String) tradeDetails.get("target_name");
			mOriginCityName = (String) tradeDetails.get("origin_name");
			mTargetCoords = (String) tradeDetails.get("target_coords");
			mOriginCoords = (String) tradeDetails.get("origin_coords");
			
			mPrimaryType = (String) tradeDetails.get("primary_type");
			
			
			
			
		}
		// Runs on every path, including right after finish() has been called.
		super.updateData(data, atBottom);
	}

}
