/*
 * Holds one research entry built from two maps: a per-level data map and a details map for the
 * research item as a whole. The constructor reads each value by key and casts it, so each key it
 * reads without a containsKey check must be present with the matching boxed type. getImageString
 * picks an image name from the level, and getImage turns that name into a Drawable through
 * ImageManager.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ForgeResearch implements Serializable {

	private static final long serialVersionUID = -3019006681957144473L;

	/**
	 * These initial values last only until the constructor runs, which assigns every one of them
	 * except the revoke fields when their keys are absent.
	 */
	String mName = "Lancer";
	String mKey = "rd_sf";
	String mMustUpgradeFirstRef = "b_s";
	boolean mHasPrerequisite = false;
	boolean mHasMaxedOutLevels = false;
	int mLevel = 1;
	int mNextLevel = -1;
	int mMaxLevel = -1;
	int mGold = 23;
	/**
	 * Stays -1 unless data holds "next_level_revoke"; mRevokeTime likewise stays null without
	 * "time_revoke".
	 */
	int mNextLevelRevoke = -1;
	String mImageRef = "t_sf";
	String mDuration;
	HashMap<String,Integer> mResourceRequirements;
	String mRequiredText;
	String mResearchDetailsText;
	String mPrerequisiteRevokeText;
	String mRevokeTime;
	ArrayList<HashMap<String,Object>> mTables;

	@SuppressWarnings("unchecked")
	public ForgeResearch(HashMap<String, Object> data, 
			HashMap<String, Object> researchItemDetails) {
		this.mName = (String) data.get("name");
		this.mKey = (String) data.get("key");
		// The value must be an Integer, and any non-zero value counts as true, e.g. 2 gives true
		// and 0 gives false.
		this.mHasPrerequisite = ((Integer)data.get("has_prereqs")).intValue() != 0;
		// The "max_level" flag comes from data, while mMaxLevel below reads the numeric
		// "max_level" from the details map instead.
		if (data.containsKey("max_level"))
			this.mHasMaxedOutLevels = ((Integer)data.get("max_level")).intValue() != 0;
		else
			this.mHasMaxedOutLevels = false;
		// Auto-unboxing here throws a NullPointerException if the key is missing, because the
		// field is a primitive int.
		this.mLevel = (Integer)data.get("level");
		this.mMaxLevel = (Integer)researchItemDetails.get("max_level");
		this.mNextLevel  = (Integer)data.get("next_level");
		this.mGold = (Integer)data.get("gold");
		this.mDuration = (String)data.get("time");
		this.mImageRef = (String)data.get("image_key");
		this.mMustUpgradeFirstRef = (String)data.get("ref_key");
		this.mResourceRequirements = new HashMap<String,Integer>();
		mResourceRequirements.put("p_u", (Integer)data.get("p_u"));
		mResourceRequirements.put("r_i", (Integer)data.get("r_i"));
		mResourceRequirements.put("r_c", (Integer)data.get("r_c"));
		mResourceRequirements.put("r_w", (Integer)data.get("r_w"));
		this.mRequiredText = (String)data.get("prereqs_string");
		this.mResearchDetailsText = (String)researchItemDetails.get("research_details");
		this.mPrerequisiteRevokeText = (String)data.get("prereqs_string_revoke");
		if (data.containsKey("time_revoke"))
			this.mRevokeTime = (String)data.get("time_revoke");
		if (data.containsKey("next_level_revoke"))
			this.mNextLevelRevoke = ((Number)data.get("next_level_revoke")).intValue();
		this.mTables = (ArrayList<HashMap<String, Object>>) researchItemDetails.get("tables");
	}

	/**
	 * Gets the image for the purchase resource image
	 * @return the image
	 */
	int getNewResearchImage() {
		return R.drawable.research_unresearched_img;
	}
	
	String getImageString() {
		// A level of 0 overrides mImageRef with the unresearched placeholder name, so every
		// unstarted research shows the same image.
		if (mLevel == 0) {
			return "research_unresearched_img";
		}
		return mImageRef;
	}

	Drawable getImage(Context context) {
		return ImageManager.getImageDrawable(context, getImageString());
	}

}
