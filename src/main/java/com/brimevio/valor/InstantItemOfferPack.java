package com.brimevio.valor;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A premium item offered for instant use (instant spy, reveal incoming troops, amulet), built
 * from its server map and passed to SpeedUpActivity as the extra "offer". Missing keys, or a
 * null map, leave empty texts and zero counts.
 */
public class InstantItemOfferPack implements Serializable {
	private static final long serialVersionUID = 1L;

	String mName = "";
	String mDescription = "";
	String mImage = "";
	int mCost = 0;
	int mNumOwned = 0;
	int mPurchasedToday = 0;
	int mDailyLimit = 0;

	public InstantItemOfferPack(HashMap<String, Object> hashRoot) {
		if (hashRoot == null)
			return;
		mName = stringFor(hashRoot, "name", mName);
		mDescription = stringFor(hashRoot, "descr", mDescription);
		mImage = stringFor(hashRoot, "image", mImage);
		mCost = intFor(hashRoot, "cost", mCost);
		mNumOwned = intFor(hashRoot, "num_owned", mNumOwned);
		mPurchasedToday = intFor(hashRoot, "purchased_today", mPurchasedToday);
		mDailyLimit = intFor(hashRoot, "daily_limit", mDailyLimit);
	}

	private static String stringFor(HashMap<String, Object> map, String key, String def) {
		Object value = map.get(key);
		return value != null ? value.toString() : def;
	}

	private static int intFor(HashMap<String, Object> map, String key, int def) {
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value != null) {
			try {
				return Integer.parseInt(value.toString());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
}
