/*
 * Holds one resource-pack store offer. The defaults describe a pack of 1000 of each resource, and
 * the map constructor replaces them from an offer entry keyed by the offer code. GetIcon picks a
 * drawable from the image key.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class StoreOfferPack 
{
	String mOfferCode = "all_1000";
	String mName = "Bulk Resources";
	int mCost = 25;
	int mAmount;
	String mDescription = "Buy 1000 of each resource for your current city";
	String mResourceKey = "r_all";
	int mNumOwned = 0;
	int mPurchasedToday = 0;
	String mImageKey = "standard_all";
	int mDailyLimit = 5;
	
	public StoreOfferPack()
	{	
		mAmount = 1000;
	}
	
	public StoreOfferPack(String keyVal, HashMap<String, Object> hashRoot) {
		mOfferCode = keyVal;

		// Each key read here except resource_amt must hold a value of the cast type; a missing key
		// leaves null to unbox into an int field and throws NullPointerException.
		mDailyLimit 	= (Integer) hashRoot.get("daily_limit");
		mImageKey 		= (String) hashRoot.get("image");
		mPurchasedToday	= (Integer) hashRoot.get("purchased_today");
		mNumOwned 		= (Integer) hashRoot.get("num_owned");
		mResourceKey 	= (String) hashRoot.get("resource_key");		
		mDescription 	= (String) hashRoot.get("descr");
		
		// Without resource_amt, mAmount keeps the int default of 0, not the 1000 that only the
		// no-argument constructor sets.
		if(hashRoot.containsKey("resource_amt"))
			mAmount 	= (Integer) hashRoot.get("resource_amt");
		
		mCost 			= (Integer) hashRoot.get("cost");
		mName 			= (String) hashRoot.get("name");
		
	}
	
	public int GetIcon() {
		int backgroundId = 0;
		 
		// Any key other than the four standard ones gives 0.
		if("standard_all".equals(mImageKey))
				backgroundId = R.drawable.any_icon;
		else if("standard_wood".equals(mImageKey))	
				backgroundId = R.drawable.wood_prod_icon;
		else if("premium_instance_npc_trade.jpg".equals(mImageKey))
			backgroundId = 0;
		else if("standard_iron".equals(mImageKey))
				backgroundId = R.drawable.ore_prod_icon;
		else if("standard_clay".equals(mImageKey))
				backgroundId = R.drawable.clay_prod_icon;
		
		return backgroundId;
	}
}
