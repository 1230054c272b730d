/*
 * Loads one chunk of tiles off the UI thread. The tiles come from the adapter's database when the
 * MapModel reports an old map, and are placeholders otherwise. The finished array goes back to the
 * adapter, and two queries are equal when their chunk origins match.
 */
package com.brimevio.valor;

import android.graphics.Point;
import android.os.AsyncTask;

public class MapDBQuery extends AsyncTask<Void, Void, MapTile[]> {
	
	private MapAdapter mAdapter;
	private Point mChunkOrigin;
	
	public MapDBQuery(MapAdapter mapAdapter, Point chunkOrigin) {
		mAdapter = mapAdapter;
		mChunkOrigin = chunkOrigin;
	}
	
	public Point getChunkOrigin() {
		return mChunkOrigin;
	}
	
	@Override
	protected MapTile[] doInBackground(Void... params) {
        MapModel mapModel = ValorApplication.getApplication().getMapModel();
        if(mapModel.isOldMap()) {
            // Build the chunk from tiles stored in the database.
            return mAdapter.buildChunkFromDb(mChunkOrigin.x, mChunkOrigin.y);
        }
        else {
            // Otherwise, fill the chunk with placeholder tiles.
            return mAdapter.buildChunkPlaceholders(mChunkOrigin.x, mChunkOrigin.y);
        }
	}
	
	@Override
	protected void onPostExecute(MapTile[] result) {
		// Passes itself along with the tiles so the adapter can tell which chunk's query finished.
		mAdapter.onDBQueryFinished(this, result);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MapDBQuery)) {
			return false;
		}
		MapDBQuery mapDbQuery = (MapDBQuery) obj;
		return mapDbQuery.mChunkOrigin.equals(mChunkOrigin);
	}

}
