/*
 * Holds the research queue shown by ForgeActivity. Each updateData call with a "queue_research"
 * list rebuilds the queue from scratch before the base adapter handles the data.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ForgeAdapter extends Adapter {
	public Queue mQueue;
	
	public ForgeAdapter(Context context) {
		super(context);
		
		mQueue = new Queue();
	}

	@SuppressWarnings("unchecked")
	public void updateData(HashMap<String, Object> datalist, boolean connection) {
		// Only data that arrives from a connection is forwarded to the delegate.
		if (datalist != null && connection) mCallingActivity.delegate.connectionAction(datalist);

		ArrayList<HashMap<String, Object>> rds = (ArrayList<HashMap<String, Object>>)datalist.get("queue_research");
		// When the key is absent, the existing queue is kept as it is.
		if (rds != null) {
			mQueue.clearQueue();
			boolean first_rd = true;
			for (int i = 0; i < rds.size(); i++) {
				HashMap<String, Object> rd = rds.get(i);
				String name = "";
				// A positive is_upgrade gives, for example, "Forge (Level 3)", and zero or less
				// gives "Forge (Demolish)".
				if (Integer.parseInt(rd.get("is_upgrade").toString()) > 0) {
					name = rd.get("name").toString()+String.format(" (Level %s)", rd.get("level"));
				} else {
					name = rd.get("name").toString()+" (Demolish)";
				}

				// Only the first entry gets a server end time and a speedup timespan; later
				// entries get only their first duration value.
				if (first_rd) {
					mQueue.addEntry(name, PMTime.dateFromServer(rd.get("end_time").toString()), true, rd.get("assignment_id"), false, Integer.parseInt(rd.get("speedup_timespan").toString()));
					first_rd = false;
				} else {
					mQueue.addEntry(name, ((ArrayList)rd.get("duration")).get(0).toString(), true, rd.get("assignment_id"));
				}
			}
		}

		super.updateData(datalist, connection);
	}
}
