/*
 * Turns guild_info.invite_list from server data into GuildInvite objects, with the numeric player
 * id as key and the name as value. It hands the list to the user's guild model, then passes the
 * data to the base Adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildInviteAdapter extends Adapter {

	private ArrayList<GuildInvite> mInvites;
	
	public GuildInviteAdapter(Context ctx) {
		super(ctx);
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		HashMap<String, Object> info = (HashMap<String, Object>)data.get("guild_info");
		if (info != null) {
			HashMap<String, Object> invites = (HashMap<String, Object>)info.get("invite_list");
			mInvites = new ArrayList<GuildInvite>();
			if(invites != null ) {
				
				for (String key : invites.keySet()) {
					String userName = invites.get(key).toString();
					// Keys must parse as integers or parseInt throws; list order follows HashMap
					// iteration, so it is not stable.
					GuildInvite invite = new GuildInvite(Integer.parseInt(key), userName);
					mInvites.add(invite);	
				}
				
				mCallingActivity.delegate.getUser_2().getGuildModel().setOutgoingInvites(mInvites);
			}	
		}
		
		super.updateData(data, connection);
	}
	
	protected ArrayList<GuildInvite> getInvites() {
		return mInvites;
	}

}
