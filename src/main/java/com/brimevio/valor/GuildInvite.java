/*
 * Holds one guild invite in one of two forms: a player (id as text, name) or a guild (name, id).
 * Fields that the chosen constructor does not set stay null.
 */
package com.brimevio.valor;

public class GuildInvite {
	public GuildInvite(int user_id, String name) {
		// Stores the numeric id as a decimal string, so 42 becomes "42".
		mUserId = Integer.toString(user_id); mName = name;
	} /* end GuildInvite constructor */
	
	public GuildInvite(String name, String guildID) {
		mGuildName = name; mGuildId = guildID;
	} /* end GuildInvite constructor */
	
	protected String getGuildName() { 
		return mGuildName;
	}
	
	protected void setGuildName(String name) {
		mGuildName = name;
	}
	
	protected String getGuildId() { 
		return mGuildId;
	}
	
	protected void setGuildId(String name) {
		mGuildId = name;
	}
	
	protected String getPlayerName() { return mName; }
	protected String getPlayerId() { return mUserId; }
	
	private String mName;
	private String mUserId;
	private String mGuildName;
	private String mGuildId;
} /* end class GuildInvite */
