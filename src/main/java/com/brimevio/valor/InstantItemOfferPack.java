package com.brimevio.valor;

import com.brimevio.valor_utils.HashMapUtils;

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

	public InstantItemOfferPack(HashMap<String, Object> hashRoot) {
		mName = HashMapUtils.getString(hashRoot, "name", mName);
		mDescription = HashMapUtils.getString(hashRoot, "descr", mDescription);
		mImage = HashMapUtils.getString(hashRoot, "image", mImage);
		mCost = HashMapUtils.getInt(hashRoot, "cost", mCost);
		mNumOwned = HashMapUtils.getInt(hashRoot, "num_owned", mNumOwned);
	}
}
