/*
 * Fetches one map chunk from the server and turns the reply into a flat, row-major array of tiles.
 * doInBackground reads the grid origin from my_x and my_y in the request body and parses the
 * "chunk" object, whose keys are "x,y" strings. It fills empty slots with placeholder tiles and
 * stores the chunk through the adapter's updateDb. onPostExecute then hands the same array to the
 * adapter, and two connections are equal when their chunk origins match.
 */
package com.brimevio.valor;

import android.graphics.Point;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MapConnection extends Connection {
	private MapAdapter mAdapter;
	private Point mChunkOrigin;
	private MapTile[] mChunk;
	
	public MapConnection(MapAdapter mapAdapter, String location,
			HashMap<String, Object> body, int centerX, int centerY) {
		super(mapAdapter, "", location, body);
		mAdapter = mapAdapter;
		mChunkOrigin = new Point(centerX, centerY);
		// Clears the inherited parseToHash flag, since the raw response is parsed in
		// doInBackground with a Jackson streaming parser.
		parseToHash = false;
	}
	
	public Point getChunkOrigin() {
		return mChunkOrigin;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);
		if(response != null) {
			int my_x = (Integer) mBody.get("my_x");
			int my_y = (Integer) mBody.get("my_y");
			// The grid is at most 6 by 6 and shrinks at the world's right or bottom edge.
			Point chunkSize = MapConstants.getChunkSize(new Point(my_x,my_y));
			int height = chunkSize.y, width = chunkSize.x;
			mChunk = new MapTile[height * width];
			JsonFactory jsonFactory = new JsonFactory();
			JsonParser jp = null;
			try {
				jp = jsonFactory.createJsonParser(response);
				JsonToken token = jp.nextToken();
				boolean isObject = token == JsonToken.START_OBJECT;
				while(isObject && (token = jp.nextToken()) != JsonToken.END_OBJECT && token != null) {
					if("chunk".equals(jp.getCurrentName())) {
						if(jp.nextToken() == JsonToken.START_OBJECT) {
							while(jp.nextToken() != JsonToken.END_OBJECT) {
								String coord = jp.getCurrentName();
								String[] coords = coord.split(",");
								if(coords.length != 2) continue;
								int x_coord = Integer.parseInt(coords[0]);
								int y_coord = Integer.parseInt(coords[1]);
								token = jp.nextToken();
								MapTile tile;
								// An object value is read as a full tile, an integer as a terrain
								// value, and anything else gives a placeholder tile.
								if(token == JsonToken.START_OBJECT) {
									tile = new MapTile(x_coord, y_coord, jp);
								} else if(token == JsonToken.VALUE_NUMBER_INT) {
									int terrain = jp.getIntValue();
									tile = new MapTile(x_coord, y_coord, terrain);
								} else {
									Point point = new Point(x_coord, y_coord);
									tile = new MapTile(point);
								}
								int index_y = y_coord - my_y;
								int index_x = x_coord - my_x;
								// The index is relative to my_x, my_y. For example, width 6,
								// origin 120,60 and key "123,62" give 2 * 6 + 3 = 15.
								int index = index_y * width + index_x;
								if(index_x >= 0 && index_y >= 0 && index < height * width) {
									mChunk[index] = tile;
								}
							}
						}
					}
				}
			} catch (JsonParseException jpe) {
			} catch (IOException ioe) {
			}
			if(jp != null) {
				try {
					jp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Any slot still null, including after a parse error, gets a placeholder tile at its
			// world coordinates, so the array handed on has no gaps.
			for(int row = 0; row < height; row++) {
				for(int col = 0; col < width; col++) {
					if(mChunk[row * width + col] == null) {
						mChunk[row * width + col] = new MapTile(new Point(col + my_x, row + my_y));
					}
				}
			}
			mAdapter.updateDb(mChunk);
			if(mResponse == null) mResponse = new HashMap<String, Object>();
			mResponse.put("body", mBody);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(java.lang.Void b) {
		// mChunk is null here if the response was null, since it is only allocated when a response
		// arrived.
		mAdapter.updateChunk(mChunk);
		super.onPostExecute(null);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof MapConnection)) {
			return false;
		}
		MapConnection mapConnection = (MapConnection) obj;
		return mapConnection.mChunkOrigin.equals(mChunkOrigin);
	}
}
