package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class WorldInfoAdapter extends Adapter
{
	private WorldInfoActivity mContext;
	
	public WorldInfoAdapter(Context ctx)
	{
		super(ctx);
		// The context must be a WorldInfoActivity, or the cast throws.
		mContext=(WorldInfoActivity)ctx;
	}
	
	public void updateData(HashMap<String, Object> hashmap, boolean fromCache)
	{
		// step 1: check if we got the response for the start over
		if(hashmap.containsKey("start_over"))
		{
			HashMap<String, Object> startOverH = (HashMap<String, Object>)hashmap.get("start_over");
			// Parsed from the value's string form, so both numbers and numeric strings work.
			// Values other than 0 and 1 are ignored.
			int startOver = Integer.parseInt(startOverH.get("can_start_over").toString());
			if(startOver == 1)
			{
				// remember the world that is starting over
				HashMap<String, Object> datalist = mContext.delegate.getDatalist();
				// Read by WorldInfoActivity.onResume to close the screen.
				datalist.put("start_over_wid", mContext.worldId);
			}
			else if(startOver == 0)
			{
				// start over refused: show the server's message
				String errorMessage = startOverH.get("misc_text").toString();
				mContext.displayPopupWithError(errorMessage);
			}
		}
		
		if(hashmap.containsKey("world"))
		{
			// step 1: check if we have worlds deleted
			ArrayList<Object> worlds = (ArrayList<Object>)((HashMap<String, Object>)hashmap.get("world")).get("worlds_deleted");
			
			// step 2: now we should go to the model and attempt to delete all the worlds which have the wid included in them.
			HashMap<String, Object> worldData = (HashMap<String, Object>)mContext.delegate.getDatalist().get("world");
			
			// Removes deleted world ids from the cached details, so screens that read the datalist
			// stop showing them. Ids are matched by their string form.
			if(worldData != null && worlds != null && worlds.isEmpty() == false)
			{
				HashMap<String, Object> worldDetails = (HashMap<String, Object>)worldData.get("all_worlds_details");
				int size = worlds.size();
				for(int i = 0; i < size; i++)
				{
					String worldNumber = worlds.get(i).toString();
					worldDetails.remove(worldNumber);
				}
			}
		}
		
		super.updateData(hashmap, fromCache);
	}
}
