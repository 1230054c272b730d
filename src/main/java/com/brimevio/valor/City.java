package com.brimevio.valor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Client-side state of one city: resources indexed by the *_INDEX constants, production rates,
 * population, warehouse capacity, research and subscription expiry dates.
 */
public class City {
	
	//Jumbotron Data
	private String mCoords, mContinent, mPoints;
	public static final int WOOD_INDEX = 0;
	public static final int CLAY_INDEX = 1;
	public static final int ORE_INDEX = 2;
	public static final int PEOPLE_INDEX = 3;
	
	// Time difference between local device and the server. Units are milliseconds.
	// Can be a positive or negative value, as the local device clock could be leading
	// or behind the server.
	private long mServerTimeDelta;
	
	private String mCityName;
	private String mVID;
	private int mLoyalty = 100;
	private int mPopCap = 0;
	private int mCurrPop = 0;
	private int mWarehouseCapacity = 0;
	private boolean mBeginnersProtection = false;
	private String mBeginnersProtectionEndDate = null;
	private ArrayList<CityHallBuilding> mBuildings;

	private ArrayList<ForgeResearch> mResearch;
	private int mResearchLevels;
	private int mAllocatedResearchPoints;
	private int mMaxResearchPoints;
	private String mResearchDescription;
	private boolean mCanRevokeResearch;
	
	private int[] mResources;
	private float[] mResourceRates;
	
	private Date[] mSubscriptionExpirationDates;

    /**
     * Rally point events keyed by map coordinates.
     */
    private HashMap<String, RallyEvent> mRallyEvents;
	
	public City(Context context) {
		mBuildings = new ArrayList<>();
		mResearch = new ArrayList<>();
		mResearchLevels = 1;
		// -1 stands for research points not yet received.
		mAllocatedResearchPoints = -1;
		mMaxResearchPoints = -1;
		mResearchDescription = "";
		mResources = new int[4];
		// Only three rates: wood, clay and ore. People have no rate, so PEOPLE_INDEX must not be
		// used on this array.
		mResourceRates = new float[] { 0, 0, 0 };
		// Indexed by ESubscriptions ordinal. With three slots, only kWood, kClay and kOre can ever
		// be active unless a longer array is set.
		mSubscriptionExpirationDates = new Date[3];
		SharedPreferences pref = context.getSharedPreferences("Settings", 0);
		// Falls back to "-1" when no "vid" is stored in the "Settings" preferences.
		mVID = Integer.toString(pref.getInt("vid", -1));
		mCoords = "-1,-1";
	}

    /**
     * Initializes a City with just resources.
     * @param iBlockResources An array of four ints mapped as follows: 0 - Wood / 1 - Clay / 2 - Ore / 3 - People
     */
    public City(int[] iBlockResources) {
		// The caller's array is kept, not copied, so later changes on either side are shared.
		// Rates, buildings, research and the other fields stay unset in this constructor.
		this.mResources = iBlockResources;
		mSubscriptionExpirationDates	= new Date[3];
	}

    /**
     * Adds a rally event to the collection of rally events associated with this City.
     * @param iCoordinates The coordinates of the event - used as the map key
     * @param iLimitOfSupport The type of the event
     * @param iExpirationTime The timestamp of the event
     */
    public void addToRallyEvents(String iCoordinates, String iLimitOfSupport, long iExpirationTime) {
        if (mRallyEvents == null) {
            mRallyEvents = new HashMap<String, RallyEvent>();
        }
        // The key is the coordinates, so a second event at the same place replaces the first.
        mRallyEvents.put(iCoordinates, new RallyEvent(iCoordinates, iLimitOfSupport, iExpirationTime));
    }

    /**
     * @return An array of all stored RallyEvents
     */
    public RallyEvent[] getRallyEvents() {
        if (mRallyEvents == null) {
            mRallyEvents = new HashMap<String, RallyEvent>();
        }
        int c = 0;
        // Order follows HashMap iteration and is not stable. The array is a snapshot, so later
        // additions do not show up in it.
        RallyEvent[] events = new RallyEvent[mRallyEvents.size()];
        for (String key : mRallyEvents.keySet()) {
            events[c++] = mRallyEvents.get(key);
        }
        return events;
    }

    public void clearRallyEvents() {
        // Dropping the map rather than emptying it works because both add and get recreate it on
        // demand.
        mRallyEvents = null;
    }

	public void setCoords(String iCoords) {
		mCoords = iCoords;
	}
	
	public void setContinent(String iContinent) {
		mContinent = iContinent;
	}
	
	public void setPoints(String iPoints) { mPoints = iPoints;	}
	
	public void setWood(int iWood) {
		mResources[WOOD_INDEX] = iWood;
	}
	public void setClay(int iClay) {
		mResources[CLAY_INDEX] = iClay;
	}
	public void setOre(int iOre) {
		mResources[ORE_INDEX] = iOre;
	}
	
	public void setWoodRate(float iWoodRate) {
		this.mResourceRates[WOOD_INDEX] = iWoodRate;
	}
	public void setClayRate(float iClay) {
		this.mResourceRates[CLAY_INDEX] = iClay;
	}
	public void setOreRate(float iOre) {
		this.mResourceRates[ORE_INDEX] = iOre;
	}

	/**
	 * Sets the difference in time between the server and the device, in milliseconds.
	 * 
	 * @param timeDelta Represents the difference in milliseconds between the server and the device. 
	 */
	public void setTimeDelta(long timeDelta) {
		mServerTimeDelta = timeDelta;
	}
	
	/**
	 * Returns the difference in time between the server and the device, in milliseconds.
	 * 
	 * @return Returns the time difference between device and server in milliseconds.
	 */
	public long getTimeDelta() {
		return mServerTimeDelta;
	}
	
	/**
	 * Returns a calendar set to the current device time in the UTC timezone.
	 * 
	 * @return Returns a UTC calendar instance with the current time.
	 */
	public Calendar getValorTime() {
		// Uses the device clock only; mServerTimeDelta is not applied here.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(System.currentTimeMillis());
		return calendar;
	}
	
	public int getWood() { return mResources[WOOD_INDEX]; }
	public int getClay() { return mResources[CLAY_INDEX]; }
	public int getOre() { return mResources[ORE_INDEX]; }
	public float[] getResourceRates() { return mResourceRates; }
	public float getWoodRate() { return mResourceRates[WOOD_INDEX]; }
	public float getClayRate() { return mResourceRates[CLAY_INDEX]; }
	public float getOreRate() { return mResourceRates[ORE_INDEX]; }
	/**
	 * Clamped so a population over the cap never reports negative free people.
	 */
	public int getAvailPeople() { final int retVal = mPopCap - mCurrPop; return retVal < 0 ? 0 : retVal; }
	public int[] getResources() {	return mResources;	}
	public String getCoords() {	return mCoords;	}
	public String getContinent() {	return mContinent; }
	public String getPoints() {	return mPoints;	}

	public boolean willOverflowWarehouse(int[] iResources) {
		// Only wood, clay and ore are checked, not people. With capacity 1000, 800 wood held and
		// 250 incoming, the 200 of room is less than 250, so this returns true.
		if (mWarehouseCapacity - mResources[0] < iResources[0] || 
				(mWarehouseCapacity - mResources[1]) < iResources[1] || 
				(mWarehouseCapacity - mResources[2]) < iResources[2]) {
			return true;
		}
		return false;
	}
	
	/** 
	 * Based on available resources, returns how many times a building can be built with supplied args. 
	 * 
	 * @param iCosts The costs to build the object (should be of length 4)
	 * @return The number of times the object can be built.
	 */
	public int canBuildObjectWithCost(int[] iCosts) {
		// Any other length yields 0, meaning the object cannot be built.
		if (iCosts.length == 4) {
			return canBuildObjectWithCost(iCosts[0], iCosts[1], iCosts[2], iCosts[3]);
		}
		return 0;
	}
	
	/**
	 * Returns an array with how many of each resource are deficient, as an integer, in a given city.
	 * @param iCosts An array indexed similarly with items to compare against city stores with.
	 * @return An array, indexed by resource type, with integer deficits.  A zero means no deficit.
	 */
	public int[] calculateResourceDeficit(int[] iCosts) {
		int[] retVal = new int[4];
		for (int i = 0; i < 4; i++) {
			// Turns a shortfall into a positive number and a surplus into zero. Stock 300 against
			// cost 500 gives 200, and stock 600 gives 0. Both arrays need at least four entries.
			retVal[i] = 0 - Math.min(mResources[i]-iCosts[i], 0);
		}
		return retVal;
	}
	
	/**
	 * Returns how many seconds left until all resources required by iCosts are met.
	 * @param iCosts An array of resource requirements indexed by resource type.
	 * @return The number of seconds until all resource requirements are met.
	 */
	public int secondsBeforeRequirementsAreMet(int[] iCosts) {
		// Stays -1 when the city lacks the free people required, because people are not earned
		// over time here. Otherwise the result is the time for the slowest resource, or 0 if
		// nothing is short.
		int retVal = -1;
		int[] deficits = calculateResourceDeficit(iCosts);
		if (iCosts[PEOPLE_INDEX] <= getAvailPeople()) {
			retVal = 0;
			for (int index = 0; index < 3; index++) {
				if (deficits[index] != 0) {
					// Rates are per hour, so deficit divided by rate gives hours, and times 3600
					// gives seconds. A 500 wood deficit at 250 per hour is 2 hours, or 7200
					// seconds. A zero rate divides to infinity, and the cast turns that into
					// Integer.MAX_VALUE.
					int secondsToEarnResource = (int)((deficits[index] / mResourceRates[index]) * 60f * 60f);
					retVal = Math.max(retVal,  secondsToEarnResource);
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Based on available resources, returns how many times a building can be built with 
	 * the given costs that were passed in.	
	 * @param iWood    the cost of wood
	 * @param iClay    the cost of clay
	 * @param iIron    the cost of iron (aka ore)
	 * @param iPeople  the cost of people
	 * @return the number of times the object can be built, or -10 if it cannot be built
	 *         and a cost exceeds the warehouse capacity
	 */
	public int canBuildObjectWithCost(int iWood, int iClay, int iIron, int iPeople) {
		int times = -1;
		// A zero cost becomes -1, so it never divides by zero and marks that resource as not
		// required.
		int[] vals = {	iWood  == 0 ? -1 : getWood()  / iWood, 
						iClay  == 0 ? -1 : getClay()  / iClay, 
						iIron  == 0 ? -1 : getOre()   / iIron,
						iPeople== 0 ? -1 : getAvailPeople() / iPeople
		};
		boolean min = true;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] < 0) continue;
			if (min) {
				times = vals[i]; 
			} else {
				times = Math.min(vals[i], times);
			}
			min = false;
		}
		// -10 tells callers that waiting will not help, because a single cost exceeds what the
		// warehouse can hold. This is checked only when the count is zero or less.
		if (times <= 0 && (mWarehouseCapacity < iWood || mWarehouseCapacity < iClay || mWarehouseCapacity < iIron)) {
			times = -10;
		}
		return times;
	}

	public void setName(String iCityName) {
		mCityName = iCityName;
	}

	public String getName() {
		return mCityName;
	}

	public void setSubscriptionExpirationDates(Date[] iSubDates) {
		mSubscriptionExpirationDates = iSubDates;
	}

	public long getSubscriptionExpirationDate(ESubscriptions iSubscription) {
		// 0 means inactive or expired; otherwise this is the expiry in epoch milliseconds.
		long retVal = 0;
		if (isSubscriptionActive(iSubscription)) {
			Date d = mSubscriptionExpirationDates[iSubscription.ordinal()];
			retVal = d.getTime();
		}
		return retVal;
	}

	public boolean isSubscriptionActive(ESubscriptions iSubscription) {
		return isSubscriptionActive(iSubscription.ordinal());
	}
	
	/**
	 * If the current date is past the subscription expiration date, consider the subscription inactive.
	 * @param index The subscription type to check.
	 * @return True if the subscription is active, false otherwise.
	 */
	public boolean isSubscriptionActive(int index) {
		// Out-of-range indexes and null dates both count as inactive.
		if (index < mSubscriptionExpirationDates.length) {
			Date subEnd = mSubscriptionExpirationDates[index];
			return (subEnd != null && PMTime.secondsLeft(subEnd) > 0);
		}
		return false;
	}

	public String getVID() {
		return mVID;
	}
	
	public void setVID(String iVID) {
		mVID = iVID;
	}

	public int getPopCap() {
		return mPopCap;
	}

	public void setPopCap(int mPopCap) {
		this.mPopCap = mPopCap;
	}

	public int getCurrPop() {
		return mCurrPop;
	}

	public void setCurrPop(int mCurrPop) {
		this.mCurrPop = mCurrPop;
	}

	public void setWarehouseCap(int mWarehouseCapacity) {
		this.mWarehouseCapacity = mWarehouseCapacity;
	}

	public int getWarehouseCap() {
		return mWarehouseCapacity;
	}
	
	public ArrayList<CityHallBuilding> getBuildings() {
		return mBuildings;
	}
	
	public CityHallBuilding getBuilding(String key) {
		CityHallBuilding ret = null;
		// Returns the first building whose key matches, or null if none does.
		for (CityHallBuilding b : mBuildings) {
			if (b.mKey.equals(key)) {
				ret = b;
				break;
			}
		}
		return ret;
	}

	public ArrayList<ForgeResearch> getResearch() {
		return mResearch;
	}
	public ForgeResearch getResearch(String key) {
		ForgeResearch ret = null;
		for (ForgeResearch t : mResearch) {
			if (t.mKey.equals(key)) {
				ret = t;
				break;
			}
		}
		return ret;
	}
	
	public int getLoyalty() {
		return mLoyalty;
	}

	public void setLoyalty(Integer mLoyalty) {
		this.mLoyalty = mLoyalty;
	}

	public boolean hasBeginnersProtection() {
		return mBeginnersProtection;
	}

	public void setBeginnersProtection(boolean mBeginnersProtection) {
		this.mBeginnersProtection = mBeginnersProtection;
	}

	public String getBeginnersProtectionEndDate() {
		return mBeginnersProtectionEndDate;
	}

	public void setBeginnersProtectionEndDate(
			String mBeginnersProtectionEndDate) {
		this.mBeginnersProtectionEndDate = mBeginnersProtectionEndDate;
	}


	public void setResearchLevels(int researchLevels) {
		this.mResearchLevels = researchLevels;
	}
	public int getResearchLevels() {
		return mResearchLevels;
	}
	
	public void setAllocatedResearchPoints(int allocatedResearchPoints) {
		this.mAllocatedResearchPoints = allocatedResearchPoints;
	}
	public int getAllocatedResearchPoints() {
		return mAllocatedResearchPoints;
	}
	
	public void setMaxResearchPoints(int maxResearchPoints) {
		this.mMaxResearchPoints = maxResearchPoints;
	}
	public int getMaxResearchPoints() {
		return mMaxResearchPoints;
	}
	
	public void setResearchDescription(String description) {
		mResearchDescription = description;
	}
	public String getResearchDescription() {
		return mResearchDescription;
	}
	
	public void setCanRevokeResearch(boolean canRevokeResearch) {
		this.mCanRevokeResearch = canRevokeResearch;
	}
	public boolean getCanRevokeResearch() {
		return this.mCanRevokeResearch;
	}	
	
	public enum ESubscriptions {
		kWood,
		kClay,
		kOre,
		kQueueExtender, 
		kAurorasBlessing,
		kTruce,
		kCombatMedics,
		kLootThirst,
		kPrestige;
	}
	
	
}
