/*
 * Parses one guild member entry from a server map into fields. Every key must be present, since
 * toString is called on each value.
 */
package com.brimevio.valor;

import java.util.HashMap;

public class GuildMemberModel {

	/**
	 * Rank constants 0 to 3; mRank itself keeps the server's string.
	 */
	protected static final int WARLORD = 0;
	protected static final int GENERAL = 1;
	protected static final int CAPTAIN = 2;
	protected static final int WARRIOR = 3;
	private String mName, mRank, mNumberVillages, mTotalPoints;
	private int mUserID, mLevel;
	private boolean mAdmin;
	
	public GuildMemberModel(HashMap<String, Object> serverData) {
		mName = serverData.get("login").toString();
		mUserID = Integer.parseInt(serverData.get("user_id").toString());
		mRank = serverData.get("rank").toString();
		mNumberVillages = serverData.get("num_villages").toString();
		// Points are stored as returned by addCommaForThousands, so getTotalPoints gives display
		// text rather than a number.
		mTotalPoints = TextFormatting.addCommaForThousands(serverData.get("total_points").toString());
		mLevel = Integer.parseInt(serverData.get("level").toString());
		// Admin is true only when the value parses to 1; any other integer gives false, and
		// non-numeric text throws.
		if (Integer.parseInt(serverData.get("admin").toString()) == 1) {
			mAdmin = true;
		}
		else {
			mAdmin = false;
		}
	}
	
	public String getName() {
		return mName;
	}

	public int getUserID() {
		return mUserID;
	}
	
	public String getRank() {
		return mRank;
	}
	
	public String getNumberVillages() {
		return mNumberVillages;
	}
	
	public String getTotalPoints() {
		return mTotalPoints;
	}
	
	public boolean isAdmin() {
		return mAdmin;
	}
	
	public int getLevel() {
		return mLevel;
	}
}
