/*
 * Copies the server's offer and city maps into the fields the offer details screen reads.
 * updateData first stores offer fields from "body" when that map has an "id", then, if
 * "city_details" is present, looks up the entry keyed by the stored coordinates to fill city,
 * world, village and player fields, and finally passes the map to the base class. The city lookup
 * uses mCityCoords, so an offer body must have been read in this or an earlier call.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class MarketOtherOfferDetailsAdapter extends Adapter {
	String mCityName;
	String mCityCoords;
	String mTimeToTransport;
	Integer mOfferAmount;
	Integer mOfferID;
	Integer mVillageID;
	Integer mNumOffers;
	Integer mForAmount;
	String mForResource;
	String mOfferResource;
	String mPlayerName;
	Integer mPlayerUID;
	int mWorldNumber;
	
	public MarketOtherOfferDetailsAdapter(Context context) {
		super(context);
	}

	@Override
	public void updateData(HashMap<String, Object> hash, boolean batch) {
		HashMap<String, Object> offer = (HashMap<String, Object>) hash.get("body");
		// A body without "id" leaves the stored offer fields as they were.
		if (offer != null && offer.containsKey("id")) {
            mCityCoords = (String) offer.get("coords");
            mForAmount = (Integer) offer.get("for_amount");
            mOfferAmount = (Integer) offer.get("offer_amount");
            mForResource = (String) offer.get("for_type");
            mOfferResource = (String) offer.get("offer_type");
            mTimeToTransport = (String) offer.get("duration_string");
            mNumOffers = (Integer) offer.get("num_offers");
            mOfferID = (Integer) offer.get("id");
		}
		
		HashMap<String, Object> city_details = (HashMap<String, Object>) hash.get("city_details");
		if(city_details != null){ // hash contains full city details
			// The city map is keyed by the coordinate string; no matching entry leaves the city
			// and player fields unchanged.
			HashMap<String, Object> city_detail = (HashMap<String, Object>) city_details.get(mCityCoords);
			if(city_detail != null){
				HashMap<String, Object> target_village = (HashMap<String, Object>) city_detail.get("target_village");			
				mCityName = (String) target_village.get("city_name");
				mWorldNumber = (Integer) target_village.get("continent");
				mVillageID = (Integer) target_village.get("id");
	            HashMap<String, Object> target_char = (HashMap<String, Object>) city_detail.get("target_char");
	            // Without "target_char", the player fields are set to null, which hides the
	            // player row.
	            if (target_char != null) {
	                mPlayerName = (String) target_char.get("login");
	                mPlayerUID = (Integer) target_char.get("user_id");            	
	            } else {
	                mPlayerName = null;
	                mPlayerUID = null;
	            }
			}
		}
		
		// The base update runs only after every field here has been set.
		super.updateData(hash, batch);
	}
}
