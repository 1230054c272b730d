/*
 * Holds one player's account state in memory: gold, login and id, email and its validation flag,
 * guild, a truce map and a flag asking for cached maps to be dropped. Apart from buildTruceMap,
 * which adds keys to the truce map and creates the map when it is absent, each member just stores
 * or returns a value.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class User {

	int mGoldOwned;
	
	/**
	 * Null until setTruce or buildTruceMap runs, so getTruce can return null.
	 */
	private HashMap<String, Boolean> mTruce;
	
	private boolean mDropMapsDb;
	
	// null when the user has no guild
	private GuildModel mGuild;

	private String mLogin;
	private String mUserID;
	private boolean mHasEditedLogin; 
	
	private String mEmail;
	private boolean mIsEmailValidated;
	
	public User() {
		super();
		
		mGoldOwned = 0;

		mLogin = "";
		// A new user starts with login "" and id "0" rather than null; mHasEditedLogin and
		// mDropMapsDb keep Java's default of false.
		mUserID = "0";

		mEmail = null;
		mIsEmailValidated = false;
	}

	public void setTruce(HashMap<String, Boolean> map) {
		mTruce = map;
	}
	
	public HashMap<String, Boolean> getTruce() {
		return mTruce;
	}
	
	/**
	 * Adds to any existing map instead of replacing it, so earlier keys stay and a repeated key is
	 * simply set to true again. For example, order [3, "a"] adds the keys "3" and "a", each mapped
	 * to true. A null element throws on toString.
	 */
	public void buildTruceMap(ArrayList<Object> order) {
		
		if (mTruce == null) {
			mTruce = new HashMap<String, Boolean>();
		}
		
		for(Object o : order) {
			String key = o.toString();
			mTruce.put(key, true);
		}
	}
	
	public void setGuildModel(GuildModel guilds) {
		mGuild = guilds;
	}
	
	public void deleteGuild() {
		mGuild = null;
	}
	
	public GuildModel getGuildModel() {
		return mGuild;
	}
	
	public String getUID() {
		return mUserID;
	}

	public void setUID(String uid) {
		mUserID = uid;
	}

	public int getGoldOwned() {
		return mGoldOwned;
	}

	public void setGoldOwned(int gold) {
		mGoldOwned = gold;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		mLogin = login;
	}
	
	public void setHasEditedLogin(boolean _bool) {
		mHasEditedLogin = _bool;
	}
	
	public boolean getHasEditedLogin() {
		return mHasEditedLogin;
	}
	
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getEmail() {
		return mEmail;
	}

	public void setValidatedEmail(boolean _bool) {
		mIsEmailValidated = _bool;
	}
	
	public boolean isEmailValidated() {
		return mIsEmailValidated;
	}
	
	// Flags that cached maps have become invalid.
	public void setToClearMapsCache(boolean Yes) {
		mDropMapsDb = Yes;
	}
	
	// Whether cached maps should be cleared.
	public boolean clearMapsCache() {
		return mDropMapsDb;
	}
	
}
