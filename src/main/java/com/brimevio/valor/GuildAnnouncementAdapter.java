package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class GuildAnnouncementAdapter extends Adapter {

	private String mAnnouncement;
	
	public GuildAnnouncementAdapter(Context context) {
		super(context);
		mAnnouncement = mCallingActivity.delegate.getUser_2().getGuildModel().getAnnouncement();
	}
	
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		if (data.containsKey("guild_info")) {
			
			HashMap<String, Object> guild_info_hash = (HashMap<String, Object>) data.get("guild_info");
			// Without "news", the previous announcement is kept and still written back.
			if (guild_info_hash.containsKey("news"))
				mAnnouncement = guild_info_hash.get("news").toString();
			mCallingActivity.delegate.getUser_2().getGuildModel().setAnnouncement(mAnnouncement);
		}
		// Removed even when absent, so super.updateData never sees guild_info; the caller's map
		// loses it too.
		data.remove("guild_info");
		super.updateData(data, connection);
	}
	
	protected String getAnnouncement() {
		return mAnnouncement;
	}

}
