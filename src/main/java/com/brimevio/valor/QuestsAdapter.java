/*
 * Converts a quests payload into the data the quests screen draws: an optional AurorasQuest and a
 * jagged Quest[][] with one row per category. Categories and their quest order come from the
 * "world" entry of the calling activity's delegate datalist, while quest details come from the
 * "quests" map in the data passed in. Each row holds a header Quest made from the category name,
 * then the quests in the category's order whose IDs exist in "quests". Rows left with only a
 * header are set to null, and the base updateData runs last.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestsAdapter extends Adapter {

	Quest[][] mQuests;
	AurorasQuest mAurorasQuest;
	
	public QuestsAdapter(Context c) {
		super(c);
	}

	
	@Override
	public void updateData(HashMap<String, Object> data, boolean connectionFromDelegate) {
	
		// A missing "aurora_quests" entry resets the field to null instead of keeping an older
		// quest.
		HashMap<String, Object> auroraQuest = (HashMap<String, Object>)data.get("aurora_quests");
		if(auroraQuest != null)
			mAurorasQuest = new AurorasQuest(auroraQuest);
		else {
			mAurorasQuest = null;
		}
		
		HashMap<String, Object> quests = 
				(HashMap<String, Object>)data.get("quests");
		
		// If "quests" is absent, mQuests keeps its previous value.
		if(quests != null) {

			HashMap<String, Object> world = (HashMap<String, Object>)mCallingActivity.delegate.getDatalist().get("world");
			ArrayList<HashMap<String, Object>> questCategories =
					new ArrayList<HashMap<String,Object>>();
			if(world != null) {
				if(world.get("quest_categories") != null)
					questCategories.addAll((ArrayList<HashMap<String, Object>>)world.get("quest_categories"));
			}

			mQuests = new Quest[questCategories.size()][];
			
			int i = 0;
			for(HashMap<String, Object> orderSet : questCategories) {
				// Example: an order of [3, 7, 8] gives a row of length 4, a header plus up to
				// three quests; IDs missing from "quests" leave nulls at the end.
				int size = ((ArrayList<Integer>)orderSet.get("order")).size();
				size++;// add one for the name
				mQuests[i] = new Quest[size];
				i++;
			}
			
			
			i = 0;
			for(HashMap<String, Object> questCat : questCategories) {
				
				int j = 0;
				
				ArrayList<Integer> orderList =
						(ArrayList<Integer>)questCat.get("order");
				
				// The header is written inside this loop, so a category with an empty order list
				// gets no header and stays [null]; that row has zero non-nulls, is not removed,
				// and the activity's null checks skip it.
				for(Integer questID : orderList) {

					if(j == 0) {
						// add the name of the category
						String name = questCat.get("name").toString();
						Quest category = new Quest(name);

						mQuests[i][j] = category;
						j++;
					}
					
					
					HashMap<String, Object> quest =
							(HashMap<String, Object>)quests.get(questID.toString());
					if(quest != null) {
						mQuests[i][j] = new Quest(quest);
						j++;
					}
											
				}


				// if this category is empty
				// don't show it either
				// here is where that happens
				int nonNulls = 0;
				for(int k = 0; k < j; k++) {
					if(mQuests[i][k] != null)
						nonNulls++;
				}
				
				// Exactly one non-null entry means only the header was written.
				if(nonNulls == 1) {
					// if the category only has the name
					// get rid of it
					mQuests[i] = null;
				}
				
				i++;
				
			}
			
		}

		super.updateData(data, connectionFromDelegate);
		
	}
	
	protected Quest[][] getQuests() {
		return mQuests;
	}
	

}
