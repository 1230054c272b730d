/*
 * Reads the current guild's name, id and admin flag once, plus the delete flag from the launching
 * extras, for GuildLeaveOrDeleteActivity to display and send. On a reply holding a Success key, it
 * clears the user's guild and drops guild_info from the shared datalist.
 */
package com.brimevio.valor;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

public class GuildLeaveAdapter extends Adapter {
	private String mName;
	private String mId;
	private boolean mIsAdmin;
	private boolean mIsDelete = false;
	private PMActivity mCtx;
	
	/**
	 * context must be a PMActivity and extras must be non-null; later changes to the guild model
	 * are not reflected here.
	 */
	public GuildLeaveAdapter(Context context, Bundle extras) {
		super(context);

		mIsDelete = extras.getBoolean("guild_is_deleting");
		mCtx = (PMActivity)context;
		mName = mCtx.delegate.getUser_2().getGuildModel().getGuildName();
		mId = mCtx.delegate.getUser_2().getGuildModel().getGuildId();
		mIsAdmin = mCtx.delegate.getUser_2().getGuildModel().isAdmin();
	}
	
	protected String getName() {
		return mName;
	}
	
	protected String getId() {
		return mId;
	}
	
	protected boolean isAdmin() {
		return mIsAdmin;
	}
	
	protected boolean isDelete() {
		return mIsDelete;
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		// Any non-null Success value counts, and the base class receives the data afterward either
		// way.
		if(data.get("Success") != null) {
			mCtx.delegate.getUser_2().deleteGuild();
			
			if (mCtx.delegate.getDatalist().containsKey("guild_info")) {
				mCtx.delegate.getDatalist().remove("guild_info");
			}
		}
		
		super.updateData(data, connection);
	}
}
