/*
 * Holds the city hall build queue and the demolish permission, both rebuilt from response data,
 * which the activity reads when laying out. The queue object is created in the constructor and
 * only cleared afterwards, so getQueue never returns null.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class CityHallAdapter extends Adapter {

	private Queue mCityHallQueue;
	private boolean mCanDemolish;
	
	public boolean canDemolish()
	{
		return mCanDemolish;
	}
	
	public CityHallAdapter(CityHallActivity _ctx) {
		super(_ctx);
		mCallingActivity = _ctx;
		createStubData();
	}
	
	protected Queue getQueue() {
		return mCityHallQueue;
	}
	
	private void createStubData() {
		mCityHallQueue = new Queue();
	}
	
	/**
	 * Asks for village data at background priority, setting skip_error on the caller's map or on a
	 * new one.
	 */
	public void requestData(HashMap<String, Object> data) {
		if(data == null) {
			data = new HashMap<String, Object>();
		}
		data.put("skip_error", 1);
		Connection connection = new Connection(this, "base_server", "village/get", data);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection) {
		if(data != null) {
			
		
			ArrayList<HashMap<String, Object>> queue = (ArrayList<HashMap<String, Object>>) data.get("queue_hq");
			if(queue != null) {
				// The queue is cleared only when the response has queue_hq; otherwise the earlier
				// entries stay.
				mCityHallQueue.clearQueue();
				boolean isFirst = true;
				for (int i = 0; i < queue.size(); i++) {
					HashMap<String, Object> temp = queue.get(i);
					String title;
					// When is_upgrade is above zero, the title shows the level: Farm at level 3
					// gives "Farm (Level 3)". Otherwise the title is "Farm (Demolish)".
					if(Integer.parseInt(temp.get("is_upgrade").toString()) > 0) {
						
						title = temp.get("name").toString() + String.format(" (Level %s)", temp.get("level"));
					} else {
						title = temp.get("name").toString() + " (Demolish)";
					}
						
					// Only the first entry gets a server end time and a speedup span; each later
					// entry gets just the first value of its duration list.
					if(isFirst) {
						mCityHallQueue.addEntry(title, PMTime.dateFromServer(temp.get("end_time").toString()), true, temp.get("assignment_id"), false, Integer.parseInt(temp.get("speedup_timespan").toString()));
						isFirst = false;
					} else {
						mCityHallQueue.addEntry(title, ((ArrayList<?>) temp.get("duration")).get(0).toString(), true, temp.get("assignment_id"));
					}
				}
			}
			
			Object can_demolish = data.get("can_demolish");
			if(can_demolish != null) {
				// Any nonzero can_demolish enables demolishing, and a missing key keeps the
				// earlier value.
				mCanDemolish = (Integer.parseInt(can_demolish.toString()) == 0) ? false : true;
			}
			
			super.updateData(data, connection);
		}
	}
}
