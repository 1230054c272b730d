/*
 * Reads a player's details out of a server response map and keeps them for the details screen. It
 * takes the uid from the "target_uid" entry of the "body" map and uses it as the key into
 * "player_details". From the matching "target_char" it stores the login, the cities,
 * scores_and_ranks and the guild name and id. It then always hands the full map to the base
 * updateData. A field whose data is missing keeps its earlier value.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

//We use this adapter when we are interested in the user details from a specific user
public class PlayerDetailsAdapter extends Adapter {
	private String mUid;
	private String mPlayerName;
	private ArrayList<VillageModel> mVillages;
	private ArrayList<HashMap<String,String>> mScoresAndRanks;
	private String mTotalPoints;
	private String mGuildName;
	private int mGuildID;

	public PlayerDetailsAdapter(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean cache) {
		HashMap<String, Object> playerDetails = (HashMap<String, Object>) data.get("player_details");
		HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
		
		// apply player details, if present
		if (playerDetails != null) {		
			if (body != null && body.containsKey("target_uid")) {
				// The uid is stored as a string key, so an integer 42 looks up
				// playerDetails.get("42").
				mUid = body.get("target_uid").toString();
				HashMap<String, Object> details = (HashMap<String, Object>) playerDetails.get(mUid);
				
				if (details != null) {
					HashMap<String, Object> target_char = (HashMap<String, Object>) details.get("target_char");
					if (target_char != null) {
						Object login = target_char.get("login");
						if (login != null)
							mPlayerName = login.toString();
						
						ArrayList<HashMap<String, Object>> villages = (ArrayList<HashMap<String, Object>>) target_char.get("villages");
						// The list is rebuilt on every call. Each city's name, points, coords and
						// "continent" are turned into strings, and the last argument is always 0.
						mVillages = new ArrayList<VillageModel>();
						for (HashMap<String, Object> village : villages) {
							mVillages.add(new VillageModel(
								village.get("city_name").toString(),
								village.get("points").toString(),
								village.get("coords").toString(),
								village.get("continent").toString(),
								0));
						}
						mScoresAndRanks = (ArrayList<HashMap<String,String>>) target_char.get("scores_and_ranks");
						
						HashMap<String, Object> guildInfo = (HashMap<String, Object>) target_char.get("guild_info");
						// Name and gid are only stored together. If either is missing, the earlier
						// guild values remain, and mGuildID stays at its default of 0 if it was
						// never set.
						if (guildInfo != null && guildInfo.containsKey("name") && target_char.containsKey("gid")) { // found guild name
							mGuildName = guildInfo.get("name").toString();
							mGuildID = Integer.parseInt(target_char.get("gid").toString());
						}

					}
				}
			}
		}
		super.updateData(data, cache);
	}
	
	public String getUID()
	{
		return mUid;
	}

	public ArrayList<VillageModel> getVillages()
	{
		return mVillages;
	}
	
	public ArrayList<HashMap<String, String>> getScoresAndRanks()
	{
		return mScoresAndRanks;
	}
	
	public String getTotalPoints()
	{
		return mTotalPoints;
	}
	
	public String getGuildName()
	{
		return mGuildName;
	}
	/**
	 * @return	<code>guild-id</code>	If present; <code>0</code> otherwise.
	 */
	public int getGuildID()
	{
		return mGuildID;
	}
	
	public String getPlayerName()
	{
		return mPlayerName;
	}
}
