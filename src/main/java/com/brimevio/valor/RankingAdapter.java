package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class RankingAdapter extends Adapter
{
	String[] mHeadings;
	int mPageNum;
	int mTotalPages;
	int mRank;
	/**
	 * Stays -1 until a results list arrives.
	 */
	int mFirstVisibleRank = -1;
	int mLastVisibleRank = -1;
	ArrayList<HashMap<String, Object>> mResults;
	String mLocalityFilter = "global";
	String mEntityFilter = "user";
	String mSortBy = "score";

	public RankingAdapter(Context context)
	{
		super(context);
	}
	
	@SuppressWarnings("unchecked")
	public void updateData(HashMap<String, Object> data, boolean overwrite)
	{
		HashMap<String, Object> output = (HashMap<String, Object>) data.get("output");
		
		if (null != output) {

			// Construct an array of column keys for easy reference later.  The
			// server sends the columns as an array of one-entry hash tables,
			// each one mapping a (hopefully unique) key string to a column
			// label.
			if (output.containsKey("column_ids")) {
				ArrayList<HashMap<String, Object>> columnIds = new ArrayList<HashMap<String, Object>>();
				columnIds = (ArrayList<HashMap<String, Object>>) output.get("column_ids");
				mHeadings = new String[columnIds.size()];
				for (int i = 0; i < columnIds.size(); i++) {
					HashMap<String, Object> id = columnIds.get(i);
					// With more than one key in a map, the last one iterated wins, and HashMap
					// order is unspecified.
					for (String key : id.keySet()) {
						mHeadings[i] = key;
					}
				}
			}
			
			if (output.containsKey("page_num")) {
				// The value must be an Integer, or the cast throws ClassCastException.
				mPageNum = (Integer) output.get("page_num");
			}
			
			if (output.containsKey("total_pages")) {
				mTotalPages = (Integer) output.get("total_pages");
			}
			
			if (output.containsKey("rank")) {
				mRank = (Integer) output.get("rank");
			}
			
			if (output.containsKey("results")) {
				mResults = (ArrayList<HashMap<String, Object>>) output.get("results");
				// An empty page leaves the visible ranks as they were. For example, page 3 of 25
				// rows gives ranks 51 to 75.
				if (!mResults.isEmpty()) {
					mFirstVisibleRank = (Integer)mResults.get(0).get("rank");
					mLastVisibleRank = (Integer)mResults.get(mResults.size()-1).get("rank");
				}
			}
		}
		
		super.updateData(data, overwrite);
    }
}
