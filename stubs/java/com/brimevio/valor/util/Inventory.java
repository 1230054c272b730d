// Stand-in for the Google Play billing v3 helper's inventory (Inventory): the purchases owned, keyed by sku.
package com.brimevio.valor.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final HashMap<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = new HashMap<String, Purchase>(purchases);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
