/*
 * Turns one server update for a city into the values a city overview screen shows. updateData
 * first pushes the raw map into the city model, then derives millisecond countdowns for each
 * building queue, market and rally traffic, the warehouse and beginner's protection, and rebuilds
 * the incoming and outgoing rally queues. The countdowns and labels are kept in fields and read
 * back through the getters, so they only change when updateData runs. Rally and market helpers
 * also record side results, such as the nearest event's type and event counts, as they scan their
 * lists.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CityOverviewAdapter extends Adapter{
	
	public CityOverviewAdapter(Context c)
	{
		super(c);
	}
	
	// The timer to the nearest event
	private Long mHQTimer;
	/**
	 * Each timer holds milliseconds left, shifted by PMTime.timeDelta, or null when there is
	 * nothing to count down.
	 */
	private Long mMarketIncomingTimer;
	private Long mMarketOutgoingTimer;
	private Long mWarehouseTimer;
	private Long mBeginnersProtectionTimer;
	private Long mRallyPointIncomingTimer;
	private Long mRallyPointOutgoingTimer;
	private Long mBarracksTimer;
	private Long mStableTimer;
	private Long mWorkshopTimer;
	private Long mAcademyTimer;
	private Long mForgeTimer;
	
	/**
	 * The primary_type ("s" or "t") of the earliest outgoing market entry, set by
	 * getMarketOutgoingTimer.
	 */
	private String mMarketOutgoingType;
	
	
	// To show which events are incoming and/or outgoing
	private boolean mOutboundSupportExists = false;
	private boolean mInboundSupportExists = false;
	private boolean mOutboundAttackExists = false;
	private boolean mInboundAttackExists = false;
	
	//The type of event to the nearest event
	private RallyEvent mNearestIncomingEvent;

	/**
	 * Both nearest-event holders are replaced with a fresh RallyEvent each time getRallyTimer runs
	 * for that direction, so their counts start from zero on every update.
	 */
	private RallyEvent mNearestOutgoingEvent;
	
	
	// The rates of the resources
	private float mWoodRate = 0;
	/**
	 * Units per hour, after the 25% subscription bonus applied in buildWarehouseTimer.
	 */
	private float mClayRate = 0;
	private float mIronRate = 0;
	
	// The Queues of events
	private Queue							mIncomingQueue = new Queue();
	/**
	 * The two Queue objects are never reassigned here; makeQueue clears and refills them, so a
	 * caller holding one sees later updates.
	 */
	private Queue							mOutgoingQueue = new Queue();
	
	/**
	 * Market counts are reset to zero and recounted each time the matching market timer method
	 * runs.
	 */
	private int mMarketOutgoingCount;
	

	private int mMarketIncomingCount;
	
	
	/**
	 * Keys from queue_hq in server order. The list is first assigned in updateData, so the HQ
	 * lookups below rely on an update having run.
	 */
	private ArrayList<String> 		mUnderConstruction;
	
    /**
     * Keeps the previous value when an update carries no "loyalty" key.
     */
    private String									mLoyalty;
    
	/**
	 * Set from the city model's subscriptions in buildWarehouseTimer.
	 */
	boolean		mClaySubActive = false;
	boolean		mWoodSubActive = false;
	boolean		mIronSubActive = false;
	
	
	/**
	 * mIsSavage is stored as an Integer; only the value 1 counts as savage.
	 */
	public boolean isSavage()
	{
		return 1 == ((Integer) ValorApplication.getApplication().getCityModel().getProperty("mIsSavage")).intValue();		
	}
	
	
	public Queue getQueue(boolean isIncoming)
	{
		return isIncoming ? mIncomingQueue : mOutgoingQueue;
	}
	
	
	/**
	 * Rebuilds one direction's queue from raw rally entries. Outgoing labels use target_name and
	 * incoming labels use origin_name, for example primary_type "o", subtype "a", target "Oakvale"
	 * gives "Attack on Oakvale". Outgoing subtypes starting with "r" read as returning. Unmatched
	 * subtypes get only the name.
	 */
	private void makeQueue(ArrayList<HashMap<String, Object>> queue, boolean isIncoming)
	{
		final Queue insertQueue = getQueue(isIncoming);
		insertQueue.clearQueue();
		for (HashMap<String, Object> queueItem : queue)
		{
			String labelString = "";
			final Object primaryType = queueItem.get("primary_type");
			final String subtype = queueItem.get("subtype").toString();
			final Object id = queueItem.get("id");
			
			
			if ("o".equals(primaryType))
			{
				if (subtype.equals("a"))
				{
					labelString+="Attack on ";
				} else if (subtype.startsWith("r"))
				{
					labelString+="Returning from ";
				} else if (subtype.equals("s"))
				{
					labelString+="Support for ";
				}
				labelString += queueItem.get("target_name").toString();
			} else if ("i".equals(primaryType))
			{
				if (subtype.equals("a"))
				{
					labelString+="Attack from ";
				} else if (subtype.equals("s"))
				{
					labelString+="Support from ";
				}
				labelString += queueItem.get("origin_name").toString();				
			}
			
			boolean isCancelable = false;
			if ("o".equals(primaryType))
			{
				// Outgoing attacks and supports stay cancelable until the "cctcd" time has passed
				if ("a".equals(subtype) || "s".equals(subtype))
				{
					// Entries without "cctcd" stay not cancelable; with it, they are cancelable
					// only while that time is still in the future.
					if (queueItem.get("cctcd") != null)
					{
						Date cancelableSinceDate = PMTime.dateFromServer(queueItem.get("cctcd").toString());
						long cancelableTimeSinceInS = PMTime.secondsLeft(cancelableSinceDate);
						if (cancelableTimeSinceInS > 0)
						{
							isCancelable = true;
						}
					}
				}
			}
			// Tablets show the full label; other devices cut it to 25 characters.
			insertQueue.addEntry(CompatibilityTester.isTablet ? labelString : TextFormatting.truncateString(labelString, 25),
					PMTime.dateFromServer(queueItem.get("end_time").toString()),
					isCancelable,
					id,
					true,
					queueItem);
		}

	}
	
	
	/**
	 * The city model is updated before anything else, because buildWarehouseTimer and the
	 * beginner's protection check read from the model. Each queue section is optional: when its
	 * key is absent, the matching timers keep the values from the last update.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection)
	{									
		mCallingActivity.delegate.getCityModel().update(data);
		
        if(data.containsKey("loyalty"))
        	mLoyalty = data.get("loyalty").toString();
				
        // Get the HQ Queue
        ArrayList<HashMap<String, Object>> tempHQQueue = (ArrayList<HashMap<String, Object>>) data
        .get("queue_hq");
		// A new list is made on every update, so buildings from an earlier update drop out even
		// when queue_hq is absent.
		mUnderConstruction = new ArrayList<String>();
        
        if (tempHQQueue != null)
        {
        	// Set the HQ timer
        	mHQTimer = getTimer(tempHQQueue);
			
			for (HashMap<String, Object> queueEntry : tempHQQueue)
			{
				mUnderConstruction.add((String) queueEntry.get("key"));
			}
        }
        
        // Get the Market Queue
        ArrayList<HashMap<String, Object>> tempMarketQueue = (ArrayList<HashMap<String, Object>>) data
        .get("queue_market");
        
        if (tempMarketQueue != null)
        {
        	// Set the Market timer
        	mMarketOutgoingTimer = getMarketOutgoingTimer(tempMarketQueue);
        	mMarketIncomingTimer = getMarketIncomingTimer(tempMarketQueue);
        }
		
        // Separate out the types of troops
		HashMap<String, ArrayList<HashMap<String, Object>>> tempQueue = (HashMap<String, ArrayList<HashMap<String, Object>>>) data
		.get("queue_troops");
		if (tempQueue != null)
		{
			// Troop queues are keyed by building: b_b barracks, b_st stable, b_wo workshop, b_a
			// academy.
			ArrayList<HashMap<String, Object>> temparray = tempQueue.get("b_b");
			mBarracksTimer = getTimer(temparray);
			
			ArrayList<HashMap<String, Object>> temparray2 = tempQueue.get("b_st");
			mStableTimer = getTimer(temparray2);
			
			ArrayList<HashMap<String, Object>> temparray3 = tempQueue.get("b_wo");
			mWorkshopTimer = getTimer(temparray3);
			
			ArrayList<HashMap<String, Object>> temparray4 = tempQueue.get("b_a");
			mAcademyTimer = getTimer(temparray4);
		}
        
		// Separate out the rally events
		HashMap<String, ArrayList<HashMap<String, Object>>> tempQueueRallyList = (HashMap<String, ArrayList<HashMap<String, Object>>>) data
		.get("queue_rally");
		if (tempQueueRallyList != null)
		{
			ArrayList<HashMap<String, Object>> temparray = tempQueueRallyList.get("ra_o");
			// An empty or missing list clears the timer to null instead of keeping the old one.
			if (temparray == null || temparray.size() == 0)
			{
				mRallyPointOutgoingTimer = null;
			}
			else
			{
				mRallyPointOutgoingTimer = getRallyTimer(temparray, true);
			}
			
			ArrayList<HashMap<String, Object>> temparray2 = tempQueueRallyList.get("ra_i");
			if (temparray2 == null || temparray2.size() == 0)
			{
				mRallyPointIncomingTimer = null;
			}
			else
			{
				mRallyPointIncomingTimer = getRallyTimer(temparray2, false);
			}
			
		}
        
		// Recomputed on every update from the model's freshly updated rates, resources and
		// capacity.
		mWarehouseTimer = buildWarehouseTimer();
		
		ArrayList<HashMap<String, Object>> tempResearchQueue = (ArrayList<HashMap<String, Object>>) data
		.get("queue_research");
        if (tempResearchQueue != null)
        {
        	mForgeTimer = getTimer(tempResearchQueue);
        }
        
		// The timer is only rewritten while protection is on; a missing end date gives 0.
		// secondsLeft is scaled by 1000 to match the other millisecond timers.
		if((Boolean)ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtection"))
		{
			Date tempBeginnersProtectionEndDate = PMTime.dateFromServer((String)ValorApplication.getApplication().getCityModel().getProperty("mBeginnersProtectionEndDate"));
			mBeginnersProtectionTimer = (tempBeginnersProtectionEndDate != null ? (PMTime.secondsLeft(tempBeginnersProtectionEndDate) * 1000) : 0);

		}
		
		
        // Get the Queue
        HashMap<String, ArrayList<HashMap<String, Object>>> tempQueueList = (HashMap<String, ArrayList<HashMap<String, Object>>>) data
        .get("queue_rally");
        
        // Reads queue_rally again to rebuild the list queues; a direction whose key is missing
        // keeps its earlier entries.
        if (tempQueueList != null)
        {
        	
        	// Separates out the incoming events from outgoing events
        	if (tempQueueList.get("ra_i") != null)
        	{
        		makeQueue(tempQueueList.get("ra_i"), true);
        	}
        	
        	if (tempQueueList.get("ra_o") != null)
        	{
        		makeQueue(tempQueueList.get("ra_o"), false);
        	}

	
        }
		// The base class update runs last, once every derived value is in place.
		super.updateData(data, connection);
	}
	
		
	
	/**
	 * Each pass overwrites nearestTime, so the result is the time left for the last entry in the
	 * list, less any speedup. For example, an end 600 s away with speedup_timespan 120 gives
	 * 600000 - 120000 = 480000 ms. An empty list or an exact zero yields null.
	 */
	private Long getTimer(ArrayList<HashMap<String, Object>> temparray )
	{
		long nearestTime = 0;
		for (HashMap<String, Object> entry :temparray)
		{
			String timeStr = entry.get("end_time").toString();
			Date end_date = PMTime.dateFromServer(timeStr);
			
			nearestTime = end_date.getTime() - System.currentTimeMillis() - PMTime.timeDelta;
			
			if (entry.containsKey("speedup_timespan"))
			{
				String offsetStr = entry.get("speedup_timespan").toString();
				long offset = Long.parseLong(offsetStr);
				nearestTime -= offset * 1000;
			}
		}
		
		return (nearestTime == 0 ? null : nearestTime);
		
	}
	
	
	
	/**
	 * Compares absolute end times to find the earliest entry and returns its remaining
	 * milliseconds, or null for an empty list. Every entry is counted on the direction's
	 * RallyEvent, and that event takes the type of the chosen entry.
	 */
	private Long getRallyTimer(ArrayList<HashMap<String, Object>> temparray, boolean isOutgoing)
	{
		long nearestTime = -1;
		long timeDifference = 0;
		
		if (isOutgoing)
		{
			mNearestOutgoingEvent = new RallyEvent();
		}
		else
		{
			mNearestIncomingEvent = new RallyEvent();
		}
		
		for (HashMap<String, Object> entry :temparray)
		{
			String timeStr = entry.get("end_time").toString();
			Date end_date = PMTime.dateFromServer(timeStr);
			
			long timer = end_date.getTime();
			
			if (isOutgoing)
			{
				mNearestOutgoingEvent.addEvent();
			}
			else
			{
				mNearestIncomingEvent.addEvent();
			}
			// The first entry is always taken, and with >= a later entry with the same end time
			// replaces an earlier one.
			if (nearestTime == -1 || nearestTime >= timer)
			{
				nearestTime = timer;
				timeDifference = end_date.getTime() - System.currentTimeMillis() - PMTime.timeDelta;
				
				// Set the type of nearest event
				if (entry.get("subtype").equals("s") && isOutgoing)
				{
					mNearestOutgoingEvent.setType(RallyType.SUPPORT);
				}
				else if (entry.get("subtype").equals("a") && isOutgoing)
				{
					mNearestOutgoingEvent.setType(RallyType.ATTACK);
				}
				else if (entry.get("subtype").equals("ra") && isOutgoing)
				{
					mNearestOutgoingEvent.setType(RallyType.RETURNING_ATTACK);
				}
				else if (entry.get("subtype").equals("s") && !isOutgoing)
				{
					mNearestIncomingEvent.setType(RallyType.SUPPORT);
				}
				else if (entry.get("subtype").equals("a") && !isOutgoing)
				{
					mNearestIncomingEvent.setType(RallyType.ATTACK);
				}
				else if (entry.get("subtype").equals("ra") && !isOutgoing)
				{
					mNearestIncomingEvent.setType(RallyType.RETURNING_ATTACK);
				}
			}
		}
		
		return (nearestTime == -1 ? null : timeDifference);
		
	}
	
	
	/**
	 * Only entries with primary_type "s" or "t" are counted and timed. The earliest one's type is
	 * stored in mMarketOutgoingType. Returns null when none match, and in that case the stored
	 * type is left from before.
	 */
	private Long getMarketOutgoingTimer(ArrayList<HashMap<String, Object>> temparray)
	{
		long nearestTime = -1;
		long timeDifference = 0;
		// Reset the market count
		mMarketOutgoingCount = 0;
		for (HashMap<String, Object> entry :temparray)
		{
			// Count the outgoing market entries
			if (("s".equals(entry.get("primary_type")) || "t".equals(entry.get("primary_type"))))
			{
				mMarketOutgoingCount++;
				
				String timeStr = entry.get("end_time").toString();
				Date end_date = PMTime.dateFromServer(timeStr);
				
				long timer = end_date.getTime();
				
				if (nearestTime == -1 || nearestTime >= timer)
				{
					nearestTime = timer;
					timeDifference = end_date.getTime() - System.currentTimeMillis() - PMTime.timeDelta;
					
					// Set the type of nearest event
					mMarketOutgoingType = (String) entry.get("primary_type");
					
					
				}
			}
		}
		
		return (nearestTime == -1 ? null : timeDifference);
		
	}
	
	public String getMarketOutgoingType()
	{
		return mMarketOutgoingType;
	}
	
	public int getMarketOutgoingCount()
	{
		return mMarketOutgoingCount;
	}
	
	
	public int getMarketIncomingCount()
	{
		return mMarketIncomingCount;
	}
	
	/**
	 * Same scan as the outgoing case but for primary_type "r", counting arrivals into
	 * mMarketIncomingCount.
	 */
	private Long getMarketIncomingTimer(ArrayList<HashMap<String, Object>> temparray)
	{
		long nearestTime = -1;
		long timeDifference = 0;

		mMarketIncomingCount = 0;
		for (HashMap<String, Object> entry :temparray)
		{
			// Count the incoming market entries
			if (("r".equals(entry.get("primary_type"))))
			{
				mMarketIncomingCount++;
				
				String timeStr = entry.get("end_time").toString();
				Date end_date = PMTime.dateFromServer(timeStr);
				
				long timer = end_date.getTime();
				
				if (nearestTime == -1 || nearestTime >= timer)
				{
					nearestTime = timer;
					timeDifference = end_date.getTime() - System.currentTimeMillis() - PMTime.timeDelta;
				}
			}
		}
		
		return (nearestTime == -1 ? null : timeDifference);
		
	}

	/**
	 * Finds the hours until the first of wood, clay or iron reaches warehouse capacity and
	 * converts them to milliseconds. The rates and subscription flags it stores here are also what
	 * the rate getters return.
	 */
	private Long buildWarehouseTimer()
	{
		
		float[] tempResourceFloat = (float[])	mCallingActivity.delegate.getCityModel().getProperty("mResourceRates");
		// Resource attributes
	    mWoodRate = tempResourceFloat[0];
		mClayRate = tempResourceFloat[1];
		mIronRate = tempResourceFloat[2];
		mWoodSubActive = mCallingActivity.delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kWood);
		mClaySubActive = mCallingActivity.delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kClay);
		mIronSubActive = mCallingActivity.delegate.getCityModel().isSubscriptionActive(CityModel.ESubscriptions.kOre);
		if (mWoodSubActive)
		{
			mWoodRate *= 1.25;
		}
		if (mClaySubActive)
		{
			mClayRate *= 1.25;
		}
		if (mIronSubActive)
		{
			mIronRate *= 1.25;
		}
		
		// Capacity and stock are widened to float so the divisions below keep fractions of an
		// hour.
		float wareCap = ((Integer) mCallingActivity.delegate.getCityModel().getProperty("mWarehouseCapacity")).intValue();
						
		int[] tempResourceInt = (int[]) mCallingActivity.delegate.getCityModel().getProperty("mResources");
		float clayCur = tempResourceInt[1];
	    float woodCur = tempResourceInt[0];
	    float ironCur = tempResourceInt[2];
	    // Hours until the first resource fills the warehouse
	    float timing = ((wareCap - clayCur)/mClayRate);

		// Keeps the smallest of the three fill times. For example, capacity 1000, clay 400 at rate
		// 120, iron 800 at rate 100 and wood 500 at rate 50 give 5, 2 and 10 hours, so timing is
		// 2.
		if (timing > (wareCap - ironCur)/mIronRate)
		{
			timing = ((wareCap - ironCur)/mIronRate);
		}
		if (timing > (wareCap - woodCur)/mWoodRate)
		{
			timing = ((wareCap - woodCur)/mWoodRate);
		}
		
		// Hours times 3600000 give milliseconds; for 2 hours that is 7200000. A warehouse already
		// full (timing 0 or less) yields null.
		return (timing <= 0 ? null : (long) (timing * 1000 * 60 * 60));
		
	}

	
	protected RallyEvent getOutgoingRallyEvent()
	{
		return mNearestOutgoingEvent;
	}
	
	protected RallyEvent getIncomingRallyEvent()
	{
		return mNearestIncomingEvent;
	}
	
	
	
	protected Queue getIncomingQueue()   
	{
		return mIncomingQueue;
	}

	protected Queue getOutgoingQueue()   
	{
		return mOutgoingQueue;
	}

	
	protected Long getHQTimer()   
	{
		return mHQTimer;
	}
	
	protected Long getBeginnersProtectionTimer()   
	{
		return mBeginnersProtectionTimer;
	}
	
	protected Long getMarketIncomingTimer()    
	{
		return mMarketIncomingTimer;
	}
	
	protected Long getMarketOutgoingTimer()   
	{
		return mMarketOutgoingTimer;
	}
	
	protected Long getWarehouseTimer()   
	{
		return mWarehouseTimer;
	}
	
	protected Long getRallyPointIncomingTimer()    
	{
		return mRallyPointIncomingTimer;
	}
	
	protected Long getRallyPointOutgoingTimer()    
	{
		return mRallyPointOutgoingTimer;
	}
	
	protected Long getBarracksTimer()    
	{
		return mBarracksTimer;
	}
	
	protected Long getStableTimer()   
	{
		return mStableTimer;
	}
	
	protected Long getWorkshopTimer()    
	{
		return mWorkshopTimer;
	}
	
	protected Long getAcademyTimer()    
	{
		return mAcademyTimer;
	}
	
	protected Long getForgeTimer()    
	{
		return mForgeTimer;
	}
	
	protected boolean isOutboundSupportExists()    
	{
		return mOutboundSupportExists;
	}
	
	protected boolean isInboundSupportExists()    
	{
		return mInboundSupportExists;
	}
	
	protected boolean isOutboundAttackExists()      
	{
		return mOutboundAttackExists;
	}
	
	protected boolean isInboundAttackExists()   
	{
		return mInboundAttackExists;
	}
	
	protected float getWoodRate()
	{
		return mWoodRate;
	}
	
	protected float getClayRate()
	{
		return mClayRate;
	}
	
	protected float getIronRate()   
	{
		return mIronRate;
	}
	
	public CityModel.CivilizationLevel getCivilizationLevel() {
		return mCallingActivity.delegate.getCityModel().getCivilizationLevel();
	}
	
	protected String getLoyalty()
	{
		return mLoyalty;
	}
	
	/**
	 * Position of the key in the HQ construction order, or -1 when it is not queued.
	 */
	public int getHQBuildQueueOrder(String key)
	{
		return mUnderConstruction.indexOf(key);
	}
	
	public boolean isHQConstructing(String key)
	{
		boolean ret = false;		
		if(mUnderConstruction.contains(key))
			ret = true;				
		return ret;
	}
	
	/**
	 * Kinds of rally movement recorded for the nearest event; RETURNING_ATTACK matches subtype
	 * "ra".
	 */
	protected enum RallyType
	{
		ATTACK,
		SUPPORT,
		RETURNING_ATTACK		
	}
	
	/**
	 * Holds the number of rally entries seen in one direction and the type of the earliest one,
	 * filled by getRallyTimer.
	 */
	public class RallyEvent
	{
		private RallyType			mType;
		private int						mNumberOfEvents = 0;
		
		public RallyEvent()
		{
		}

		public void addEvent()
		{
			mNumberOfEvents++;
		}
		
		public void setType(RallyType type)
		{
			mType = type;
		}
		
		public RallyType getType()
		{
			return mType;
		}
		
		public int  getNumber()
		{
			return mNumberOfEvents;
		}
		
		public void resetCount()
		{
			mNumberOfEvents = 0;
		}
		
	}

}
