/*
 * Keeps one Queue per city building in step with server updates. updateData checks each queue key,
 * and for every key present addEntriesToQueue clears the target Queue and refills it from the list
 * under that key. Rally and troop data arrive as nested maps whose inner keys feed separate
 * queues. The base Adapter receives the full data after all queues are filled, so they are current
 * before it runs.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class GraphicalCityAdapter extends Adapter{
	
	Queue mCityHallQueue = new Queue();
	Queue mRallyPointIncoming = new Queue();
	Queue mRallyPointOutgoing = new Queue();
	Queue mBarracksQueue = new Queue();
	Queue mStableQueue = new Queue();
	Queue mWorkshopQueue = new Queue();
	Queue mMarketQueue = new Queue();
	Queue mResearchQueue = new Queue();
	
	public GraphicalCityAdapter(Context context) {
		super(context);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData (HashMap <String, Object> data, boolean aCPos){
		
		if (data.containsKey("queue_hq")) {
			addEntriesToQueue(data, "queue_hq", mCityHallQueue);
		}
		
		if (data.containsKey("queue_barracks")) {
			addEntriesToQueue(data, "queue_barracks", mBarracksQueue);
		}
		
		if (data.containsKey("queue_market")) {
			addEntriesToQueue(data, "queue_market", mMarketQueue);
		}
		
		if (data.containsKey("queue_rally")) {
			HashMap<String, Object> queuesData = (HashMap<String, Object>) data.get("queue_rally");
			
			if (queuesData.containsKey("ra_i")) {
				addEntriesToQueue(queuesData, "ra_i", mRallyPointIncoming);
			}
			
			if (queuesData.containsKey("ra_o")) {
				addEntriesToQueue(queuesData, "ra_o", mRallyPointOutgoing);
			}
		}
		
		if (data.containsKey("queue_troops")) {
			HashMap<String, Object> queuesData = (HashMap<String, Object>) data.get("queue_troops");
			
			// mBarracksQueue is also filled from queue_barracks above. Each fill clears first, so
			// when both keys arrive the b_b entries replace the earlier ones.
			if (queuesData.containsKey("b_b")) {
				addEntriesToQueue(queuesData, "b_b", mBarracksQueue);
			}
			
			if (queuesData.containsKey("b_st")) {
				addEntriesToQueue(queuesData, "b_st", mStableQueue);
			}
			
			if (queuesData.containsKey("b_wo")) {
				addEntriesToQueue(queuesData, "b_wo", mWorkshopQueue);
			}
		}
		
		if (data.containsKey("queue_research")) {
			addEntriesToQueue(data, "queue_research", mResearchQueue);
		}

		super.updateData(data, aCPos);
	}
	
	@SuppressWarnings("unchecked")
	private void addEntriesToQueue (HashMap<String, Object> data, String queueKey, Queue queue) {
		// The queue is emptied before reading, so an empty list leaves an empty queue. The value
		// under queueKey must be a non-null list of maps.
		queue.clearQueue();
		ArrayList<HashMap<String, Object>> queueData = (ArrayList<HashMap<String, Object>>) data.get(queueKey);
		
		for (int i = 0; i < queueData.size(); i++) {
			HashMap<String, Object> queueItemData = queueData.get(i);
			String categoryName = null;
			
			// City hall and research items name their entry from the item itself. is_upgrade 1
			// with name Farm and level 3 gives "Farm (Level 3)", while 0 or less gives "Farm
			// (Demolish)". Every other key gets a fixed label.
			if (queueKey.equals("queue_hq") || queueKey.equals("queue_research")) {
				HashMap<String, Object> queueDataItem = queueItemData;
				int isUpgrade = Integer.parseInt(queueDataItem.get("is_upgrade").toString());
				
				if (isUpgrade > 0)
					categoryName = queueDataItem.get("name").toString() + String.format(" (Level %s)", queueDataItem.get("level"));
				else
					categoryName = queueDataItem.get("name").toString() + " (Demolish)";
					
				
			} else if (queueKey.equals("queue_market"))
				categoryName = "Market";
			else if (queueKey.equals("queue_barracks"))
				categoryName = "Barracks";
			else if (queueKey.equals("queue_rally") || queueKey.equals("ra_i") || queueKey.equals("ra_o"))
				categoryName = "Rally";
			else if (queueKey.equals("queue_troops") || queueKey.equals("b_b") || queueKey.equals("b_st") || queueKey.equals("b_wo"))
				categoryName = "Troops";
			
			// Every item needs end_time, which PMTime.dateFromServer turns into the entry's time.
			// The raw item map is attached to the entry as well.
			queue.addEntry(categoryName, PMTime.dateFromServer(queueItemData.get("end_time").toString()), false, null, false, queueData.get(i));
		}
	}
}
