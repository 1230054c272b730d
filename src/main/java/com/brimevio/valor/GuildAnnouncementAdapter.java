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
		// guild_info stays: the application's datalist (handed in by the activity) keeps it, and an
		// answer's guild_info, with the new announcement, reaches the datalist through super.
		super.updateData(data, connection);
	}
	
	protected String getAnnouncement() {
		return mAnnouncement;
	}

}
