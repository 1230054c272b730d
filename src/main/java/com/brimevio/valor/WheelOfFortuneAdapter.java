/*
 * Keeps the wheel-of-fortune state taken from responses: amulet price, stock and purchase counts,
 * a shuffled list of prize cells, and the id of a won reward. updateData refreshes the amulet
 * fields whenever an "amulet" map arrives, builds CellData objects from the "wheel" map, records
 * any reward, then passes the map to the base Adapter.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WheelOfFortuneAdapter extends Adapter
{
	public class CellData
	{
		/**
		 * Values are cast straight from the map, so a missing "amount" fails on unboxing, while
		 * missing strings stay null.
		 */
		public CellData(int identifier, HashMap<String, Object> data)
		{
			id = identifier;
			image = (String)data.get("image");
			amount = (Integer)data.get("amount");
			description = (String)data.get("descr");
			popupDescription = (String)data.get("popup_descr");
			popupTitle = (String)data.get("popup_title");
			key = (String)data.get("type");
		}
		
		/**
		 * Known server names map to lowercase drawable names, e.g. "wheelIron" gives "wheeliron";
		 * any other value, null included, gives a single space.
		 */
		String GetImage()
		{
			String image_name = " ";
			
			if("wheelIron".equals(image))
			{
				image_name = "wheeliron";
			}
			else if("wheelWood".equals(image))
			{
				image_name = "wheelwood";
			}
			else if("wheelClay".equals(image))
			{
				image_name = "wheelclay";
			}
			else if("speed_1".equals(image))
			{
				image_name = "speed_1";
			}
			else if("wheelAmulet".equals(image))
			{
				image_name = "wheelamulet";
			}
			return image_name;
		}
		
		int id;
		int amount;
		String image;
		String description;
		String popupDescription;
		String popupTitle;
		String key;
		
	}
	
	int mNumAmuletsOwned			= 0;
	int mCost						= 5;
	String mName					= "Amulet";
	String mDescription 			= "Amulets can be used at the Wheel of Fortune to win great prizes!";
	int mPurchasedToday				= 0;
	int mDailyLimit					= 5;
	int mPurchasedYesterday			= 68;
	/**
	 * Stays -1 until an error-free response carries "reward_id".
	 */
	int mRewardID					= -1;
	ArrayList<CellData>	mCellData	= new ArrayList<CellData>();
	
	
	
	public WheelOfFortuneAdapter(Context context)
	{
		super(context);
	}
	
	public void updateData(HashMap<String, Object> data, boolean cached)
	{
		HashMap<String, Object> amulet = (HashMap<String, Object>)data.get("amulet");
		if(amulet != null)
		{
			// Every amulet value must be present with the expected type; a missing Integer fails
			// on unboxing.
			mNumAmuletsOwned	= (Integer)amulet.get("num_owned");
			mCost				= (Integer)amulet.get("cost");
			mName				= (String)amulet.get("name");
			mDescription		= (String)amulet.get("descr");
			mPurchasedToday		= (Integer)amulet.get("purchased_today");
			mDailyLimit			= (Integer)amulet.get("daily_limit");
			mPurchasedYesterday	= (Integer)amulet.get("purchased_yday");
		}
		
		// Cells are built only once, from the first answer or datalist that holds the wheel, so
		// later updates keep the same shuffled layout.
		HashMap<String, Object> wheel = (HashMap<String, Object>)data.get("wheel");
		// With no wheel the list stays empty, so the next response gets another try.
		if(mCellData.isEmpty())
		{
			if(wheel != null)
			{
				for (String key : wheel.keySet()) 
				{
					HashMap<String, Object> wheelCellData = (HashMap<String, Object>)wheel.get(key);
					
					// Keys must be decimal integers, or parseInt throws before the cell is added.
					int index = Integer.parseInt(key);
					CellData cellData = new CellData(index, wheelCellData);
					mCellData.add(cellData);
				}
			}
			
			// randomly assign the data to the cells
			Collections.shuffle(mCellData);
		}
		
		// a reward was won: remember it and close the calling activity
		if(data.get("Error") == null && data.containsKey("reward_id"))
		{
			mRewardID = (Integer)data.get("reward_id");
			mCallingActivity.finishActivity(0);
		}

		super.updateData(data, cached);
	}
}
