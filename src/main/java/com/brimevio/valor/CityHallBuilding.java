/*
 * Serializable record for one building: its key, name, levels, upgrade cost, build times and
 * prerequisite text, plus a static map from building keys to drawable name patterns. The
 * constructor sets only the core fields, and the rest start at Java defaults (null, 0, false).
 */
package com.brimevio.valor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class CityHallBuilding implements Serializable{
	
	private static final long serialVersionUID = 3265633849066384019L;

	// building key -> drawable name format, filled in with the level
	final static HashMap<String, String> drawables = new HashMap<String, String>();
	static {
		// cityhall_%d at level 3 gives cityhall_3; only the wall pattern adds an _icon suffix.
		drawables.put("b_hq", "cityhall_%d");
		drawables.put("b_b", "barracks_%d");
		drawables.put("b_st", "stable_%d");
		drawables.put("b_wo", "workshop_%d");
		drawables.put("b_a", "academy_%d");
		drawables.put("b_s", "forge_%d");
		drawables.put("b_r", "rally_%d");
		drawables.put("b_m", "market_%d");
		drawables.put("b_w", "lumbermill_%d");
		drawables.put("b_c", "quarry_%d");
		drawables.put("b_i", "ironmine_%d");
		drawables.put("b_f", "farm_%d");
		drawables.put("b_wh", "warehouse_%d");
		drawables.put("b_h", "hiding_place_%d");
		drawables.put("b_wa", "wall_%d_icon");
	}
	
	/**
	 * Stored as passed, and the getter returns that same array.
	 */
	int[] mResourcesToNextUpgrade;

	int mLevel;
	int mMaxLevel;
	String mName;
	String mKey;
	String mDrawableResource;
	/**
	 * The activity passes this to the resource store and checks it for the level 5 city hall
	 * event.
	 */
	int mNextLevel;
	boolean mHasPrereqs;
	String mPrereqString;
	String mTime;
    String mDescription;
    int mNextLevelDemolish;
    String mTimeDemolish;
    public String mPrereqStringDemolish;

    ArrayList<HashMap<String, Object>> mTables;

	public CityHallBuilding(String i_Name, int[] i_ResourcesToNextUpgrade, String i_DrawableResource, int i_Level, int i_nextlevel, int i_maxLevel, String i_key) {
		mName = i_Name;
		mResourcesToNextUpgrade = i_ResourcesToNextUpgrade;
		mDrawableResource = i_DrawableResource;
		mLevel = i_Level;
		mNextLevel = i_nextlevel;
		mMaxLevel = i_maxLevel;
		mKey = i_key;
	}

    public int[] getResourcesToNextUpgrade() { return mResourcesToNextUpgrade; }


}
