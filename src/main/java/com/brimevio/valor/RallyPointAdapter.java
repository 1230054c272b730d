package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Populate the view objects with data from a Valor response.
 */
public class RallyPointAdapter extends Adapter
{
	private Queue mIncomingQueue, mOutgoingQueue;
	private RallyPointTroops mTroopsData = new RallyPointTroops();
	private ArrayList<RallyPointAbroad> mSlatedForSendBack = new ArrayList<RallyPointAbroad>();//list of received support slated to be sent back
	private ArrayList<RallyPointAbroad> mSlatedForWithdraw = new ArrayList<RallyPointAbroad>();//list of sent support slated to be withdrawn
	
	public RallyPointAdapter(Context context) 
	{
		super(context);
		
		// init queues
		mIncomingQueue = new Queue();
		mOutgoingQueue = new Queue();
	}

	public Queue getQueue(boolean incoming)
	{
		return incoming ? mIncomingQueue : mOutgoingQueue;
	}

	/**
	 * Rebuilds the incoming or outgoing queue from server items. Clearing first makes each update
	 * replace the entries rather than add to them.
	 */
	private void makeQueue(ArrayList<HashMap<String,Object>> queue, boolean incoming)
	{
		Queue insertQueue = this.getQueue(incoming);
		insertQueue.clearQueue();

		for (HashMap<String,Object> queueItem : queue) 
		{
			String title = ""; //this will be the string that is displayed
			Object primaryType = queueItem.get("primary_type");
			// Every item must carry "subtype"; calling toString on a missing value throws
			// NullPointerException.
			String subtype = (queueItem.get("subtype").toString());//got subtype as string
			Object id = queueItem.get("id");
			Object isConvertingSavageCity = queueItem.get("is_convert");
			// Only an "is_convert" that parses to 1 counts as converting. An absent value means
			// not converting, and non-numeric text throws NumberFormatException.
			Boolean isConverting = isConvertingSavageCity != null && 1 == Integer.parseInt(isConvertingSavageCity.toString());
			// Stays 0 when no branch picks an icon, as for returning movements.
			int typeImage = 0;
			if ("o".equals(primaryType)) 
			{
				// outgoing
				if (subtype.equals("a"))
				{
					title += "Attack on ";
					typeImage = R.drawable.attack_icon_img;
				}
				else if (subtype.startsWith("r"))
					title += "Returning from ";
				else if (subtype.equals("s"))
				{
					if (isConverting) 
					{
						typeImage = ImageManager.getResourceId(mCallingActivity, "icon_convert");//converting a savage city shows the convert icon
					}
					else 
					{
						typeImage = R.drawable.support_icon_img;
					}
					title += (isConverting ? "Converting " : "Support for ");
				}

				title += queueItem.get("target_name").toString();
			}
			else if ("i".equals(primaryType))
			{
				// incoming
				if (subtype.equals("a"))
				{
					typeImage = R.drawable.attack_icon_img;
					title += "Attack from ";
				}
				else if (subtype.equals("s"))
				{
					if (isConverting) 
					{
						typeImage = ImageManager.getResourceId(mCallingActivity, "icon_convert");//converting a savage city shows the convert icon
					}
					else 
					{
						typeImage = R.drawable.support_icon_img;
					}
					title += (isConverting ? "Converting " : "Support from ");
				}

				title += queueItem.get("origin_name").toString();
			}
			// Only outgoing attack or support whose "cctcd" time is still ahead gets the cancel
			// option.
			boolean recallable = false;//used to determine if a cancel option needs to be there
			
			if ("o".equals(primaryType)
					&& ("a".equals(subtype) || "s".equals(subtype)))
			{
				//this stuff below is only if we are OUTGOING attack or support
				if (queueItem.get("cctcd") != null)
				{
					//if this is not null, then we know that this is cancelable and the cancel/recall button will need to be added to the queue item
					Date d = PMTime.dateFromServer(queueItem.get("cctcd").toString());
					// if we haven't reach the "cancelable until" time, show the cancel button
					if (PMTime.secondsLeft(d) > 0)
					{
							recallable = true;//determines if cancel button is shown
					}
				}

			}
		
			// truncate strings as needed on phone
			insertQueue.addEntry((CompatibilityTester.isTablet ? title : TextFormatting.truncateString(title, 25)), PMTime.dateFromServer(queueItem.get("end_time").toString()), recallable, id, true, typeImage, queueItem);
		}
	}
	
	/**
	 * The "support" block replaces the troop summaries, and "queue_rally" rebuilds the queues.
	 * Both incoming and outgoing items are also passed to addToAttacking.
	 */
	public void updateData(HashMap<String,Object> data, boolean overwrite)
	{
		// support data
		if (data.get("support") != null)
		{
			HashMap<String, ArrayList<HashMap<String, Object>>> troopsSupport= (HashMap<String, ArrayList<HashMap<String, Object>>>) data.get("support");
			mTroopsData.setTroopsReceived(troopsSupport.get("received"));
			mTroopsData.setTroopsSent(troopsSupport.get("sent"));
			mTroopsData.setTotalTroops((HashMap<String,Object>)data.get("troops_total"));
			mTroopsData.setTroopsInVillage((HashMap<String,Object>)data.get("troops_in_village"));
		}
		if (data.get("queue_rally") != null)
		{
			HashMap<String, ArrayList<HashMap<String, Object>>> queues = (HashMap<String, ArrayList<HashMap<String, Object>>>) data.get("queue_rally");
			// incoming
			if (queues.get("ra_i") != null)
			{
				this.makeQueue(queues.get("ra_i"), true);
				ArrayList<HashMap<String, Object>> attackRally = queues.get("ra_i");
				mTroopsData.addToAttacking(attackRally);
			}
			// outgoing
			if (queues.get("ra_o") != null)
			{
				this.makeQueue(queues.get("ra_o"), false);
				ArrayList<HashMap<String, Object>> attackRally = queues.get("ra_o");
				mTroopsData.addToAttacking(attackRally);
			}
		}
		// other stuff
		super.updateData(data, overwrite);
	}

	protected RallyPointTroops getTroopData() 
	{
		return mTroopsData;
	}

	/**
	 * contains relies on equals, which RallyPointAbroad does not override, so only the same
	 * instance counts as a duplicate.
	 */
	protected void addSlatedForSendBack(RallyPointAbroad stuff) 
	{
		if(!this.mSlatedForSendBack.contains(stuff))
			mSlatedForSendBack.add(stuff);
	}

	protected void removeFromSlatedForSendBack(RallyPointAbroad stuff) 
	{
		mSlatedForSendBack.remove(stuff);
	}

	/**
	 * Returns the live list; changes by the caller alter the slated set.
	 */
	protected ArrayList<RallyPointAbroad> getSlatedForSendBack() 
	{
		return mSlatedForSendBack;
	}

	/**
	 * Replaces the list with a new one, so a list returned earlier keeps its old contents.
	 * Received support must have been loaded first, since iterating a null array throws.
	 */
	protected void addAllToSlatedForSendBack() 
	{
		mSlatedForSendBack = new ArrayList<RallyPointAbroad>();
		for(RallyPointAbroad stuff : mTroopsData.getReceivedSupportCities())
			mSlatedForSendBack.add(stuff);
	}

	protected void removeAllFromSlatedForSendBack() 
	{
		mSlatedForSendBack = new ArrayList<RallyPointAbroad>();
	}

	protected void addSlatedForWithdraw(RallyPointAbroad stuff) 
	{
		if(!this.mSlatedForWithdraw.contains(stuff))
			mSlatedForWithdraw.add(stuff);
	}

	protected void removeFromSlatedForWithdraw(RallyPointAbroad stuff) 
	{
		mSlatedForWithdraw.remove(stuff);
	}
	/**
	 * 
	 * @return ArrayList type
	 * Our array list will hold something of the type RallyPointAbroad (a couple of strings, and an array of ints that correspond to troops)
	 */
	protected ArrayList<RallyPointAbroad> getSlatedForWithdraw() 
	{
		return mSlatedForWithdraw;
	}

	/**
	 * Replaces the list with a new one. getSupportedCities stays null until a non-empty sent list
	 * has been loaded, and iterating null throws.
	 */
	protected void addAllToSlatedForWithdraw() 
	{
		mSlatedForWithdraw = new ArrayList<RallyPointAbroad>();
		for(RallyPointAbroad stuff : mTroopsData.getSupportedCities())
			mSlatedForWithdraw.add(stuff);
	}

	protected void removeAllFromSlatedForWithdraw() 
	{
		mSlatedForWithdraw = new ArrayList<RallyPointAbroad>();
	}
}
