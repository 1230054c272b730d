/*
 * Holds the troop lists and training queues of three buildings, indexed 0 Barracks, 1 Stable and 2
 * Workshop, and rebuilds them from server data maps in updateData. Server sections are keyed b_b,
 * b_st and b_wo; each present section is cleared and refilled through makeTroops or makeQueue.
 * Those write into the same containers that getData and getQueue return to RecruitActivity when it
 * lays out.
 */
package com.brimevio.valor;

import android.content.Context;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class RecruitAdapter extends Adapter {	
	ArrayList <Troop> mBarracksTroops;
	ArrayList <Troop> mStableTroops;
	ArrayList <Troop> mWorkshopTroops;
	
	private Queue mBarracksQueue;
	private Queue mStableQueue;
	private Queue mWorkshopQueue;

	
	public RecruitAdapter(Context p) {
		super(p);
		
		// The context must be a RecruitActivity, or this cast throws ClassCastException.
		mCallingActivity = (RecruitActivity)p;
		
		mBarracksTroops = new ArrayList <Troop> ();
		mStableTroops = new ArrayList <Troop> ();	
		mWorkshopTroops = new ArrayList <Troop> ();
		
		mBarracksQueue = new Queue();
		mStableQueue = new Queue();
		mWorkshopQueue = new Queue();				
	}
	
	/**
	 * Returns the stored list itself for 0 to 2, so callers and makeTroops share it; any other
	 * index gives null.
	 */
	public ArrayList <Troop> getData(int menuSelection) {
		ArrayList <Troop> data = null;
		
		switch(menuSelection) {
			case 0: data = mBarracksTroops; break;
			case 1: data = mStableTroops; break;				
			case 2: data = mWorkshopTroops; break;
		};
		
		return data;
	}		
	
	public Queue getQueue(int menuSelection) {
		Queue queue = null;
		
		switch(menuSelection) {
			case 0: queue = mBarracksQueue; break;
			case 1: queue = mStableQueue; break;				
			case 2: queue = mWorkshopQueue; break;
		};
		
		return queue;
	}	
	
	/**
	 * Each label is "num_units" followed by the translated "primary_type", and every entry carries
	 * its "id".
	 */
	private void makeQueue(ArrayList <HashMap <String, Object>> queue, int menuSelection) {
		boolean isFirst = true;
		
		for(int t = 0; t < queue.size(); ++ t) {
			HashMap <String, Object> troops = queue.get(t);						
			String name = troops.get("num_units").toString() + " " + Translator.translate(troops.get("primary_type").toString());
			// The first entry uses its end time, the rest their duration.
			if(isFirst) {
				getQueue(menuSelection).addEntry(name, PMTime.dateFromServer(troops.get("end_time").toString()), true, troops.get("id"), false);
				isFirst = false;
			} else {
				getQueue(menuSelection).addEntry(name, troops.get("duration").toString(), true, troops.get("id"));
			}
		}		
	}
	
	private void makeTroops(ArrayList <HashMap <String, Object>> troopsFromServer, HashMap <String, Object> quantities, int menuSelection) {
		/*	
		 * r_w = Wood
		 * r_c = Clay
		 * r_i = Iron
		 * p_u = Pop Units
		 * 
		 * Troop Types ( b_b = Barracks, b_st = Stable, b_wo = Workshop )
		 * - key
		 * - name
		 * - values = { r_w , r_c , r_i , p_u }
		 * - time
		*/
		for(HashMap <String, Object> troopType : troopsFromServer) {
			Troop troop = new Troop(troopType.get("key").toString(),						
									troopType.get("name").toString(),
									new int[] { Integer.parseInt(troopType.get("r_w").toString()),
												Integer.parseInt(troopType.get("r_c").toString()),
												Integer.parseInt(troopType.get("r_i").toString()),
												Integer.parseInt(troopType.get("p_u").toString())
												},
									troopType.get("time").toString());
			// The troop is added before its quantity and prerequisites are set; being the same
			// object, the list sees those later changes.
			getData(menuSelection).add(troop);
			troop.setPrereqText((String)troopType.get("prereqs_string"));
			// A troop missing from the village quantities counts as 0.
			String quantity = "0";
			Object obj = quantities.get(troopType.get("key").toString());
			if(obj != null) {
				quantity = obj.toString();
			}
			int num = (Integer.parseInt(quantity));
			troop.setQuantity(num);
			
			// The mere presence of "has_prereqs", whatever its value, sets the flag true.
			if(troopType.get("has_prereqs") != null) {
				troop.setHasPrereqs(true);	
			} else {
				troop.setHasPrereqs(false);
			}
		}
	}
	
	public void updateData(HashMap <String, Object> pd, boolean isSuccess) {
		if(pd.get("troops") != null) {
			HashMap <String, Object> troops = (HashMap <String, Object>) pd.get("troops");
			final HashMap <String, Object> troopsQty = (HashMap <String, Object>)pd.get("troops_in_village");
			
			// Troop lists are rebuilt only when village quantities are present too, and only
			// buildings present in the data are cleared, so missing keys keep their old lists.
			if(troopsQty != null ) {
				if(troops.get("b_b") != null) {
					mBarracksTroops.clear();
					makeTroops((ArrayList <HashMap <String, Object>>)troops.get("b_b"), troopsQty, 0);				
				}
				
				if(troops.get("b_st") != null) {
					mStableTroops.clear();
					makeTroops((ArrayList <HashMap <String, Object>>)troops.get("b_st"), troopsQty, 1);
				}
				
				if(troops.get("b_wo") != null) {
					mWorkshopTroops.clear();
					makeTroops((ArrayList <HashMap <String, Object>>)troops.get("b_wo"), troopsQty, 2);
				}
			}
		}
		
		// Each queue is cleared and rebuilt only when its building key is present.
		if(pd.get("queue_troops") != null) {
			HashMap <String, Object> queue = (HashMap <String, Object>)pd.get("queue_troops");
			
			if(queue.get("b_b") != null) {
				mBarracksQueue.clearQueue();
				makeQueue((ArrayList<HashMap <String, Object>>)queue.get("b_b"), 0);
			}
			
			if(queue.get("b_st") != null) {
				mStableQueue.clearQueue();
				makeQueue((ArrayList<HashMap <String, Object>>)queue.get("b_st"), 1);
			}
			
			if(queue.get("b_wo") != null) {
				mWorkshopQueue.clearQueue();
				makeQueue((ArrayList<HashMap <String, Object>>)queue.get("b_wo"), 2);
			}
		}
		
		// The base class is called after the rebuild, so it sees the updated lists and queues.
		super.updateData(pd, isSuccess);
	}	
}
