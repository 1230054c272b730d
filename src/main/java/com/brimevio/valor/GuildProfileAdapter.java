/*
 * Holds the GuildModel a guild profile screen shows, either the current user's own guild model or
 * a fresh one for another guild. updateData rebuilds that model from server responses before
 * handing the data to the base adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GuildProfileAdapter  extends Adapter {

	private GuildModel mModel;
	private PMActivity mCtx;
	
	public GuildProfileAdapter(Context ctx, boolean targetGuild) {		
		
		super(ctx);
		
		mCtx = (PMActivity)ctx;
		
		// For another guild, start from an empty model; otherwise use the model held by the
		// current user.
		if (targetGuild){
			mModel = new GuildModel();	
		} else {			
			mModel = mCtx.delegate.getUser_2().getGuildModel();
		}
	}
	
	protected GuildModel getModel(){
		return mModel;
	}
	
	
	@Override
	public void updateData(HashMap<String, Object> dataList, boolean clear){
		// Only responses marked with target_guild rebuild the model, and only when body carries an
		// id, which replaces the old model with a new GuildModel. guild_info is loaded after
		// target_guild_info, so when both are present its name and details win.
		if (dataList.containsKey("target_guild")){
			//we load a profile for another guild
			HashMap<String, Object> body = (HashMap<String, Object>) dataList.get("body");
			
			if (body != null && body.get("id") != null){
				mModel = new GuildModel();
				String id = body.get("id").toString();
				mModel.setGuildId(id);
				
				HashMap<String, Object> guild_info = (HashMap<String, Object>) dataList.get("target_guild_info");
				if (guild_info != null){
					if (guild_info.get("name") != null){
						loadGuildModel(guild_info);
					}
				}
				
				guild_info = (HashMap<String, Object>) dataList.get("guild_info");
				if (guild_info != null){
					if (guild_info.get("name") != null){
						loadGuildModel(guild_info);
					}					
				}
			}
		}
		
		super.updateData(dataList, clear);
		
	}
	
	void loadGuildModel(HashMap<String, Object> guild_info){
		String name = guild_info.get("name").toString();
		mModel.setGuildName(name);
		
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> details = (ArrayList<HashMap<String, Object>>) guild_info.get("guild_details");
		if (details != null){
			mModel.setGuildDetails(details);
		}
	}
	
}
