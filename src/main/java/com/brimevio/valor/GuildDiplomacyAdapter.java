/*
 * When status holds a guild_info map that contains a non-null diplomacy map, it is stored on the
 * current user's guild model before the base Adapter handles the full status.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class GuildDiplomacyAdapter extends Adapter {
	public GuildDiplomacyAdapter(Context c) { 
		super(c);
	}
	
	@Override
	public void updateData(HashMap<String, Object> status, boolean fromLaunch) {
		if (status.containsKey("guild_info")) {
			HashMap<String, Object> hash = (HashMap<String, Object>) status.get("guild_info");
			
			if (hash.get("diplomacy") != null) {
				HashMap<String, Object> diplomacy = (HashMap<String, Object>) hash.get("diplomacy");
				
				if (diplomacy != null) {
					mCallingActivity.delegate.getUser_2().getGuildModel().setDiplomacy(diplomacy);
				}
			}
		}
		
		super.updateData(status, fromLaunch);
	}
}
