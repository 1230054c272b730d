/*
 * Turns academy data from a server response into state a screen can show. That state is two
 * AcademyItem records with their costs, one for a scholarship and one for a scholar, plus a flag
 * for whether the academy is built, the detail list, and a Queue of troops in training. updateData
 * fills these fields first and then hands the same map to the base Adapter, which forwards it to
 * the calling activity, so the activity sees fields that are already refreshed.
 * setScholarsAvailToEducate reads the stored detail list, so it must run after an updateData that
 * carried an "academy" block.
 */
package com.brimevio.valor;

import android.content.Context;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AcademyAdapter extends Adapter {
	ArrayList<HashMap<String, Object>> mDetails;
	protected MarketResources mResources;
	AcademyItem mScholarObject;
	AcademyItem mScholarshipObject;
	boolean doesUserMeetAcademyRequirement = false;
	private Queue mAcademyQueue;

	private int mScholarsAvailToEducate = 0;

	/**
	 * public constructor
	 * 
	 * @param context
	 */
	public AcademyAdapter(Context context) {
		super(context);
		
		mAcademyQueue = new Queue();

		// initialize our resources
		mResources = new MarketResources();

		// Each of the three resource slots, indices 0 to 2, starts at 500000 until other code sets
		// them.
		mResources.setCurrentResources(0, 500000);
		mResources.setCurrentResources(1, 500000);
		mResources.setCurrentResources(2, 500000);
	}

	public Queue getQueue() {
		return mAcademyQueue;
	}

	public boolean canEducateScholar() {
		if (mScholarsAvailToEducate > 0) {
			return true;
		}

		return false;
	}

	// Reads the number of scholars that can be educated from the academy
	// details; the last matching entry wins
	public void setScholarsAvailToEducate() {
		// The count is reset first so that details without the matching key leave it at 0 rather
		// than at a stale value. mDetails must be non-null here; updateData throws rather than
		// storing a missing list. Example: one content entry with that key and value "3" gives 3,
		// and canEducateScholar then returns true.
		mScholarsAvailToEducate = 0;

		Iterator<HashMap<String, Object>> detailIterator = mDetails.iterator();
		while (detailIterator.hasNext()) {
			HashMap<String, Object> detail_ = detailIterator.next();
			ArrayList<HashMap<String, Object>> content = (ArrayList<HashMap<String, Object>>) detail_
					.get("content");
			for (HashMap<String, Object> contentEntry : content) {
				if (contentEntry.get("key").toString()
						.equals("= Number of scholars you can educate")) {
					// A non-numeric value makes parseInt throw NumberFormatException out of this
					// method.
					mScholarsAvailToEducate = Integer.parseInt(contentEntry
							.get("value").toString());
				}
			}
		}

	}

	/**
	 * getter for resources
	 */
	public MarketResources getMarketResources() {
		return mResources;
	}

	@Override
	public void updateData(HashMap<String, Object> passedData, boolean fromThread) {
		// When building_levels is absent, the flag keeps its previous value. When it is present
		// but has no b_a entry, the flag is cleared.
		if (passedData.get("building_levels") != null) {
			HashMap<String, Object> academy = (HashMap<String, Object>) passedData
					.get("building_levels");

			if (academy.get("b_a") != null) {
				int academyLevel = Integer
						.parseInt(academy.get("b_a").toString());

				// The requirement is met once the academy has been built
				if (academyLevel > 0) {
					doesUserMeetAcademyRequirement = true;
				} else {
					doesUserMeetAcademyRequirement = false;
				}

			} else {
				doesUserMeetAcademyRequirement = false;
			}

		}

		if (passedData.get("academy") != null) {
			HashMap<String, Object> academyData = (HashMap<String, Object>) passedData
					.get("academy");

			mScholarshipObject = new AcademyItem();

			HashMap<String, Object> scholarshipCostData = (HashMap<String, Object>) academyData
					.get("scholarship_cost");
			mScholarshipObject.r_c = Integer.parseInt(scholarshipCostData.get(
					"r_c").toString());
			mScholarshipObject.r_w = Integer.parseInt(scholarshipCostData.get(
					"r_w").toString());
			mScholarshipObject.r_i = Integer.parseInt(scholarshipCostData.get(
					"r_i").toString());
			mScholarshipObject.title = Translator.translate("Scholarship");
			mScholarshipObject.subtitle = academyData.get("scholarships")
					.toString();

			String numberOfTroops;

			// Prefer the troop count of the village when it is present
			HashMap<String, Object> troopData = (HashMap<String, Object>) passedData
					.get("troops_in_village");
			// containsKey covers a troop map that exists but has no t_n entry, which would
			// otherwise fail on toString.
			if (troopData != null && troopData.containsKey("t_n")) {
				numberOfTroops = troopData.get("t_n").toString();
			} else { // Otherwise fall back to the academy's scholar total
				numberOfTroops = academyData.get("scholars_total").toString();
			}

			mScholarObject = new AcademyItem();
			HashMap<String, Object> scholarData = (HashMap<String, Object>) academyData
					.get("scholar_cost");
			mScholarObject.r_c = Integer.parseInt(scholarData.get("r_c")
					.toString());
			mScholarObject.r_w = Integer.parseInt(scholarData.get("r_w")
					.toString());
			mScholarObject.r_i = Integer.parseInt(scholarData.get("r_i")
					.toString());
			mScholarObject.pop = Integer.parseInt(scholarData.get("p_u")
					.toString());
			mScholarObject.time = scholarData.get("time").toString();
			mScholarObject.title = Translator.translate("Scholar");
			mScholarObject.subtitle = numberOfTroops;

			mDetails = (ArrayList<HashMap<String, Object>>) academyData
					.get("details");

			// more checks, early detect backend detail failures
			if (mDetails == null) {
				// This runs before the queue and the super call, so a response with an academy
				// block but no details fails here and not later in setScholarsAvailToEducate.
				throw new IllegalStateException("Academy Details is null: "
						+ academyData.toString());
			}
		}

		// Code for populating the queue
		if ((passedData.get("queue_troops") != null)
				&& (passedData.get("queue_troops") != null)) {
			HashMap<String, ArrayList<HashMap<String, Object>>> queue_troops = (HashMap<String, ArrayList<HashMap<String, Object>>>) passedData
					.get("queue_troops");

			if (queue_troops.get("b_a") != null) {
				// The queue is cleared only when a b_a list arrives, so repeated updates replace
				// its entries rather than append to them. A response without that list leaves the
				// old entries in place.
				mAcademyQueue.clearQueue();
				makeQueue(queue_troops.get("b_a"), 0);
			}
		}

		// This is called last so that the activity notified by the base Adapter reads fields and a
		// queue already updated from this map.
		super.updateData(passedData, fromThread);
	}

	private void makeQueue(ArrayList<HashMap<String, Object>> passedData,
			int index) {
		boolean first = true;
		for (int i = 0; i < passedData.size(); i++) {
			HashMap<String, Object> item = passedData
					.get(i);
			String getQuantity = item.get("num_units").toString();

			String type = item.get("primary_type").toString();
			String title = getQuantity + " " + Translator.translate(type);

			// Only the first entry gets an absolute end time, converted by PMTime.dateFromServer;
			// the later entries pass just their duration. For three entries, the first is timed by
			// end_time and the other two by duration.
			if (first) {
				mAcademyQueue.addEntry(title,
						PMTime.dateFromServer(item.get("end_time").toString()),
						true, item.get("id"), false);
				first = false;

			} else {
				mAcademyQueue.addEntry(title, item.get("duration").toString(),
						true, item.get("id"));
			}

		}
	}
}
