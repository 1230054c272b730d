/*
 * Turns a server dictionary about a troop movement into fields for a details screen, then passes
 * the dictionary on to Adapter.updateData. updateData reads one of two shapes. In a request body
 * with "coords", the target comes from "city_details", the origin from the current city model, and
 * the travel time from calculateArrivalTime. In a queued movement with no body, every field is
 * read straight from top-level keys. The getters and the savage-city checks only read what the
 * last updateData call stored, so they give nothing useful before it has run.
 */
package com.brimevio.valor;

import com.brimevio.valor_utils.Translator;

import java.util.Date;
import java.util.HashMap;

public class AttackSupportDetailsAdapter extends Adapter
{
	private PMActivity mCtx;

	private String mTargetCityName;
	private String mTargetCityCoords;
	private String mTargetCityContinent;
	private String mTargetCityMorale;
	/**
	 * Holds a travel duration from calculateArrivalTime on the request path, but an absolute
	 * "MM/dd/yy HH:mm:ss" time on the queued path.
	 */
	private String mTargetCityArrivalTime;
	/**
	 * Stays "0" unless a request body supplies a target village with an "id"; the queued path
	 * never sets it or mOriginVID.
	 */
	private String mTargetVID = "0";
	private boolean mTargetIsSavage = false;
	private boolean mIsSupport;

	private String mOriginCityName;
	private String mOriginCityCoords;
	private String mOriginCityContinent;
	private String mOriginVID = "0";

	private int[] mTroopsAttackOrSupport;
	
	private boolean isBarbarian = false;
	private boolean canCancel = false;
	/**
	 * -1 means no "queueID" has been read; only the queued path sets it.
	 */
	private int mQueueID = -1;
	
	private String mTitle;
	
	private boolean isIncoming = false;

	public AttackSupportDetailsAdapter(PMActivity ctx)
	{
		super(ctx);
		mCtx = ctx;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> dict, boolean setDirty)
	{
		HashMap<String, Object> body;
		
		Object o;
		body = (HashMap<String, Object>)dict.get("body");
		if((body != null) && body.containsKey("coords"))
		{
			HashMap<String, HashMap<String, Object>> cityDetails;
			HashMap<String, Object> targetVillageDict, cityDict;
			Object coords;

			// The details map is keyed by the same coordinate string that arrives in the body's
			// "coords".
			cityDetails = (HashMap<String, HashMap<String, Object>>)dict.get("city_details");

			coords = body.get("coords");
			if(coords != null) mTargetCityCoords = coords.toString();

			if(cityDetails != null)
			{
				targetVillageDict = cityDetails.get(mTargetCityCoords);
				if(targetVillageDict != null)
				{
					cityDict = (HashMap<String, Object>)targetVillageDict.get("target_village");
					if(cityDict != null)
					{
						mTargetCityName = cityDict.get("city_name").toString();
						mTargetCityMorale = cityDict.get("morale").toString();
						mTargetCityContinent = cityDict.get("continent").toString();
						if(cityDict.get("is_savage") != null)
						{
							// is_savage is parsed as an integer and only 1 counts as savage; a
							// missing key resets the flag so an earlier target's value is not
							// kept.
							mTargetIsSavage = (Integer.parseInt(cityDict.get("is_savage").toString()) == 1);
						}
						else
						{
							mTargetIsSavage = false;
						}
						
						// The origin is taken from the currently selected city in the app's city
						// model, not from the dictionary.
						CityModel cityModel = ValorApplication.getApplication().getCityModel();
						mTargetVID = cityDict.get("id").toString();
						mOriginCityName = (String)cityModel.getProperty("mCityName");
						mOriginCityCoords = (String)cityModel.getProperty("mCoords");
						mOriginCityContinent = (String)cityModel.getProperty("mContinent");
						mOriginVID = (String)cityModel.getProperty("mVID");
					}
				}
			}

			if(body.get("troops") != null)
			{
				mTroopsAttackOrSupport = (int[])body.get("troops");
			}
			
			// Only the presence of "IS_BARB" matters; its value is never read.
			isBarbarian = body.containsKey("IS_BARB");

			// Uses the current city's coordinates as origin even when no target-village block was
			// found, so mTargetCityCoords must hold an "x,y" string here.
			mTargetCityArrivalTime = calculateArrivalTime(mTroopsAttackOrSupport, mTargetCityCoords, (String)
					ValorApplication.getApplication().getCityModel().getProperty("mCoords"));
			
			// Only rally_key "s" marks a support; any other value or no key means an attack.
			if(body.get("rally_key") != null && body.get("rally_key").toString().equals("s"))
				mIsSupport = true;
			else
				mIsSupport = false;
		}
		// A queued movement comes without a request body; an answer to api/rally leaves the screen as it is.
		else if(body == null)
		{
			if((o = dict.get("title")) != null)
			{
				mTitle = o.toString();
			}
			
			if((o = dict.get("end_time")) != null)
			{
				Date d;

				// end_time is converted from the server format and stored as a formatted date
				// rather than as a duration.
				d = PMTime.dateFromServer(o.toString());
				mTargetCityArrivalTime = PMTime.getTimeFromDate(d, "MM/dd/yy HH:mm:ss");
			}

			if ((o = dict.get("origin_coords")) != null)
			{
				String[] origCoords;
				mOriginCityCoords = o.toString();
				// Coordinates arrive as "x,y"; the continent is derived from them rather than read
				// from the dictionary.
				origCoords = mOriginCityCoords.split(",");
				mOriginCityContinent = Integer.toString(MapConstants.continentAtCoordinate(Integer.parseInt(origCoords[0]), Integer.parseInt(origCoords[1])));
			}

			if((o = dict.get("origin_name")) != null)
			{
				mOriginCityName = o.toString();
			}
			
			if((o = dict.get("target_coords")) != null)
			{
				String[] targCoords;
				mTargetCityCoords = o.toString();
				targCoords = mTargetCityCoords.split(",");
				mTargetCityContinent = Integer.toString(MapConstants.continentAtCoordinate(Integer.parseInt(targCoords[0]), Integer.parseInt(targCoords[1])));
			}
			
			if((o = dict.get("target_name")) != null)
			{
				mTargetCityName = o.toString();
			}
			
			if((o = dict.get("queueID")) != null)
			{
				mQueueID = Integer.parseInt(o.toString());
			}
			
			// Cancellable only when a "cancel" key is present, whatever its value.
			canCancel = dict.containsKey("cancel");
			
			HashMap<String, Object> troopDict = (HashMap<String, Object>) dict.get("units");
			
			// Rebuilt in RallyPointTroops.TROOP_KEYS order so each index matches the key list;
			// unit types absent from "units", or a missing "units" map, count as 0.
			mTroopsAttackOrSupport = new int[RallyPointTroops.TROOP_KEYS.length];
			
			int curTroop = 0;
			for(String key : RallyPointTroops.TROOP_KEYS)
			{
				if(troopDict != null && troopDict.get(key) != null)
					mTroopsAttackOrSupport[curTroop] = Integer.parseInt(troopDict.get(key).toString());
				else
					mTroopsAttackOrSupport[curTroop] = 0;
				curTroop++;
			}
			
			if((o = dict.get("morale")) != null)
			{
				mTargetCityMorale = o.toString();
			}

			
			o = dict.get("primary_type");
			// Calling equals on the literal keeps a missing primary_type as not incoming.
			isIncoming = "i".equals(o);
		}

		// Runs after the fields are filled, whichever path was taken.
		super.updateData(dict, setDirty);
	}
	
	public boolean isConvertingSavageCity()
	{
		// True only for a support movement to a savage city that includes at least one "t_n" unit.
		return (mTargetIsSavage && (numUnitsSentForKey("t_n") > 0) && isSupport());
	}
	
	public boolean isAttackingSavageCity()
	{
		return (mTargetIsSavage && (!isSupport()));
	}
	
	public int numUnitsSentForKey(String key)
	{
		// Finds the key's position in TROOP_KEYS and returns the count there; an unknown key
		// leaves the index at the key count, which yields 0 while the troop array is no longer
		// than the key list.
		int index = 0;
		
		int[] troops = getTroopsAttackOrSupport();

		for(String s : RallyPointTroops.TROOP_KEYS)
		{
			if(s.equals(key))
				break;
			index++;
		}
		return (troops.length > index) ? troops[index] : 0;
	}
	
	public String getAttackingSavageText()
	{
		String key = null;
		
		// An attack on a savage city picks one of two texts by whether any "t_n" units are sent,
		// and a converting support picks a third; in every other case the method returns null.
		if(isAttackingSavageCity())
		{
			if(numUnitsSentForKey("t_n") > 0)
			{
				key = "attack_barb_details_with_scholar";
			}
			else
			{
				key = "attack_barb_details_without_scholar";
			}
		}
		else if(isConvertingSavageCity())
		{
			key = "support_barb_details_with_scholar";
		}
		
		return (key == null) ? null : Translator.translate(key);
	}

	protected boolean isSupport()
	{
		return mIsSupport;
	}
	
	protected int[] getTroopsAttackOrSupport()
	{
		return mTroopsAttackOrSupport;
	}

	protected String getTargetCityName()
	{
		return mTargetCityName;
	}

	protected String getTargetCityMorale()
	{
		return mTargetCityMorale;
	}

	protected String getTargetCityContinent()
	{
		return mTargetCityContinent;
	}

	protected String getTargetCityCoords()
	{
		return mTargetCityCoords;
	}

	protected String getOriginCityName()
	{
		return mOriginCityName;
	}
	
	protected String getOriginCityContinent()
	{
		return mOriginCityContinent;
	}

	protected String getOriginCityCoords()
	{
		return mOriginCityCoords;
	}

	protected String getArrivalTime()
	{
		return mTargetCityArrivalTime;
	}

	private String calculateArrivalTime(int[] troops, String targetCityCoords, String originCityCoords)
	{
		ValorApplication app = ValorApplication.getApplication();
		MapModel mapModel = app.getMapModel();
		// The world size is needed to measure distances across the wrapping map edges.
		int mapWidth = ((Number)mapModel.getProperty("mWorldWidth")).intValue();
		int mapHeight = ((Number)mapModel.getProperty("mWorldHeight")).intValue();

		String[] temp; int x, y;

		double arrivalTime;
		float totalTravelSpeed = 0.0f;

		@SuppressWarnings("unchecked")
		HashMap<String, Object> dataList = (HashMap<String, Object>)ValorApplication.getApplication().getDatalist().get("speed");
		
		// The slowest unit sets the pace: the loop over mTroopsAttackOrSupport keeps the largest
		// speed value among unit types with a positive count. With no troops or no speed table,
		// the speed stays 0 and the duration comes out 0.
		if(mTroopsAttackOrSupport != null && dataList != null)
		{
			int i = 0;
			for(int q : mTroopsAttackOrSupport)
			{
				if(q > 0)
				{
					String key = RallyPointTroops.TROOP_KEYS[i];
					totalTravelSpeed = Math.max(totalTravelSpeed, Float.parseFloat(dataList.get(key).toString()));
				}
				i++;
			}
		}

		int targetCityX, targetCityY;
		// Both coordinate strings must be integers in the form "x,y".
		temp = targetCityCoords.split(",");
		targetCityX = Integer.parseInt(temp[0]);
		targetCityY = Integer.parseInt(temp[1]);

		int originCityX, originCityY;
		temp = originCityCoords.split(",");
		originCityX = Integer.parseInt(temp[0]);
		originCityY = Integer.parseInt(temp[1]);

		// Distances wrap around the world edges
		if (Math.abs(targetCityX - originCityX) > (mapWidth/2))
			x = Math.abs(targetCityX - originCityX) - mapWidth;
		else
			x = Math.abs(targetCityX - originCityX);

		// Same wrap for y. An offset larger than half the map is replaced by the offset minus the
		// map size, whose square equals that of the shorter way round; for example, height 100
		// turns an offset of 90 into -10.
		if (Math.abs(targetCityY - originCityY) > (mapHeight/2))
			y = Math.abs(targetCityY - originCityY) - mapHeight;
		else
			y =  Math.abs(targetCityY - originCityY);

		// For offsets 3 and 4 the distance is 5, and a speed value of 2 gives floor(60 * 2 * 5) =
		// 600. That value is multiplied by 1000 before PMTime.digitalFromTime formats it.
		arrivalTime = Math.floor(60.0f * totalTravelSpeed * Math.sqrt((double)(x*x + y*y)));

		String movementTime = PMTime.digitalFromTime((long)arrivalTime*1000);

		return movementTime;
	}

	public boolean isBarbarian()
	{
		return isBarbarian;
	}

	public boolean canCancel()
	{
		return canCancel;
	}

	public int getQueueID()
	{
		return mQueueID;
	}
	
	public String getTitle()
	{
		return mTitle;
	}

	public String getOriginVID()
	{
		return mOriginVID;
	}

	public String getTargetVID()
	{
		return mTargetVID;
	}

	public boolean isIncoming()
	{
		return isIncoming;
	}
}
