package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One recruitable troop type: its cost per unit, its build time and prerequisite state.
 */
public class Troop {
	private String mName;
	private int[] mCost;
	private String mTime;	
	private final String mKey;
	private int mQuantity;
	private boolean mPrereqsMet = false;
	private String mPrereqText = "";

	/**
	 * Placeholder troop. The cost array has the four entries getMaxTroopType reads, all zero.
	 */
	public Troop() { 
		mName = "Namus";
		mCost = new int[4];
		mTime = "00:00:00";
		mKey = "StringlyKey";
	}
	
	/** when calling this constructor it's
	 * safest to specify the correct dimension
	 * of {@code resourcesToRecruit}
	 */
	public Troop(String key, String name, int[] resourcesToRecruit, String time) {
		mName = name;
		// Keeps the caller's array itself, so later changes to it show through
		// getResourcesToRecruit.
		mCost = resourcesToRecruit;
		mTime = time;
		mKey = key;
	}

	protected Drawable getImageResource(Context ctx) {
		String troop = "";
	
		
		// Names must match exactly, case included; each known name selects one image key.
		if(mName.equals("Lancer")) troop = "t_sf";
		if(mName.equals("Sentry")) troop = "t_sw";
		if(mName.equals("Berserker")) troop = "t_a";
		if(mName.equals("Scout")) troop = "t_sc";
		if(mName.equals("Knight")) troop = "t_lc";
		if(mName.equals("Guardian")) troop = "t_hc";
		if(mName.equals("Ram")) troop = "t_r";
		if(mName.equals("Ballista")) troop = "t_c";
		if(mName.equals("Scholar")) troop = "t_n";

		return ImageManager.getImageDrawable(ctx, troop);
	}

	protected boolean hasPrereqs() {
		return mPrereqsMet;
	}

	protected void setHasPrereqs(boolean prereqsMet) {
		mPrereqsMet = prereqsMet;
	}

	protected String getPrereqText() {
		return mPrereqText;
	}

	protected void setPrereqText(String prereqText) {
		mPrereqText = prereqText;
	}

	protected int getQuantity() {
		return mQuantity;
	}




	/** @param troopQuantity the maximum number of this troop the town can currently build */
	protected void setQuantity(int troopQuantity) {
		mQuantity = troopQuantity;
	}

	protected String getName() {
		return mName;
	}

	protected int[] getResourcesToRecruit() {
		return mCost;
	}

	protected String getTime() {
		return mTime;
	}
	
	protected String getKey() {
		return mKey;
	}


	/** returns the maximum number of a type of troop that can be 
	 * built based on the given parameters to the resource stock
	 * 
	 * @param w
	 *            wood on hand
	 * @param c
	 *            clay on hand
	 * @param i
	 *            iron on hand
	 * @param p
	 *            people available
	 * @return the max num troops
	 */
	protected int getMaxTroopType(int w, int c, int i, int p) {
		// The cost needs at least four entries. Integer division floors each quotient: stock 1000,
		// 500, 300, 10 against cost 100, 50, 60, 1 gives 10, 10, 5, 10.
		// A zero cost entry does not limit the count.
		int[] vals = new int[] { quota(w, mCost[0]), quota(c, mCost[1]), quota(i, mCost[2]), quota(p, mCost[3]) };
		int min = 0;

		// The smallest quotient is the limiting resource, 5 in the example above.
		for (int ii = 0; ii < vals.length; ++ii) {
			if (ii == 0)
				min = vals[ii];
			if (vals[ii] < min)
				min = vals[ii];
		}

		return min;
	}

	private static int quota(int stock, int cost) {
		return cost == 0 ? Integer.MAX_VALUE : stock / cost;
	}
}
