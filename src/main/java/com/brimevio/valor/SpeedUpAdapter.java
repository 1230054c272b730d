/*
 * Turns the server data list into the cell maps SpeedUpActivity draws. It chooses the source from
 * whichever mode field the activity set before calling updateData: name change, city change, offer
 * pack or the speed_up list. Each cell map gets key, num_owned and image, with name and cost from
 * the server or the offer. hasUsedSpeedUp is recomputed only in speed-up mode.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class SpeedUpAdapter extends Adapter {
	
	public boolean hasUsedSpeedUp = false;
	
	public String nameChange;
	public String cityChange;
	//item key used with the offer pack
	public String mItemKey; 
	InstantItemOfferPack mOfferPack = null;
	ArrayList<HashMap<String,Object>> mSpeedUpCells = new ArrayList<HashMap<String,Object>>();
	
	public SpeedUpAdapter( Context context ) {
		super(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void updateData( HashMap<String,Object> dataList, boolean updateCID ) {
		// The name and city entries from the server are changed in place. The list is cleared only
		// when the section exists, so a missing section keeps the previous cells.
		if (nameChange != null) {
			HashMap<String,Object> playerName = (HashMap<String,Object>)dataList.get("player_name");
			if (playerName != null) {
				mSpeedUpCells.clear();	  
				playerName.put("num_owned", 0);
				playerName.put("image", "guild_profile_img");
				playerName.put("key", "");
				mSpeedUpCells.add(playerName);
			}
		} else if (cityChange != null) {
			HashMap<String,Object> cityName = (HashMap<String,Object>)dataList.get("city_name");
			if (cityName != null) {
				mSpeedUpCells.clear();
				cityName.put("num_owned", 0);
				cityName.put("image", "guild_profile_img");
				cityName.put("key", "");
				mSpeedUpCells.add(cityName);
			}
		}
		else if (mOfferPack != null) {
			mSpeedUpCells.clear();
			HashMap<String, Object> temp = new HashMap<String,Object>();
            temp.put("num_owned", mOfferPack.mNumOwned);
            // Lowercased and cut at the first dot. Example: "Spy_Scroll.png" becomes "spy_scroll"
            // for the image lookup.
            String imager = mOfferPack.mImage.toLowerCase();
            if (imager.contains(".")) {
                String splits[] = imager.split("\\.");
                imager = splits[0];
            }
        	temp.put("image", imager);
            // "premo-item" is used only when the offer came without an item key.
            temp.put("key", mItemKey != null ? mItemKey : "premo-item");
            temp.put("cost", mOfferPack.mCost);
            temp.put("name", mOfferPack.mName);
            mSpeedUpCells.add(temp);			
		} else {
        	ArrayList<HashMap<String,Object>> assigned_hq = (ArrayList<HashMap<String,Object>>)dataList.get("queue_hq");
        	// True only when queue_hq has an entry whose first element has has_used_speedup equal
        	// to 1. An empty or missing queue gives false.
        	hasUsedSpeedUp = (assigned_hq != null && assigned_hq.size() > 0 && ((Integer)assigned_hq.get(0).get("has_used_speedup")).intValue() == 1);
        
	    	ArrayList<HashMap<String,HashMap<String,Object>>> speed_up_offers = 
	            (ArrayList<HashMap<String,HashMap<String,Object>>>)
	            dataList.get("speed_up");
	        if (speed_up_offers != null) {
	            mSpeedUpCells.clear();
	            // Each list element maps item keys to their data. The key is copied into the data
	            // map, so the order follows the list, then each map's key order.
	            for(HashMap<String,HashMap<String,Object>> item : speed_up_offers ) {
	                for (String key : item.keySet()) {
	                    HashMap<String,Object> speedUpData = item.get(key);
	                    speedUpData.put("key", key);
	                    mSpeedUpCells.add(speedUpData);
	                }            
	            }
	        }
		}
		super.updateData(dataList, updateCID);
	}
	
	/**
	 * Returns the live list, which later updateData calls clear and refill.
	 */
	public ArrayList<HashMap<String,Object>> getSpeedUpCells() {
		return mSpeedUpCells;
	}

}
