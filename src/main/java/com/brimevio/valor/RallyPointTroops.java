package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class RallyPointTroops 
{  
	/**
	 * This order fixes the meaning of every troop index in this class. Index i is the same troop
	 * type in all arrays and lists.
	 */
	public static String[] TROOP_KEYS = new String[] {"t_sf", "t_sw", "t_a", "t_sc", "t_lc", "t_hc", "t_r", "t_c", "t_n"};
	
	private RallyPointAbroad[] mSupportReceived, mSupportSent, mAttacking;
	private boolean mHasReceivedSupport = false;
	private boolean mHasSentSupport = false;
	private ArrayList<Integer> mPendingSendAbroad = new ArrayList<Integer>();
	private ArrayList<Integer> mTotalTroops = new ArrayList<Integer>();
	private ArrayList<Integer> mTroopsInVillage = new ArrayList<Integer>();

	/**
	 * Pre-filled with zeros so get(index) works before any server data arrives.
	 */
	public RallyPointTroops() 
	{
		for(int i = 0; i < TROOP_KEYS.length; i++)
		{
			mPendingSendAbroad.add(0);
			mTotalTroops.add(0);
			mTroopsInVillage.add(0);
		}
	}

	/**
	 * Each item needs "target_name", "target_coords" and "id"; the id goes into the userId slot.
	 * Continent is left empty, and unit types missing from "units" count as 0.
	 */
	protected void addToAttacking(ArrayList<HashMap<String, Object>> attackRally) 
	{
		// add the new attacking entries to mAttacking
		if(mAttacking != null)
		{
			// Grows by attackRally.size(); slots left unwritten stay null, and getAttacking skips
			// them.
			RallyPointAbroad[] temp = new RallyPointAbroad[mAttacking.length + attackRally.size()];//grow the array to hold the new entries
			for(int i = 0; i < mAttacking.length; i++)
			{
				temp[i] = mAttacking[i];//add back in the old info
			}
			mAttacking = temp;
		}
		else
		{
			mAttacking = new RallyPointAbroad[attackRally.size()];//this will be an array of RallyPointAbroads
		}
		
		for(int i = 0; i < attackRally.size(); i++)
		{
			// attacking holds all the details for the queued movement
			HashMap<String, Object> attacking = attackRally.get(i);
			HashMap<String, Object> units = (HashMap<String,Object>)attacking.get("units");//this is the map that contains all the info of troops
			// the below several pieces will go into creating an entry of RallyPointAbroad
			String targetCityName = attacking.get("target_name").toString();
			//our array for the troops follows the list of keys in TROOP_KEYS...based on this, populate it
			int [] troops = new int[TROOP_KEYS.length];
			int j = 0;
			for(String key : TROOP_KEYS)
			{
				if(units != null && units.get(key) != null) //if there is no unit.get --> unit doesn't exist, by default make it zero
					troops[j] = Integer.parseInt(units.get(key).toString());
				else
					troops[j] = 0;
				j++;
			}
			String coords = attacking.get("target_coords").toString();
			String continent = "";
			String userId = attacking.get("id").toString();
			RallyPointAbroad vb = new RallyPointAbroad(targetCityName, troops, coords, continent, userId);//"vb' is a RallyPointAbroad element
			mAttacking[i] = vb;
		}
	}

	/**
	 * troop is a TROOP_KEYS index from 0 to 8; set throws outside that range.
	 */
	protected void setPendingSendAbroad(int troop, int pending) 
	{
		mPendingSendAbroad.set(troop, pending);
	}

	protected ArrayList<Integer> getPendingSendAbroad() 
	{
		return mPendingSendAbroad;
	} 
	/**
	 * 
	 * @return the array of troop keys (pre-defined)
	 */
	protected String[] getKeys()
	{
		return TROOP_KEYS;
	}
	/**
	 * @param troopsReceived list of received support entries, each holding "id", "units" and "origin_village_data"
	 */
	protected void setTroopsReceived(ArrayList<HashMap<String,Object>> troopsReceived)
	{
		// Each entry needs "id", "units" and "origin_village_data" with city_name, coords and
		// continent. Unit types missing from "units" stay 0, because new int arrays start zeroed.
		mSupportReceived = new RallyPointAbroad[troopsReceived.size()];
		mHasReceivedSupport = false;
		for(int i = 0; i < troopsReceived.size(); i++) 
		{
			HashMap<String, Object> receivedFromTroopsAndCityData = troopsReceived.get(i);
			HashMap<String, Object> cityData = (HashMap<String,Object>)receivedFromTroopsAndCityData.get("origin_village_data");//this is the origin village info
			String id = receivedFromTroopsAndCityData.get("id").toString();
			String cityName = cityData.get("city_name").toString();//this gets the origin village city name
			String coords = cityData.get("coords").toString();
			String continent = cityData.get("continent").toString();
			HashMap<String,Object> troopSupportReceived = (HashMap<String,Object>)receivedFromTroopsAndCityData.get("units");//this gets the troops in the support section
			int[] receivedTroops = new int[TROOP_KEYS.length];
			for(int j = 0; j < TROOP_KEYS.length; j++)//we add each type of troop in turn
			{
				if(troopSupportReceived.get(TROOP_KEYS[j]) != null) //To avoid errors we may need to deal with blank values where there are no troops of that type from that city
					receivedTroops[j] = Integer.parseInt(troopSupportReceived.get(TROOP_KEYS[j]).toString());//get the key associated with each troop type (look in TROOP_KEYS array)
			}	
			RallyPointAbroad vb = new RallyPointAbroad(cityName, receivedTroops, coords, continent, id);//"vb' is a RallyPointAbroad element
			mHasReceivedSupport = true;
			mSupportReceived[i] = vb;//add vb to the list of RallyPointAbroads that have troops coming in here
		}
	}

	/**
	 * On an empty list the flag and the list are cleared.
	 */
	protected void setTroopsSent(ArrayList<HashMap<String, Object>> troopsSent)
	{
		if(troopsSent.size() > 0) 
		{
			mSupportSent = new RallyPointAbroad[troopsSent.size()];//this will be an array of RallyPointAbroads
			for(int i = 0; i < troopsSent.size(); i++) //outer loop through the cities supported
			{	
				HashMap<String, Object> sentToTroopsAndCityData = troopsSent.get(i);
				HashMap<String,Object> cityData = (HashMap<String, Object>)sentToTroopsAndCityData.get("target_village_data");
				HashMap<String,Object> troopSupportSent = (HashMap<String,Object>)sentToTroopsAndCityData.get("units");//this lists the troops within the "units" item in the node for a given city
				String id = sentToTroopsAndCityData.get("id").toString();
				String cityName = cityData.get("city_name").toString();
				String coords = cityData.get("coords").toString();
				String continent = cityData.get("continent").toString();
				// 9 equals TROOP_KEYS.length, which the loop below indexes by, so the two must
				// agree.
				int[] sentTroops = new int[9];//array for quantities of outbound troops
				for(int j = 0; j < TROOP_KEYS.length; j++) //we add each type of troop in turn
				{
						if(troopSupportSent.get(TROOP_KEYS[j]) != null) //To avoid errors we may need to deal with blank values where there are no troops of that type from that city
						sentTroops[j] = Integer.parseInt(troopSupportSent.get(TROOP_KEYS[j]).toString());//get the key associated with each troop type (look in TROOP_KEYS array)
				}
				RallyPointAbroad vb = new RallyPointAbroad(cityName, sentTroops, coords, continent, id);//"vb' is a RallyPointAbroad element
				mHasSentSupport = true; //gives us true/false to know if there is any outbound support
				mSupportSent[i] = vb;//add vb to the list of RallyPointAbroads that have troops going out from here
			}
		}
		else
		{
			mSupportSent = null;
			mHasSentSupport = false;
		}
	}

	/**
	 * 
	 * @return array of RallyPointAbroad objects (each being a city and the troops there)
	 */
	protected RallyPointAbroad[] getSupportedCities() 
	{	
		return mSupportSent;
	}
	/**
	 * used to return the list of cities from which we have support here
	 * @return
	 */
	protected RallyPointAbroad[] getReceivedSupportCities()
	{
		return mSupportReceived;
	}

	/**
	 * Missing or non-numeric counts become 0. troopsHere itself must not be null.
	 */
	protected void setTroopsInVillage(HashMap<String, Object> troopsHere) 
	{
		mTroopsInVillage = new ArrayList<Integer>();
		for(int i = 0; i < TROOP_KEYS.length; i++)
		{
			mTroopsInVillage.add(parseInt(troopsHere.get(TROOP_KEYS[i])));//add it to the troops in the city
		}
	}

	protected void setTotalTroops(HashMap<String, Object> totalTroops) 
	{
		mTotalTroops = new ArrayList<Integer>();
		for(int i = 0; i < TROOP_KEYS.length; i++)
		{
			mTotalTroops.add(parseInt(totalTroops.get(TROOP_KEYS[i])));//add it to the total troops of the city
		}
	}
	
	private static int parseInt(Object o)
	{
		return intFromString(o, 0);
	}
	
	/**
	 * Any parse failure gives the default. For example, "12" gives 12, while "abc" or null give
	 * defaultVal.
	 */
	private static int intFromString(Object o, int defaultVal)
	{
		if (null == o)
			return defaultVal;
		String string = o.toString();
		int val = defaultVal;
		try {
			val = Integer.parseInt(string);
		} catch(Exception e) {}
		return val;
	}
	
	protected ArrayList<Integer> getTroopsFromThisCity()
	{
		return mTotalTroops;
	}
	
	protected int getTroopsFromThisCity(int index)
	{
		// An index past the end gives 0 instead of throwing.
		return mTotalTroops != null && index < mTotalTroops.size() ? mTotalTroops.get(index) : 0;
	}

	/**
	 * Total, minus support sent, minus troops attacking, plus support received. For example, 100 -
	 * 20 - 10 + 5 = 75.
	 */
	protected int getTotalForeignAndNative(int index)
	{
		int amntSent = getSupportSent(index);
		int amntRecd = getSupportReceived(index);
		int amntAtk = getAttacking()[index];
		//total troops MINUS support going out MINUS troops attacking PLUS support received
		return  mTotalTroops.get(index) - amntSent - amntAtk + amntRecd;
	}
	/**
	 * 
	 * @param index
	 * @return The number of troops in the city by troop type index
	 */
	protected int getTroopsInThisCity(int index) 
	{
		return mTroopsInVillage != null ? mTroopsInVillage.get(index) : 0;
	}

	protected int getSupportReceived(int index) 
	{	
		int quantity = 0;
		if(mSupportReceived == null || mSupportSent == null)
			return quantity;
		for(RallyPointAbroad sr : mSupportReceived) 
		{
			int[] sentTroops = sr.getTroops();//this fetches the number of troops from a given city
			quantity += sentTroops[index];//adds to quantity the source's troop count
		}
		return quantity;
	}

	protected int getSupportSent(int index) 
	{
		int quantity = 0;
		// Only the first slot is checked before every entry is read.
		if(mSupportSent == null || mSupportSent[0] == null)
			return quantity;
		for(RallyPointAbroad ss : mSupportSent)
		{
			int[] sentTroops = ss.getTroops();//this fetches the number of sentTroops to a given city
			quantity += sentTroops[index];//adds to quantity the source's troop count
		}
		return quantity;
	}

	/**
	 * Builds a fresh per-type sum over all attack entries on each call.
	 */
	protected int[] getAttacking() 
	{
		int[] troopsAttacking = new int[TROOP_KEYS.length];
		if(mAttacking != null)
		{
			for(RallyPointAbroad attack : mAttacking)
			{
				if(attack == null) continue;//skip empty slots
				for(int i = 0; i < attack.getTroops().length; i++)
				{
					troopsAttacking[i] += attack.getTroops()[i];
				}

			}
		}
		return troopsAttacking;
	}

	/**
	 * 
	 * @return True if there is any info in the received array.
	 */
	protected boolean hasReceivedSupport() 
	{
		return mHasReceivedSupport;
	}

	/**
	 * 
	 * @return True if there is any info in the sent array.
	 */
	protected boolean hasSentSupport() 
	{
		return mHasSentSupport;
	}
	
	protected int[] getMaxTroops()
	{
		int[] troopsMax = {0,0,0,0,0,0,0,0,0};
		
		return troopsMax;
	}

	/**
	 * Adds one block of mTotalTroops.size() values per received entry. For example, 2 entries and
	 * 9 types give 18 values. mSupportReceived must not be null.
	 */
	protected ArrayList<Integer> getAllTroopsFromHere() 
	{
		ArrayList<Integer> fromHere = new ArrayList<Integer>();
		for(int j = 0; j < mSupportReceived.length; j++)//one pass per support received
		{
			for(int i = 0; i < mTotalTroops.size(); i++)
			{
				fromHere.add(mTotalTroops.get(i)-mSupportReceived[j].getTroops()[i]);
			}
		}
		return fromHere;
	}

}
