/*
 * Keeps one city's state in a property map that is filled from server response dictionaries,
 * written back into dictionaries for caching, and queried by the game screens. performUpdate is
 * the entry point for fresh data. It drops payloads whose village id differs from mVID, then
 * copies raw sections and, through the parse helpers, builds typed objects such as rally events,
 * CityHallBuilding, ForgeResearch and subscription dates. writeData and the write helpers produce
 * a dictionary that performUpdate can read back. decode restores a cached copy and then advances
 * wood, clay and ore by the production rates over the seconds since mLastUpdate, and the cost
 * helpers read those same properties to tell whether and when something can be paid for.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.acra.ErrorReporter;

/**
 * The model of a city.<br>
 * <br>
 * Used to wrap a city. Can be serialized.
 */
public class CityModel extends MapCityModel
{

	// Index of every resource in the mResources and mResourceRates collections
	public static final int	WOOD_INDEX				= 0;
	public static final int	CLAY_INDEX				= 1;
	public static final int	ORE_INDEX				= 2;
	/**
	 * The indices follow the wood, clay, ore, people order of cost arrays; the stored resource and
	 * rate arrays hold only the first three, and the people figure comes from getAvailPeople
	 * instead.
	 */
	public static final int	PEOPLE_INDEX			= 3;

    /**
     * Property names used with getProperty and setProperty; mapping() links several of them to
     * server keys, for example mCurrPop to current_population.
     */
    public static final String  HAS_BEGINNERS_PROTECTION    = "mBeginnersProtection";
    public static final String  INFLUENCE                   = "mInfluence";
    public static final String  LOYALTY                     = "mLoyalty";
    public static final String  POPULATION                  = "mCurrPop";
    public static final String  POPULATION_CAPACITY         = "mPopCap";
    public static final String  RESOURCES                   = "mResources";

	/**
	 * Built once per instance by propertyTypes() and read-only after that.
	 */
	private Map<String, Object>	PROPERTIES;
	/**
	 * Static, so the merged field-to-server-key table is built once and shared by every CityModel.
	 */
	private static Map<String, String>	MAPPING;

	private static final long	serialVersionUID			= -1940911843314153139L;

	/**
	 * The ordinal is the index into mSubscriptionExpirationDates, which performUpdate fills from
	 * subscription keys "1", "2" and so on, so kWood pairs with key "1" and kOre with key "3".
	 */
	public enum ESubscriptions
	{
		kWood, kClay, kOre, kQueueExtender, kAurorasBlessing, kTruce, kCombatMedics, kLootThirst, kPrestige
	};

	@Override
	public Map<String, String> mapping()
	{
		// Adds this class's entries on top of the parent's table; for a key present in both, the
		// value put here wins because these puts come after putAll.
		if (MAPPING == null)
		{
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.putAll(super.mapping());
			aMap.put("mPopCap", "max_population");
			aMap.put("mCurrPop", "current_population");
			aMap.put("mLoyalty", "loyalty");
			aMap.put("mInfluence", "influence");
			aMap.put("mWarehouseCapacity", "resources_capacity");
			aMap.put("mBeginnersProtection", "beginners_protection_on");
			aMap.put("mBeginnersProtectionEndDate", "beginners_protection_end_date");
			aMap.put("numIncomingAttacks", "num_incoming_attacks_current");
			aMap.put("numIncomingMerchants", "num_incoming_merchants");
			aMap.put("troops_in_village", "troops_in_village");
			aMap.put("recruitDetails", "troops");
			aMap.put("troops_total", "troops_total");
			aMap.put("mResearchLevels", "flag_research");
			aMap.put("canDemolishBuildings", "can_demolish");
			MAPPING = Collections.unmodifiableMap(aMap);
		}
		return MAPPING;
	}

	/**
	 * What data can we cache? All the variables in the model, with their default values.
	 */
	@Override
	public Map<String, Object> propertyTypes()
	{
		// Lists every cached property with its default; the parent's defaults go in first, so an
		// entry below takes precedence for a shared key.
		if (PROPERTIES == null)
		{
			Map<String, Object> aMap = new HashMap<String, Object>();
			aMap.putAll(super.propertyTypes());
			aMap.put("mLastUpdate", System.currentTimeMillis());
			aMap.put("mBuildings", new ArrayList<CityHallBuilding>());
			aMap.put("mResearch", new ArrayList<ForgeResearch>());

			// Three slots for wood, clay and ore; performUpdate and tick change this array in
			// place rather than replacing it.
			aMap.put(RESOURCES, new int[3]);
			aMap.put("mResourceRates", new float[3]);
			// Starts with three empty slots; a subscriptions payload replaces it with an array as
			// long as that payload, which is why isSubscriptionActive checks the index against the
			// current length.
			aMap.put("mSubscriptionExpirationDates", new Date[3]);
			aMap.put("mLoyalty", 100);

			aMap.put(POPULATION_CAPACITY, 0);
			aMap.put(POPULATION, 0);
			aMap.put("mWarehouseCapacity", 0);
            aMap.put("mBeginnersProtection", false);
            aMap.put("mRallyEvents", new HashMap<String, RallyEvent>());

		    aMap.put("mBeginnersProtectionEndDate", "");
		    aMap.put("mResearchLevels", 1);
		    // -1 marks research points not yet received; performUpdate overwrites them only when
		    // research_details carries allocated_points or max_points.
		    aMap.put("mAllocatedResearchPoints", -1);
			aMap.put("mMaxResearchPoints", -1);
            aMap.put("mResearchDescription", "");
            aMap.put("mCanRevokeResearch", false);
            aMap.put("mHasChangedCityName", false);
            aMap.put("mInfluenceRegenerationRates", new HashMap<String, InfluenceModel>());
            aMap.put("mInfluence", new InfluenceModel());
            aMap.put("canDemolishBuildings", false);

			aMap.put("numIncomingMerchants", 0);
            aMap.put("numIncomingAttacks", 0);
            aMap.put("recruitDetails", new HashMap<String, String>());
			aMap.put("support", new HashMap<String, Object>());
			aMap.put("troops_total", new HashMap<String, Integer>());
		    aMap.put("troops_in_village", new HashMap<String, Object>());
		    aMap.put("queue_rally", new HashMap<String, Object>());
		    aMap.put("building_details", new HashMap<String, Object>());
		    aMap.put("buildings", new ArrayList<Object>());
		    aMap.put("building_levels", new HashMap<String, Integer>());
		    aMap.put("academy", new HashMap<String, Object>());
		    aMap.put("queue_hq", new ArrayList<Object>());
		    aMap.put("queue_market", new ArrayList<Object>());
		    aMap.put("queue_troops", new HashMap<String, Object>());
		    aMap.put("queue_research", new ArrayList<Object>());
		    aMap.put("city_details", new HashMap<String, Object>());
		    aMap.put("queue_barracks", new HashMap<String, Object>());
		    aMap.put("market_info", new HashMap<String, Object>());
			aMap.put("research", new ArrayList<HashMap<String, Object>>());
			aMap.put("research_details", new HashMap<String, Object>());

			PROPERTIES = Collections.unmodifiableMap(aMap);
		}
		return PROPERTIES;
	}

	@Override
	public String getCacheFilename()
	{
		// With no usable VID there is no cache file name, so null comes back.
		String vid = getVid();
		return (vid != null) ? getCacheFilename(vid) : null;
	}

	private String getVid()
	{
		String vid = (String) getProperty("mVID");
		// A mVID equal to the text mapping() holds for the mVID key is treated as unset, the same
		// as null.
		if (vid != null && vid.equals(mapping().get("mVID"))) vid = null;
		return vid;
	}

	public static String getCacheFilename(String vid)
	{
		return getCacheFilename(ValorApplication.getSavedWID(), vid);
	}

	public static String getCacheFilename(String wid, String vid)
	{
		// Joins world and village ids with a dash, so wid "12" and vid "345" give "12-345";
		// String.valueOf turns a null wid into "null".
		return new StringBuilder(String.valueOf(wid)).append("-").append(vid).toString();
	}

	public CityModel()
	{
		super();
	}

	/**
	 * Create a new city with the village ID (VID) already set to the user's selected VID, as specified in the shared
	 * preferences.
	 * 
	 * @param context
	 *            used to read the settings; may be null
	 */
	public CityModel(Context context)
	{
		this();
		if (context != null)
		{
			// Mode 0 is Context.MODE_PRIVATE.
			final SharedPreferences settings = context.getSharedPreferences("Settings", 0);
			// With no saved vid the default -1 is stored as the text "-1".
			int vid = settings.getInt("vid", -1);
			setProperty("mVID", Integer.toString(vid));
		}
	}

	/**
	 * Copies the rally sections that are present and, when queue_rally is present, rebuilds the
	 * rally event map from its outgoing (ra_o) and incoming (ra_i) lists. Absent sections leave
	 * the stored values alone.
	 */
	private void parseRally(Map<String, Object> dataDict)
	{
		Object tempData;

		if(dataDict.get("support") != null)
			setProperty("support", (HashMap<String, Object>)dataDict.get("support"));

        if(dataDict.get("troops_total") != null)
            setProperty("troops_total", (HashMap<String, Integer>)dataDict.get("troops_total"));

		if(dataDict.get("troops_in_village") != null)
			setProperty("troops_in_village", (HashMap<String, Object>)dataDict.get("troops_in_village"));

		if((tempData = dataDict.get("queue_rally")) != null)
		{
			HashMap<String, Object> tempDict = (HashMap<String, Object>)tempData;
			ArrayList<HashMap<String, Object>> tempArray;

    		setProperty("queue_rally",tempDict);

    		// Replace any old events with the ones just received
    		clearRallyEvents();

    		// Outgoing rallies
    		if((tempData = tempDict.get("ra_o")) != null && ((ArrayList<?>)tempData).size() != 0)
    		{
    			tempArray = (ArrayList<HashMap<String, Object>>)tempData;

    			for(HashMap<String, Object> map : tempArray)
    			{
    				// Every entry must carry target_coords, primary_type, subtype and end_time; a
    				// missing one makes toString throw NullPointerException.
    				String targetcoords = map.get("target_coords").toString();
    				String prim_type = map.get("primary_type").toString();
    				String subtype = map.get("subtype").toString();
    				String endtime = map.get("end_time").toString();

    				Date endDate = PMTime.dateFromServer(endtime);

                    long timestamp = endDate.getTime();
    				// The event type is primary_type and subtype joined with no separator, so "x"
    				// and "2" give "x2".
    				String totaltype = new StringBuilder(String.valueOf(prim_type)).append(subtype).toString();

    				// Events are keyed by target coordinates, so a later entry for the same
    				// coordinates replaces an earlier one, across the outgoing and incoming lists
    				// as well.
    				addToRallyEvents(targetcoords, totaltype, timestamp);
    			}
    		}

            // Incoming rallies are handled the same way and land in the same map as the outgoing
            // ones.
            if((tempData = tempDict.get("ra_i")) != null && ((ArrayList<?>)tempData).size() != 0)
            {
                tempArray = (ArrayList<HashMap<String, Object>>)tempData;

                for(HashMap<String, Object> map : tempArray)
                {
                    String targetcoords = map.get("target_coords").toString();
                    String prim_type = map.get("primary_type").toString();
                    String subtype = map.get("subtype").toString();
                    String totaltype = new StringBuilder(String.valueOf(prim_type)).append(subtype).toString();
                    String endtime = map.get("end_time").toString();

                  	Date endDate = PMTime.dateFromServer(endtime);
                  	long timestamp = endDate.getTime();

                    addToRallyEvents(targetcoords,totaltype,timestamp);
                }
            }//end inc rallies
		}//end queue rally not null
	}

	/**
	 * Writes back only the raw sections parseRally stores; the derived rally event map is not
	 * written, and parseRally rebuilds it from queue_rally.
	 */
	private void writeRally(HashMap<String, Object> dataDict)
	{
		dataDict.put("queue_rally",getProperty("queue_rally"));
		dataDict.put("support", getProperty("support"));
        dataDict.put("troops_total", getProperty("troops_total"));
        dataDict.put("troops_in_village", getProperty("troops_in_village"));
	}

	/**
	 * Runs only when the payload has a buildings list. Building descriptions come from the
	 * application's shared datalist under building_details, not from the payload. A building whose
	 * key has no entry there is left out of mBuildings, though it stays in the raw buildings list.
	 */
	private void parseBuildings(Map<String, Object> dataDict)
	{
		Object		tempData;
		HashMap<String, Object>	tempDict;
		ArrayList<?>	array;

		if ((tempData = dataDict.get("buildings")) != null)
		{
		    tempDict = (HashMap<String, Object>) ValorApplication.getApplication().getDatalist().get("building_details");
		    array = (ArrayList<?>) dataDict.get("buildings");

            if (tempDict != null) setProperty("building_details", tempDict);
            setProperty("buildings", array);

            if ((tempData = dataDict.get("building_levels")) != null) setProperty("building_levels",
                    (HashMap<String, Integer>) dataDict.get("building_levels"));

            if ((tempData = dataDict.get("academy")) != null) setProperty("academy",
                    (HashMap<String, Object>) dataDict.get("academy"));

			ArrayList<CityHallBuilding> buildings = (ArrayList<CityHallBuilding>) getProperty("mBuildings");
			// The list is cleared and refilled in place, so the object held under mBuildings stays
			// the same.
			buildings.clear();

			for (int ii = 0; ii < array.size(); ii++)
			{
				HashMap<String, Object> dict = (HashMap<String, Object>) array.get(ii);
				HashMap<String, Object> detailDict = null;

				if (dict.get("key") != null && tempDict != null) detailDict = (HashMap<String, Object>) tempDict
				        .get(dict.get("key"));

				if (detailDict != null)
				{
					// The cost order is wood, clay, ore, people, matching WOOD_INDEX through
					// PEOPLE_INDEX, so the array can be passed to canBuildObjectWithCost or
					// calculateResourceDeficit.
					int cost[] = new int[]
					{ Integer.parseInt(dict.get("r_w").toString()), Integer.parseInt(dict.get("r_c").toString()),
					        Integer.parseInt(dict.get("r_i").toString()), Integer.parseInt(dict.get("p_u").toString()) };

					String key = (String) dict.get("key");

					// level and next_level are cast straight to Integer, so the payload must hold
					// them as boxed integers, not strings; max_level comes from the detail entry.
					CityHallBuilding building = new CityHallBuilding((String) dict.get("name"), cost, CityHallBuilding.drawables
					        .get(key), (Integer) dict.get("level"), (Integer) dict.get("next_level"), (Integer) detailDict
					        .get("max_level"), key);

					building.mTime = dict.get("time").toString();
					// has_prereqs is read through its text form, so 1 and "1" both count as true
					// and only zero means false.
					building.mHasPrereqs = (Integer.parseInt(dict.get("has_prereqs").toString()) != 0);
					building.mPrereqString = dict.get("prereqs_string").toString();

                    // The demolish prerequisite text is optional, unlike time_demolish and
                    // next_level_demolish below, which must be present.
                    if ((tempData = dict.get("prereq_string_demolish")) != null) building.mPrereqStringDemolish = tempData.toString();

                    building.mTimeDemolish = dict.get("time_demolish").toString();
                    building.mNextLevelDemolish = Integer.parseInt(dict.get("next_level_demolish").toString());

					building.mDescription = (String) detailDict.get("building_details");
					building.mTables = (ArrayList<HashMap<String, Object>>) detailDict.get("tables");
					buildings.add(building);
				}
			}
		}
	}

	/**
	 * Writes the raw sections parseBuildings reads; parseBuildings itself takes building details
	 * from the shared datalist rather than from this entry.
	 */
	private void writeBuildings(HashMap<String, Object> dataDict)
	{
		dataDict.put("building_details", getProperty("building_details"));
		dataDict.put("buildings", getProperty("buildings"));
		dataDict.put("building_levels", getProperty("building_levels"));
		dataDict.put("academy", getProperty("academy"));
	}

	/**
	 * Mirrors parseBuildings for research. It stores the raw list, takes details from the shared
	 * datalist, and rebuilds mResearch in place with one ForgeResearch per entry whose key has
	 * details.
	 */
	private void parseResearch(Map<String, Object> dataDict)
	{
		ArrayList<?> array = (ArrayList<?>)dataDict.get("research");

		if(array != null)
		{
    		setProperty("research", array);
    		HashMap<String, Object> detailsDict = (HashMap<String, Object>)ValorApplication.getApplication().getDatalist().get("research_details");

    		if(detailsDict != null)
    			setProperty("research_details", detailsDict);

    		ArrayList<ForgeResearch> research = (ArrayList<ForgeResearch>)getProperty("mResearch");
    		research.clear();

    		for(int i = 0; i < array.size(); i++)
    		{
    			HashMap<String, Object> dict = (HashMap<String, Object>)array.get(i);
    			HashMap<String, Object> detailDict = (detailsDict == null) ? null : (HashMap<String, Object>)detailsDict.get(dict.get("key"));

    			// An entry without details is skipped; when the shared datalist has no
    			// research_details at all, mResearch ends up empty.
    			if (detailDict == null) continue;

    			research.add(new ForgeResearch(dict, detailDict));
    		}
		}
	}

	/**
	 * Only non-null sections are written, so a missing one is left out of the dictionary rather
	 * than stored as null.
	 */
	private void writeResearch(HashMap<String, Object> dataDict)
	{
		if(getProperty("research") != null)
			dataDict.put("research", getProperty("research"));

		if(getProperty("research_details") != null)
			dataDict.put("research_details", getProperty("research_details"));
	}

	/**
	 * Adds rate times seconds divided by 3600 to each resource, since rates are per hour. The
	 * compound assignment truncates the sum to int: at 1800 per hour, one second adds 0.5, so 100
	 * stays 100, while ten seconds add 5.
	 */
	public void tick(int seconds)
	{
		int[] resources = (int[]) getProperty(RESOURCES);
        float[] resourcerates = (float[])getProperty("mResourceRates");

        for(int ii = 0; ii < resourcerates.length; ii++)
        {
            resources[ii] += (((resourcerates[ii] * seconds) / 60) / 60);
        }
	}

	/**
	 * Returns the OR of the parent updates on the whole payload and on its village section, or
	 * false at once when the village id differs from mVID. Every other section is applied as a
	 * side effect and does not change the return value.
	 */
	@Override
	protected boolean performUpdate(Map<String, Object> dataDict)
	{
		// Ignore data that belongs to a different city than this one.
        HashMap<String, Object> dict = (HashMap<String, Object>) dataDict.get("village");

        if (dict != null)
        {
            Object vid = dict.get("id");
            // A village section without an id skips the check and is applied to this city.
            if (vid != null)
            {
                String selectedVid = vid.toString();
                String currentVid = (String) getProperty("mVID");
                // The ids are compared by their text form, so a numeric 42 matches a stored "42".
                if (!selectedVid.equals(currentVid))
                {
                    return false;
                }
            }
        }

		// Mapped fields can sit at the top level or inside the village section, so the parent
		// update runs on both.
		boolean result = super.performUpdate(dataDict);
		result |= super.performUpdate(dict);

        // Stores the payload's village section in the shared datalist under oldvillage.
        ValorApplication.getApplication().getDatalist().put("oldvillage", dataDict.get("village"));

        if (dict != null)
		{
			HashMap<String, HashMap<String, Object>> overviewsDict = (HashMap<String, HashMap<String, Object>>) ValorApplication
			        .getApplication().getDatalist().get("new_overviews");
			ArrayList<Object> array = (ArrayList<Object>) ValorApplication.getApplication().getDatalist()
			        .get("villages");

			// Adds an overview for this village only when the shared datalist already has both
			// new_overviews and villages, the id is among the villages, and no overview for it
			// exists yet; an existing overview is never replaced.
			if ((overviewsDict != null) && (array != null))
			{
				String oid = dict.get("id").toString();
                String iaid = "num_incoming_attacks_current";

				if (!overviewsDict.containsKey(oid))
				{
					for (int ii = 0; ii < array.size(); ii++)
					{
						if (oid.equals(array.get(ii).toString()))
						{
							HashMap<String, Object> villageDict = new HashMap<String, Object>();
							villageDict.put("village", dict);
							overviewsDict.put(oid, villageDict);

							// The incoming attack count copied here is the one in the shared
							// datalist, not one from this payload.
							Object iaa = ValorApplication.getApplication().getDatalist().get(iaid);
							if (iaa != null)
							{
								villageDict.put(iaid, iaa);
							}
                            break;
						}
					}
				}
			}
		}//end village

		if (dict != null) {
            // Tags later crash reports with this village id. These lookups call toString, so the
            // village section must carry id, city_name, coords, continent and points.
            ErrorReporter.getInstance().putCustomData("vid", dict.get("id").toString());
		    
		    setProperty("mCityName", dict.get("city_name").toString());
		    setProperty("mCoords", dict.get("coords").toString());
		    setProperty("mContinent", dict.get("continent").toString());
		    setProperty("mPoints", dict.get("points").toString());
		}

		Object tempData;
        // Queue and detail sections are stored as received and replace the stored section
        // wholesale; a section absent from the payload keeps its cached value.
        if ((tempData = dataDict.get("queue_hq")) != null) setProperty("queue_hq", (ArrayList<Object>) dataDict.get("queue_hq"));
        if ((tempData = dataDict.get("queue_market")) != null) setProperty("queue_market", (ArrayList<Object>) dataDict.get("queue_market"));
        if ((tempData = dataDict.get("queue_troops")) != null) setProperty("queue_troops", (HashMap<String, Object>) dataDict
                .get("queue_troops"));
        if ((tempData = dataDict.get("queue_research")) != null) setProperty("queue_research", (ArrayList<Object>) dataDict
                .get("queue_research"));
        if ((tempData = dataDict.get("city_details")) != null) setProperty("city_details", dataDict.get("city_details"));
        if ((tempData = dataDict.get("queue_barracks")) != null) setProperty("queue_barracks", dataDict.get("queue_barracks"));
        if ((tempData = dataDict.get("market_info")) != null) setProperty("market_info", dataDict.get("market_info"));

		// decode measures elapsed time from this stamp when it ticks resources forward after a
		// cache load.
		setProperty("mLastUpdate", System.currentTimeMillis());

        parseRally(dataDict);

        // The server sends numeric flags; any nonzero value becomes true.
        if ((tempData = dataDict.get("can_revoke")) != null) setProperty("mCanRevokeResearch",
                ((Number) dataDict.get("can_revoke")).intValue() != 0 ? true : false);

        if (dataDict.containsKey("has_free_name_change")) setProperty("mHasChangedCityName",
                ((Number) dataDict.get("has_free_name_change")).intValue() != 0 ? true : false);

        if ((tempData = dataDict.get("max_population")) != null) setProperty(POPULATION_CAPACITY,
                ((Number) tempData).intValue());

        if ((tempData = dataDict.get("current_population")) != null) setProperty(POPULATION,
                ((Number) tempData).intValue());

        // Unlike the null checks above, these checks use containsKey, so a present key must map to
        // a number.
        if (dataDict.containsKey("flag_research")) setProperty("mResearchLevels",
                ((Number) dataDict.get("flag_research")).intValue());

		if (dataDict.containsKey("research_details"))
		{
			HashMap<String, Object> detailsDict = (HashMap<String, Object>) dataDict.get("research_details");

			if (detailsDict.containsKey("allocated_points")) setProperty("mAllocatedResearchPoints",
			        ((Number) detailsDict.get("allocated_points")).intValue());

			if (detailsDict.containsKey("max_points")) setProperty("mMaxResearchPoints",
			        ((Number) detailsDict.get("max_points")).intValue());

            if (detailsDict.containsKey("description")) setProperty("mResearchDescription", (String) detailsDict.get("description"));
		}

        if(dataDict.containsKey("loyalty"))
        {
            // The cast requires loyalty to arrive as an Integer.
            setProperty("mLoyalty", (Integer) dataDict.get("loyalty"));
        }

        if((tempData = dataDict.get("resources_capacity"))  != null)
        {                         
            // Parsing the text form accepts either a number or a numeric string.
            setProperty("mWarehouseCapacity", Integer.parseInt(tempData.toString()));
        }

        HashMap<String, Object> tempDict;
        if((tempDict = (HashMap<String, Object>)dataDict.get("resources"))  != null)             
        {
            // The values are written into the existing array, so tick and any other holder of the
            // array see the new counts.
            int[] res = (int[]) getProperty(RESOURCES);           
            res[0] = Integer.parseInt(tempDict.get("r_w").toString());
            res[1] = Integer.parseInt(tempDict.get("r_c").toString());
            res[2] = Integer.parseInt(tempDict.get("r_i").toString());
        }
        HashMap<String, Object> dict2;
        if((dict2 = (HashMap<String, Object>)dataDict.get("resources_production"))  != null)
        {
            // Production rates are per hour; tick and secondsBeforeRequirementsAreMet both convert
            // them through 3600.
            float[] resrate = (float[])getProperty("mResourceRates");             
            resrate[0] = Float.parseFloat(dict2.get("r_w").toString());
            resrate[1] = Float.parseFloat(dict2.get("r_c").toString());
            resrate[2] = Float.parseFloat(dict2.get("r_i").toString());                                  
        }
        
		parseBuildings(dataDict);
		parseResearch(dataDict);

		// Subscriptions come keyed "1" to "n", and slot ii takes key ii + 1, so every key in that
		// range must be present or dict2 is null and the lookup throws. A missing expire_time
		// leaves a null slot, which isSubscriptionActive treats as inactive.
		HashMap<String, Object> subDict = (HashMap<String, Object>) dataDict.get("subscriptions");
		if (subDict != null)
		{
			// The array length follows the payload, so with two keys only kWood and kClay can ever
			// be active.
			Date subDate[] = new Date[subDict.size()];

			for (int ii = 0; ii < subDict.size(); ii++)
			{
				dict2 = (HashMap<String, Object>) subDict.get(String.format("%d", (1 + ii)));

				tempData = dict2.get("expire_time");

				subDate[ii] = (tempData == null) ? null : PMTime.dateFromServer(tempData.toString());
			}
			setProperty("mSubscriptionExpirationDates", subDate);
		}
		return result;
	}

	/**
	 * Builds the dictionary form of the city that performUpdate can read back. It is synchronized,
	 * so two writers on one model take turns. Resources and rates go out under r_w, r_c and r_i,
	 * and can_revoke goes out as 1 or 0.
	 */
	public synchronized void writeData(HashMap<String, Object> dataDict)
	{
		HashMap<String, Object> villageDict = new HashMap<String, Object>();
		villageDict.put("city_name", getProperty("mCityName"));
		villageDict.put("coords", getProperty("mCoords"));
		villageDict.put("continent", getProperty("mContinent"));
		villageDict.put("points", getProperty("mPoints"));
        // The VID goes out as id, so the village check in performUpdate passes when the dictionary
        // is read back into the same city.
        villageDict.put("id", getProperty("mVID"));

        dataDict.put("village", villageDict);

		dataDict.put("queue_hq", getProperty("queue_hq"));
		dataDict.put("queue_market", getProperty("queue_market"));
		dataDict.put("queue_troops", getProperty("queue_troops"));
		dataDict.put("queue_research", getProperty("queue_research"));
		dataDict.put("city_details", getProperty("city_details"));
		dataDict.put("queue_barracks", getProperty("queue_barracks"));
        dataDict.put("market_info", getProperty("market_info"));

		writeRally(dataDict);

		// Unboxing requires mCanRevokeResearch to hold a Boolean.
		if ((Boolean) getProperty("mCanRevokeResearch"))
        {
            dataDict.put("can_revoke", 1);
        }
        else
        {
            dataDict.put("can_revoke", 0);
        }

        dataDict.put("max_population", getProperty(POPULATION_CAPACITY));
        dataDict.put("current_population", getProperty(POPULATION));
        dataDict.put("flag_research", getProperty("mResearchLevels"));

		// research_details is always written, with -1 points when none were received, and
		// performUpdate reads those back as -1.
		HashMap<String, Object> detailsDict = new HashMap<String, Object>();
		detailsDict.put("allocated_points", getProperty("mAllocatedResearchPoints"));
		detailsDict.put("max_points", getProperty("mMaxResearchPoints"));
        detailsDict.put("description", getProperty("mResearchDescription"));
		dataDict.put("research_details", detailsDict);

        dataDict.put("loyalty", getProperty("mLoyalty"));
        dataDict.put("resources_capacity", getProperty("mWarehouseCapacity"));

        int[] res = (int[]) getProperty(RESOURCES);
        HashMap<String, Object> tempResources = new HashMap<String, Object>();
        tempResources.put("r_w", res[0]);
        tempResources.put("r_c", res[1]);
        tempResources.put("r_i", res[2]);
        dataDict.put("resources", tempResources);

        float[] resrate = (float[])getProperty("mResourceRates");
        HashMap<String, Object> resourceRates = new HashMap<String, Object>();
        resourceRates.put("r_w", resrate[0]);
        resourceRates.put("r_c", resrate[1]);
        resourceRates.put("r_i", resrate[2]);
        dataDict.put("resources_production", resourceRates);

        writeBuildings(dataDict);
		writeResearch(dataDict);

		// This block reads subscriptions from the dictionary being filled, not from the model, so
		// it acts only when the caller passed a map that already has them; the dates are then
		// reloaded as in performUpdate.
		HashMap<String, Object> subDict = (HashMap<String, Object>) dataDict.get("subscriptions");
		if (subDict != null)
		{
			Date subDate[] = new Date[subDict.size()];

			for (int ii = 0; ii < subDict.size(); ii++)
			{
				HashMap<String, Object> dict2 = (HashMap<String, Object>) subDict.get(String.format("%d", (1 + ii)));

				Object tempData = dict2.get("expire_time");

				subDate[ii] = (tempData == null) ? null : PMTime.dateFromServer(tempData.toString());
			}
			setProperty("mSubscriptionExpirationDates", subDate);
		}
	}


	/**
	 * Keyed by dataKey, so a second event for the same key replaces the first. The map is created
	 * and stored if it is missing.
	 */
	public void addToRallyEvents(String dataKey, String dataValue, long timestamp)
	{
		HashMap<String, RallyEvent> events = (HashMap<String, RallyEvent>)getProperty("mRallyEvents");
		if(events == null)
		{
			events = new HashMap<String, RallyEvent>();
			setProperty("mRallyEvents", events);
		}
		events.put(dataKey, new RallyEvent(dataKey,dataValue,timestamp));
	}

	/**
	 * Returns a new array of the stored events, empty when there are none; the order follows
	 * HashMap iteration and is not sorted by time.
	 */
	public RallyEvent[] getRallyEvents()
	{
		HashMap<String, RallyEvent> events = (HashMap<String, RallyEvent>)getProperty("mRallyEvents");
		if(events == null)
		{
			events = new HashMap<String, RallyEvent>();
		}
		RallyEvent[] array = new RallyEvent[events.size()];
		int i = 0;
		for(String e : events.keySet())
		{
			Object obj = events.get(e);
			array[i++] = (RallyEvent) obj;
		}
		return array;
	}

	/**
	 * Installs a fresh map rather than clearing the old one, so a map reference obtained earlier
	 * keeps the old events.
	 */
	public void clearRallyEvents()
	{
		setProperty("mRallyEvents", new HashMap<String,RallyEvent>());
	}

	/**
	 * Returns a Calendar filled with the current time, using the UTC time zone
	 * 
	 * @return the current time
	 */
	public Calendar getValorTime()
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(System.currentTimeMillis());

		return c;
	}
	
	/**
	 * After the parent restores cached properties, advances resources for the time since
	 * mLastUpdate. The stamp moves forward only by the whole seconds ticked: 2500 ms elapsed gives
	 * tick(2) and a stamp 2000 ms later, so 500 ms carry over to the next decode.
	 */
	@Override
	public boolean decode(String string) {
		if (!super.decode(string))
		{
			return false;
		}
		
		// A missing stamp leaves nothing to measure from, so the restored values are kept as they
		// are.
		if ((Long) getProperty("mLastUpdate") == null){
			return true;
		}
		
		// Passive resource generation
		long timedelta = System.currentTimeMillis() - (Long) getProperty("mLastUpdate");
		tick((int)(timedelta/1000));
		setProperty("mLastUpdate",(timedelta/1000)*1000 + (Long)getProperty("mLastUpdate"));
		return true;
	}

    public int getAvailPeople()
    {
        // Free population is capacity minus current, floored at 0; capacity 100 with 130 current
        // gives 0.
        int pop = (Integer)getProperty(POPULATION_CAPACITY) - (Integer)getProperty(POPULATION);
        return (pop < 0) ? 0 : pop;
    }

	/**
	 * True when any of the first three amounts exceeds the free space for that resource: with
	 * capacity 1000 and 900 held, 150 incoming gives 100 < 150. Only indices 0 to 2 are read, so a
	 * four-entry cost array works too.
	 */
	public boolean willOverflowWarehouse(final int[] resources)
	{
	    int warehouse = (Integer)getProperty("mWarehouseCapacity");
        int[] currentResources = (int[]) getProperty(RESOURCES);

        if( (warehouse - currentResources[0]) < resources[0] ||
            (warehouse - currentResources[1]) < resources[1] ||
            (warehouse - currentResources[2]) < resources[2] )
        {
            return true;
        }
        
        return false;
    }

	public int canBuildObjectWithCost(final int[] requirements)
	{
	    // Only a four-entry array of wood, clay, ore and people is accepted; any other length
	    // returns 0, the same as cannot afford.
	    if (requirements.length == PEOPLE_INDEX + 1) return canBuildObjectWithCost(requirements[WOOD_INDEX], requirements[CLAY_INDEX], requirements[ORE_INDEX], requirements[PEOPLE_INDEX]);

	    return 0;
	}

	/**
	 * Returns how much of each resource and of the people is still missing to meet the requirements
	 * 
	 * @param requirements
	 *            the required wood, clay, ore and people
	 * @return an array with the missing amount for every index
	 */
	public int[] calculateResourceDeficit(final int[] requirements)
	{
	    // Each slot's deficit is max(need - have, 0): 120 wood held against 200 needed gives 80,
	    // and a surplus gives 0. People are compared with getAvailPeople, since the resource array
	    // has only three slots.
	    int[] currentResources = (int[]) getProperty(RESOURCES);
	    int[] resourceDeficit = new int[4];

	    for (int i = 0; i < resourceDeficit.length; i++) {
	        if (i == PEOPLE_INDEX) {
	            resourceDeficit[i] = -Math.min(getAvailPeople() - requirements[i], 0);
	        } else {
	            resourceDeficit[i] = -Math.min(currentResources[i] - requirements[i], 0);
	        }
	    }

	    return resourceDeficit;
	}

	/**
	 * Returns the number of seconds before the requirements are met
	 * 
	 * @param requirements
	 *            the required wood, clay, ore and people
	 * @return number of seconds before the requirements are met, or -1 if there are not enough people
	 */
	public int secondsBeforeRequirementsAreMet(final int[] requirements)
	{
	    final float[] resourceRates = (float[])getProperty("mResourceRates");
	    final int[] resourceDeficit = calculateResourceDeficit(requirements);

	    // -1 means there are not enough free people, which waiting for production cannot fix.
	    int seconds = -1;
	    
	    if (requirements[PEOPLE_INDEX] <= getAvailPeople())
	    {
	        seconds = 0;

	        // The wait is the longest of the per-resource waits, since all three resources must be
	        // met together.
	        for (int i = 0; i < PEOPLE_INDEX; i++) {
	            if (resourceDeficit[i] != 0) {
	                // Deficit over the hourly rate gives hours, and times 3600 gives seconds: 80
	                // short at 240 per hour is 1200 seconds. A zero rate makes the float quotient
	                // infinite, and the int cast turns that into Integer.MAX_VALUE.
	                final int secondsToEarnResource = (int) (((float)resourceDeficit[i] / resourceRates[i]) * 60 * 60);
	                seconds = Math.max(seconds, secondsToEarnResource);
	            }
	        }
	    }

	    return seconds;
	}

	/**
	 * Returns how many times the cost can be paid: each nonzero cost gives the amount held divided
	 * by the cost, rounded down, and the smallest of these wins. Zero costs are skipped, so an
	 * all-zero cost returns -1. Example: 500 wood for 200, 300 clay for 100, no ore, and 1 free
	 * person for 1 give min(2, 3, 1) = 1.
	 */
	public int canBuildObjectWithCost(int wood, int clay, int ore, int people)
	{
		int mWood, mClay, mOre, mWarehouse, lowest = -1, vals[] = new int[4];

		int[] tempres = (int[]) getProperty(RESOURCES);
		mWood = tempres[0];
		mClay = tempres[1];
		mOre = tempres[2];
		
		mWarehouse = (Integer)getProperty("mWarehouseCapacity");

		vals[0] = (wood == 0) ? -1 : mWood / wood;
		vals[1] = (clay == 0) ? -1 : mClay / clay;
		vals[2] = (ore == 0) ? -1 : mOre / ore;
		vals[3] = (people == 0) ? -1 : getAvailPeople() / people;

		boolean first = true;
		for (int ii = 0; ii < vals.length; ii++)
		{
			if (vals[ii] < 0) continue;
			if (first)
			{
				lowest = vals[ii];
			}
			else
			{
				lowest = Math.min(vals[ii], lowest);
			}
			first = false;
		}

		// -10 marks a cost that one resource amount alone puts above the warehouse capacity; this
		// is checked only when the count is 0 or less.
		if (lowest <= 0) {
			if(mWarehouse < wood || mWarehouse < clay || mWarehouse < ore) {
				lowest = -10;
			}
				
		}
		
		return lowest;
	}

	/**
	 * Returns milliseconds since the epoch when the subscription ends, or 0 when it is not active.
	 */
	public long getSubscriptionExpirationDate(CityModel.ESubscriptions sub)
	{
		if (isSubscriptionActive(sub))
		{
			Date subExpDate[] = (Date[]) getProperty("mSubscriptionExpirationDates");
			
			Date date = subExpDate[sub.ordinal()];
			
			return date.getTime();
		}

		return 0;
	}

	public boolean isSubscriptionActive(final CityModel.ESubscriptions sub)
    {
	    return isSubscriptionActive(sub.ordinal());
    }

    /**
     * An index past the stored array counts as inactive, as does a null slot or one with no
     * seconds left.
     */
    public boolean isSubscriptionActive(final int subIndex)
    {
        final Date[] subExpDate = (Date[]) getProperty("mSubscriptionExpirationDates");

        if (subIndex < subExpDate.length)
        {
            final Date subEnd = subExpDate[subIndex];
            return subEnd != null && PMTime.secondsLeft(subEnd) > 0;
        }

        return false;
    }

	/**
	 * Linear search returning the first building whose mKey equals key, or null; only buildings
	 * that had detail data at the last parse are in the list.
	 */
	public CityHallBuilding getBuilding(final String key)
	{
		final ArrayList<CityHallBuilding> buildings = (ArrayList<CityHallBuilding>) getProperty("mBuildings");
		
		for (final CityHallBuilding building : buildings) {
			if (building.mKey.equals(key)) {
				return building;
			}
		}

		return null;
	}

	/**
	 * Linear search returning the first research whose mKey equals key, or null; only entries that
	 * had detail data at the last parse are in the list.
	 */
	public ForgeResearch getResearch(final String key)
	{
		final ArrayList<ForgeResearch> researches = (ArrayList<ForgeResearch>) getProperty("mResearch");

		for (final ForgeResearch research : researches)
		{
			if (research.mKey.equals(key))
			{
				return research;
			}
		}

		return null;
	}

	public enum CivilizationLevel {
		kSavage,
		kLord;

		/**
		 * 0 gives kSavage; 1, any other value and null give kLord.
		 */
		public static CivilizationLevel fromInteger(Integer value)
		{	
			CivilizationLevel result = kLord;
			
			if (value != null) {
				switch (value) {
				case 0:
					result = kSavage;
					break;

				case 1:
				default:
					result = kLord;
				}
			}
			
			return result;
		}
	}
}
