/*
 * Holds one premium store item. The defaults describe an instant spy item, and the map constructor
 * replaces every field from an entry keyed by the item code.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class StorePremiumItem 
{
	String mItemCode = "reveal_city";
	int mNumOwned = 0;
	String mImage = "premium_reveal_city.jpg";
	String mDescription = "A full spy report will instantly appear in your report inbox after using this item.";
	int mPurchasedToday = 0;
	int mCost = 25;
	String mName = "Instant Spy";
	int mDailyLimit = 5;
	
	public StorePremiumItem()
	{	
	}
	
	public StorePremiumItem(String keyVal, HashMap<String, Object> hashRoot) {
		mItemCode 			= keyVal;
		
		// Every key read here must hold a value of the cast type; an int field throws
		// NullPointerException when its key is missing.
		mNumOwned 			= (Integer) hashRoot.get("num_owned");
		mImage 				= (String) hashRoot.get("image");
		mDescription 		= (String) hashRoot.get("descr");
		mPurchasedToday 	= (Integer) hashRoot.get("purchased_today");
		mCost 				= (Integer) hashRoot.get("cost");
		mName 				= (String) hashRoot.get("name");
		mDailyLimit 		= (Integer) hashRoot.get("daily_limit");
	}
	
	int GetIcon() {
		int backgroundId = 0;
		
		if("premium_reveal_city.jpg".equals(mImage))
				backgroundId = 0;
		else if("premium_reveal_incoming_troops.jpg".equals(mImage))	
				backgroundId = 0;
		
		return backgroundId;
	}
}
