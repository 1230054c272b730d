/*
 * Keeps map tiles cached in square chunks keyed by their origin point, loading each chunk from the
 * local map provider first and from the server when it is missing or stale. getChunk either
 * returns a cached chunk or queues a MapDBQuery; at most nine queries run at once, and each
 * finished query calls onDBQueryFinished. That method caches the result and, if a refresh is
 * needed, starts a per-chunk MapConnection on old maps or segment image requests through
 * validateSegment otherwise. Server replies arrive in updateData, which feeds segment PNGs, the
 * terrain bitmap or village details into the MapModel. Chunk fetches, segment fetches and the
 * terrain request all share mSegmentsLastTried as a retry throttle.
 */
package com.brimevio.valor;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import ar.com.hjg.pngj.PngReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class MapAdapter extends Adapter
{		
	public static final int 				CHUNK_SIZE = 6 * 6;
	/**
	 * isChunkExpired compares this age against the expiry stamp of a chunk's first tile: 4 × 60 ×
	 * 60 × 1000 = 14,400,000 ms.
	 */
	public static final long 				MAX_CHUNK_AGE = 4 * 60 * 60 * 1000L; // 4 hours in milliseconds
	/**
	 * Caps how many MapDBQuery tasks run at once; further queries wait in mDBQueriesQueue until a
	 * running one finishes.
	 */
	private static final int 				MAX_DB_QUERIES = 9;
	/**
	 * Caps how many MapConnection tasks run at once; extra connections wait in mConnectionQueue
	 * until onConnectionFinished frees a slot.
	 */
	private static final int 				MAX_MAP_CONNECTIONS = 9;
	private final PMActivity 				mCtx;
	/**
	 * Stays null until the first getChunk call and is nulled again by resetModel; while it is
	 * null, updateChunk drops any chunk that a late query delivers.
	 */
	private HashMap<Point, MapTile[]> 		mChunks;
	/**
	 * Queries waiting for a free slot, started in FIFO order by processDBQueryQueue.
	 */
	private ArrayList<MapDBQuery> 			mDBQueriesQueue;
	/**
	 * Queries currently executing; onDBQueryFinished removes them.
	 */
	private ArrayList<MapDBQuery> 			mDBQueries;
	private ArrayList<MapConnection> 		mConnections;
	private ArrayList<MapConnection> 		mConnectionQueue;
	/**
	 * Time in ms of the last request per key. Keys are segment origins, chunk origins on old maps,
	 * or (-1,-1) for the terrain image.
	 */
	public HashMap<Coordinate, Number> 		mSegmentsLastTried;
	
	public MapAdapter(PMActivity activity)
	{
		super(activity);
		this.mCtx = activity;
		this.mChunks = null;
		mDBQueriesQueue = new ArrayList<MapDBQuery>();
		mDBQueries = new ArrayList<MapDBQuery>(MAX_DB_QUERIES);
		mConnections = new ArrayList<MapConnection>(MAX_MAP_CONNECTIONS);
		mConnectionQueue = new ArrayList<MapConnection>();
		mSegmentsLastTried = new HashMap<Coordinate, Number>();
	}
	
	/**
	 * The coordinates column holds an "x,y" string, e.g. "12,34" becomes Point(12,34); integer
	 * flag columns are read as true only when they equal 1.
	 */
	private static MapTile createTileFromCursorPosition(final Cursor cursor) {
		final String[] coordStr = cursor.getString(MapProvider.COORDS_COLUMN).split(",");
				
		final int x = Integer.parseInt(coordStr[0]);
		final int y = Integer.parseInt(coordStr[1]);
		final Point coords = new Point(x, y);
		
		final MapTile tile = new MapTile(coords);
		tile.setTerrain(cursor.getInt(MapProvider.TERRAIN_COLUMN));
		tile.setVillageName(cursor.getString(MapProvider.VILLAGE_NAME_COLUMN));
		tile.setVillageId(cursor.getInt(MapProvider.VILLAGE_ID_COLUMN));
		tile.setVillagePoints(cursor.getInt(MapProvider.VILLAGE_POINTS_COLUMN));
		tile.setIsBarbarian(cursor.getInt(MapProvider.IS_BARBARIAN_COLUMN) == 1);
		tile.setUserId(cursor.getInt(MapProvider.USER_ID_COLUMN));
		tile.setTruceEnabled(cursor.getInt(MapProvider.TRUCE_ENABLED_COLUMN) == 1);
		tile.setContinent(cursor.getInt(MapProvider.CONTINENT_COLUMN));
		tile.setChunkCoords(cursor.getString(MapProvider.CHUNK_COORDS_COLUMN));
		tile.setTileId(cursor.getInt(MapProvider.TILE_ID_COLUMN));
		tile.setUserPoints(cursor.getInt(MapProvider.USER_POINTS_COLUMN));
		tile.setLogin(cursor.getString(MapProvider.LOGIN_COLUMN));
		tile.setHasGuild(cursor.getInt(MapProvider.HAS_GUILD_COLUMN) == 1);
		tile.setGuildPoints(cursor.getInt(MapProvider.GUILD_POINTS_COLUMN));
		tile.setGuildTag(cursor.getString(MapProvider.GUILD_TAG_COLUMN));
		tile.setGuildName(cursor.getString(MapProvider.GUILD_NAME_COLUMN));
		tile.setBegProtection(cursor.getInt(MapProvider.BEGINNERS_PROTECTION_COLUMN));
		tile.setGuildId(cursor.getInt(MapProvider.GUILD_ID_COLUMN));
		tile.setTruceEnabledTS(cursor.getInt(MapProvider.TRUCE_ENABLED_TIMESTAMP_COLUMN));
		tile.setExpiration(cursor.getLong(MapProvider.EXPIRY_TIMESTAMP_COLUMN));
	
		return tile;
	}
	
	/**
	 * A null result means the chunk is not cached yet; in that case a load has just been queued or
	 * one is already pending. The four list checks stop the same chunk being requested twice. DB
	 * queries are matched through MapDBQuery equality, connections through their chunk origin.
	 */
	protected synchronized MapTile[] getChunk(Point coords)
	{
		if(mChunks == null)
		{
			mChunks = new HashMap<Point, MapTile[]>();
		}
		
		MapTile[] chunk = mChunks.get(coords);
		
		if(chunk == null)
		{
			MapDBQuery query = new MapDBQuery(this, coords);
			
			if(mDBQueries.contains(query))
			{
				// We are already querying the DB for this chunk
				chunk = null;
			}
			else if(mDBQueriesQueue.contains(query))
			{
				// This chunk is queued to be queried
				chunk = null;
			}
			else if(listContainsChunk(mConnectionQueue, coords))
			{
				// We are already querying the server for this chunk
				chunk = null;
			}
			else if(listContainsChunk(mConnections, coords))
			{
				// We already have a connection running for this chunk
				chunk = null;
			}
			else
			{
				// No DB query is in progress and no server connection is waiting
				// Add the query and start processing the queue
				mDBQueriesQueue.add(query);
				// Runs the new query at once if fewer than MAX_DB_QUERIES are running; otherwise
				// it stays queued.
				processDBQueryQueue();
			}
		}

		return chunk;
	}
	
	/**
	 * True while any DB query or server connection, queued or running, is outstanding.
	 */
	public boolean findingChunk()
	{
		return (!mDBQueriesQueue.isEmpty() || !mDBQueries.isEmpty() || 
				!mConnectionQueue.isEmpty() || !mConnections.isEmpty());
	}
	
	private boolean listContainsChunk(ArrayList<MapConnection> connections, Point coords)
	{
		for(MapConnection conn : connections)
		{
			if(conn.getChunkOrigin().equals(coords))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reads every stored tile whose CHUNK_COORDS equals "x,y" and places it row by row relative to
	 * the origin. The result is null when nothing matches or when fewer tiles were placed than the
	 * chunk holds, so a partial chunk is treated as missing.
	 */
	public MapTile[] buildChunkFromDb(int x, int y)
	{
		Uri queryUri = MapProvider.CONTENT_ID_URI_BASE;
		ValorApplication app = ValorApplication.getApplication();
		MapModel mapModel = app.getMapModel();			

		final int worldWidth = ((Number)mapModel.getProperty("mWorldWidth")).intValue();
		final int worldHeight = ((Number)mapModel.getProperty("mWorldHeight")).intValue();
		
		String wid = ValorApplication.getSavedWID();
		MapProvider mapProvider = MapProvider.getMapProvider(wid, this.mCtx);
		String[] projection = MapProvider.getProjection();
		String selection = "CHUNK_COORDS=?";
		String[] selectionArgs = new String[]{x + "," + y};
		Cursor cursor = mapProvider.query(queryUri, projection, selection, selectionArgs, null);         
		
		MapTile[] chunk = null;
		int chunkCount = 0;
		
		if(cursor != null && cursor.getCount() > 0)
		{
			final Point coords = new Point(x, y);
			final Point chunkSize = MapConstants.getChunkSize(coords);
			chunk = new MapTile[chunkSize.x * chunkSize.y];
			
			while(cursor.moveToNext())
			{
				MapTile t = createTileFromCursorPosition(cursor);
				
				Point tileCoords = t.getCoords();
				
				// Wrap negative offsets around the world edge
				int tx = tileCoords.x - x;
				// For example, with world width 1000 and chunk origin x 995, a tile at x 2 gives 2
				// − 995 = −993, which wraps to 7.
				if(tx < 0){tx = worldWidth + tx;}
				int ty = tileCoords.y - y;
				if(ty < 0){ty = worldHeight + ty;}	
				
				// Row-major index: with a chunk 6 wide, tx 2 and ty 3 give 3 × 6 + 2 = 20.
				final int i = (ty * chunkSize.x) + tx;
				// Tiles outside the chunk are skipped and are not counted toward the fullness
				// check.
				if(i >= 0 && i < chunk.length)
				{
					chunk[i] = t;
					chunkCount++;
				}
			}			
			
			// A chunk with gaps returns null, so onDBQueryFinished sees it as missing and asks the
			// server.
			if(chunkCount < (chunkSize.x * chunkSize.y))
			{
				// Chunk is not full
				chunk = null;
			}
		}
		
		// The cursor is closed on every path, including the empty one.
		if(cursor != null)
		{
			cursor.close();
		}
		
		return chunk;
	}
	
	/**
	 * Builds a full chunk of tiles that carry only coordinates, using the same row-major layout as
	 * buildChunkFromDb. For origin (10,20) in a chunk 6 wide, index 7 is (11,21). Coordinates here
	 * are not wrapped at the world edge.
	 */
	public MapTile[] buildChunkPlaceholders(int x, int y)
	{
		final Point coords = new Point(x, y);
		final Point chunkSize = MapConstants.getChunkSize(coords);
		MapTile[] chunk = new MapTile[chunkSize.x * chunkSize.y];
		
		for(int i = 0; i < chunkSize.y; i++)
		{
			final int rowStart = i * chunkSize.x;
			for(int m = 0; m < chunkSize.x; m++)
			{
				final MapTile mt = new MapTile(new Point(x + m, y + i));
				final int ix = rowStart + m;
				chunk[ix] = mt;
			}
		}
		
		return chunk;	
	}

	/**
	 * Only a connection still in the running list frees a slot. Connections already removed by
	 * cancelConnections do not trigger the queue again.
	 */
	@Override
	public void onConnectionFinished(Connection connection)
	{
		if(mConnections.remove(connection))
		{
			processConnectionQueue();		
		}
	}
	
	/**
	 * Frees the query slot, caches the chunk if it is not null, then decides whether the data
	 * needs refreshing from the server.
	 */
	public void onDBQueryFinished(MapDBQuery query, MapTile[] chunk)
	{
		if(mDBQueries.remove(query))
		{
			processDBQueryQueue();		
		}
		
		final Point chunkOrigin = query.getChunkOrigin();
		final MapModel mapModel = ValorApplication.getApplication().getMapModel();
		Coordinate segmentOrigin = new Coordinate(chunkOrigin.x, chunkOrigin.y);
		
		updateChunk(chunk);
		
		int segmentWidth = (Integer) mapModel.getProperty("mSegmentWidth");
		int segmentHeight = (Integer) mapModel.getProperty("mSegmentHeight");
		
		// Snaps the chunk origin down to its segment's grid origin; with segment width 20, x 45
		// becomes 40.
		int mWidthAdjust = segmentOrigin.x % segmentWidth;
		int mHeightAdjust = segmentOrigin.y % segmentHeight;
		
		segmentOrigin.x -= mWidthAdjust;
		segmentOrigin.y -= mHeightAdjust;	
		
		// A refresh is requested when the chunk is missing, its first tile is over four hours old,
		// or its enclosing segment is expired.
		if(chunk == null || isChunkExpired(chunk) || mapModel.isSegmentExpired(segmentOrigin))
		{
			if(mapModel.isOldMap())
			{
				// One fetch a chunk in 15 seconds, as for a segment, so a failed one is not asked
				// again at once.
				Coordinate chunkKey = new Coordinate(chunkOrigin.x, chunkOrigin.y);
				if(canTrySegment(chunkKey))
				{
					mSegmentsLastTried.put(chunkKey, System.currentTimeMillis());
					callServerUpdateData(chunkOrigin.x, chunkOrigin.y);
				}
			}
			else
			{
				// Checks the segments under all four corners of the chunk, so a chunk that
				// straddles segment boundaries refreshes each one. Corners in the same segment are
				// snapped to one origin, and the first call records the time that canTrySegment
				// checks for the rest.
				validateSegment(new Coordinate(chunkOrigin.x, chunkOrigin.y));
				validateSegment(new Coordinate(chunkOrigin.x + MapConstants.TILES_ON_SIDE_OF_CHUNK, chunkOrigin.y));
				validateSegment(new Coordinate(chunkOrigin.x, chunkOrigin.y + MapConstants.TILES_ON_SIDE_OF_CHUNK));
				validateSegment(new Coordinate(chunkOrigin.x + MapConstants.TILES_ON_SIDE_OF_CHUNK, chunkOrigin.y + MapConstants.TILES_ON_SIDE_OF_CHUNK));
			}
		}
		else
		{
			// Send back an on-screen refresh request
	        HashMap<String, Object> callbackData = new HashMap<String, Object>();
	        // Data is fresh. This body has my_x and my_y but no image or coords key, so updateData
	        // only passes it on to super.updateData.
	        HashMap<String, Object> bodyParams = new HashMap<String, Object>();
	        
	        bodyParams.put("my_x", chunkOrigin.x);
	        bodyParams.put("my_y", chunkOrigin.y);
	        bodyParams.put("skip_error", 1);
	       
	        callbackData.put("body", bodyParams);
	       
	        updateData(callbackData, true);			
		}
	}
	
	/**
	 * Null chunks and chunks of length 0 or 1 count as expired. Otherwise only tile 0's stamp is
	 * checked; a stamp five hours old exceeds MAX_CHUNK_AGE and returns true.
	 */
	private boolean isChunkExpired(MapTile[] chunk)
	{
		boolean chunkExpired = true;
		
		if(chunk != null && chunk.length > 1)
		{
				// A missing first tile counts as expired
				final long expired = chunk[0] == null ? 0 : chunk[0].getExpiration();
				
				final long now = System.currentTimeMillis();
				
				chunkExpired = ((now - expired) > MAX_CHUNK_AGE);
		}
		
		return chunkExpired;
	}
	
	/**
	 * Keys the chunk by tile 0's coordinates, which is the chunk origin in the layout both
	 * builders use. Chunks arriving while mChunks is null are discarded.
	 */
	public void updateChunk(MapTile[] chunk)
	{
		if(chunk != null && chunk.length != 0 && mChunks != null)
		{
			Point coords = chunk[0].getCoords();
			
			mChunks.put(coords, chunk);
		}
	}
	
	/**
	 * Converts each tile into one ContentValues row and writes the whole chunk in a single
	 * batchInsert. Coordinates are stored in the same "x,y" form that createTileFromCursorPosition
	 * parses.
	 */
	protected void updateDb(MapTile[] chunk)
	{
		ContentValues[] cvArray = new ContentValues[chunk.length];
		int cvArrayIndex = 0;
		
		String wid = ValorApplication.getSavedWID();
		MapProvider mapProvider = MapProvider.getMapProvider(wid, this.mCtx);
		Uri uri = MapProvider.CONTENT_ID_URI_BASE;
		
		for (MapTile mt : chunk)
		{
			ContentValues value = new ContentValues();

			final String coordsStr = new StringBuilder(Integer.toString(mt.getCoords().x)).append(",").append(Integer.toString(mt.getCoords().y)).toString();
			
			value.put("COORDINATES",				coordsStr);
			value.put("TERRAIN",					mt.getTerrainType());
			value.put("VILLAGE_NAME",				mt.getVillageName());
			value.put("VILLAGE_ID",					mt.getVillageId());
			value.put("VILLAGE_POINTS",				mt.getVillagePoints());
			value.put("IS_BARBARIAN",				mt.isBarbarian());
			value.put("USER_ID",					mt.getUserId());
			value.put("TRUCE_ENABLED",				mt.isTruceEnabled());
			value.put("CONTINENT",					mt.getContinent());
			value.put("CHUNK_COORDS",				mt.getChunkCoords());
			value.put("TILE_ID",					mt.getTileId());
			value.put("USER_POINTS",				mt.getUserPoints());
			value.put("LOGIN",						mt.getLogin());
			value.put("HAS_GUILD",					mt.hasGuild());
			value.put("GUILD_POINTS",				mt.getGuildPoints());
			value.put("GUILD_TAG",					mt.getGuildTag());
			value.put("GUILD_NAME",					mt.getGuildName());
			value.put("BEGINNERS_PROTECTION",		mt.getBeginnersProtection());
			value.put("GUILD_ID",					mt.getGuildId());
			value.put("TRUCE_ENABLED_TIMESTAMP",	mt.getTruceEnabledTimestamp());
			value.put("EXPIRY_TIMESTAMP",			mt.getExpiration());
			 
			cvArray[cvArrayIndex] = value;
			cvArrayIndex++;
		}
		
		mapProvider.batchInsert(uri, cvArray);		
	}
	
	/**
	 * Drops every cached chunk; the next getChunk recreates the map and reloads from the database.
	 */
	protected void resetModel()
	{
		mChunks = null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String, Object> data, boolean connection)
	{
		// Three cases follow: an image with my_x/my_y is a segment PNG, any other image is the
		// terrain bitmap, and a body with coords carries village details.
		super.updateData(data, connection);
		
		if(data == null)
		{
			return;
		}
			
		HashMap<String, Object> params	= (HashMap<String, Object>) data.get("body");
		
		if(data.containsKey("image"))
		{
			Object oImage = data.get("image");
			MapModel mapModel = ValorApplication.getApplication().getMapModel();
			
			// Use the header date as update time
			String headerDate = (String) data.get("header_date");
			// The update time comes from the response date header, or the current time if none
			// parses. It is clamped to now, so a header ten minutes ahead does not make the
			// segment look newer than it is.
			long lastUpdated;
			Date date = PMTime.dateFromServerHeader(headerDate);
			Date now = new Date();
			Date updateDate = date == null ? now : date;
			lastUpdated = updateDate.getTime();
			if(lastUpdated > now.getTime())
			{
				// Image update date seems to be wrong
				lastUpdated = now.getTime();
			}

			if(params.containsKey("my_x") && params.containsKey("my_y"))
			{
				// Segment image for the given origin
				
				final int x = ((Number) params.get("my_x")).intValue();
				final int y = ((Number) params.get("my_y")).intValue();
				final Coordinate segmentOrigin = new Coordinate(x, y);		
				
				MapGLGame host = (MapGLGame)mCallingActivity; 
				int centerX = host.mCenterX;
				int centerY = host.mCenterY;

				int tempWidth = host.getGLGraphics().getWidth();
				int tempHeight = host.getGLGraphics().getHeight();
				
				// Pixel size divided by 60 and rounded up, e.g. 1080 gives 18.
				int gameWidth = (int)Math.ceil(tempWidth/60.0);
				int gameHeight = (int)Math.ceil(tempHeight/60.0);

				int segmentWidth = (Integer) mapModel.getProperty("mSegmentWidth");
				int segmentHeight = (Integer) mapModel.getProperty("mSegmentHeight");
				Rect segment = new Rect(x, y, x+segmentWidth, y+segmentHeight);
				
				// Visible area centred on the host's centre, padded by ONSCREEN_BUFFER on every
				// side.
				Rect onscreen = new Rect((centerX-gameWidth/2)-MapConstants.ONSCREEN_BUFFER, (centerY-gameHeight/2)-MapConstants.ONSCREEN_BUFFER, (centerX+gameWidth/2)+MapConstants.ONSCREEN_BUFFER, (centerY+gameHeight/2)+MapConstants.ONSCREEN_BUFFER);
				
				try
				{
					InputStream inputStream = (InputStream)oImage;
					// The stream is buffered in full because each PngReader consumes its input,
					// and the data is read several times.
					byte[] imageData = byteArrayFromInputStream(inputStream);
					
					inputStream = new ByteArrayInputStream(imageData);
					
					ArrayList<Rect> onscreenPieces = getOnscreenPieces(onscreen);
					
			    	for(Rect r1 : onscreenPieces)
			    	{
			    		// When intersect succeeds it shrinks r1 to the overlap, and union then
			    		// grows it back to the segment itself. So the whole segment is parsed
			    		// synchronously once for each on-screen piece it touches.
			    		if(r1.intersect(segment))
			    		{
			    			r1.union(segment);
							
							PngReader pngReader = new PngReader(inputStream, null);
							
							mapModel.updateModelsForImageData(segmentOrigin, r1, pngReader, lastUpdated);
							
							// A fresh stream over the same bytes is needed for the next piece and
							// for the background parser.
							inputStream.close();
							inputStream = new ByteArrayInputStream(imageData);
			    		}
			    	}
			    	
			    	// After the on-screen update, the full segment is parsed again in the
			    	// background task manager from the remaining fresh stream.
			    	MapImageParserTask mapParser = new MapImageParserTask(segmentOrigin, inputStream, lastUpdated, mCallingActivity);
			    	ValorApplication.getApplication().getThreadedAsyncTaskManager().add(mapParser);
				}
				catch(IOException e)
				{
					// Unreadable image data is skipped
				}
			}
			else
			{
				// Terrain bitmap
				Bitmap mapImage = (Bitmap)oImage;
				
				// Branch used for the terrain request, which asks ImageConnection for a Bitmap.
				mapModel.updateModelsForTerrain(mapImage);
			}
		}
		else if (params != null && params.containsKey("coords"))
		{
			// The coords value keys the entry inside city_details.
			final String coords = params.get("coords").toString();
			final long now = System.currentTimeMillis();
			final MapModel mapModel = ValorApplication.getApplication().getMapModel();
			
			if(data.containsKey("city_details"))
			{
				HashMap<String, Object> allData = (HashMap<String, Object>)data.get("city_details");
				
				if(allData != null)
				{
					final String myCoords = (String)mCallingActivity.delegate.getCityModel().getProperty("mCoords");					
					HashMap<String, Object> coordData = (HashMap<String, Object>)allData.get(coords);
					
					if(coordData != null)
					{
						// Create the town data
						HashMap<String, Object> townData = (HashMap<String, Object>) coordData.get("target_village");
						
						// Create the community data
						HashMap<String, Object> userData = (HashMap<String, Object>) coordData.get("target_char");
						
						if(userData != null && userData.containsKey("user_id"))
						{
							// Copies the owner id into the town data so the city model records who
							// holds the village.
							if(townData != null)
								townData.put("user_id", userData.get("user_id"));
							
							// Player and guild models are only updated when a login is present.
							// The guild data is tagged with the user's gid before it is stored.
							if(userData.get("login") != null)
							{
								final String userId = userData.get("user_id").toString();
								final String guildId = userData.get("gid").toString();
								
								HashMap<String, Object> guildData = (HashMap<String, Object>)userData.get("guild_info");
								if(guildData != null)
								{
									guildData.put("gid", guildId);
									mapModel.updateGuildModelForGuildId(guildId, guildData, now);
								}
								
								mapModel.updatePlayerModelForUserId(userId, userData, now);
							}
						}
						
						if(townData != null)
						{
							
							mapModel.updateCityModelForCoordinate(coords, townData, now);
						}
					}
				}
			}
			else
			{
				if(data.containsKey("error") || data.containsKey("Error"))
				{
					// Errors leave the model unchanged
				}
				else
				{
					// There is no target village at this location
					HashMap<String, Object> update = new HashMap<String, Object>();
					// A reply with neither city details nor an error key marks the coordinate as
					// having no village.
					update.put("is_abandoned", Boolean.TRUE);
					
					// Save coordinate with no village
					mapModel.updateCityModelForCoordinate(coords, update, now);
				}
			}
		}
	}
	
	/**
	 * Splits a rectangle that crosses the world edge into wrapped pieces over the 3×3 neighbour
	 * offsets, dropping equal duplicates. With width 1000 and left −10, right 30, this yields
	 * [990,1000] and the unchanged [−10,30].
	 */
	public ArrayList<Rect> getOnscreenPieces(Rect onscreenGame)
	{
		MapModel model = ValorApplication.getApplication().getMapModel();
		int worldWidth = (Integer) model.getProperty("mWorldWidth");
		int worldHeight = (Integer) model.getProperty("mWorldHeight");
		
		ArrayList<Rect> onscreenPieces = new ArrayList<Rect>();
		
		for(int i=-1; i<=1; i++)
		{
			for(int j=-1; j<=1; j++)
			{
				Rect temp = new Rect(onscreenGame);
				if(i<0 && onscreenGame.left<0)
				{
					temp.left = onscreenGame.left+worldWidth;
					temp.right = worldWidth;
				}
				else if(i>0 && onscreenGame.right>worldWidth)
				{
					temp.left = 0;
					temp.right = onscreenGame.right-worldWidth;
				}
				else
				{
					temp.left = onscreenGame.left;
					temp.right = onscreenGame.right;
				}
				
				if(j<0 && onscreenGame.top<0)
				{
					temp.top = onscreenGame.top+worldHeight;
					temp.bottom = worldHeight;
				}
				else if(j>0 && onscreenGame.bottom>worldHeight)
				{
					temp.top = 0;
					temp.bottom = onscreenGame.bottom-worldHeight;
				}
				else
				{
					temp.top = onscreenGame.top;
					temp.bottom = onscreenGame.bottom;
				}
				
				if(!onscreenPieces.contains(temp))
				{
					onscreenPieces.add(temp);
				}
			}
		}
		
		return onscreenPieces;
	}
	
	/**
	 * Reads the stream to its end in blocks of segmentWidth × segmentHeight bytes and returns all
	 * bytes read. A null stream gives null.
	 */
	private byte[] byteArrayFromInputStream(InputStream in) throws IOException
	{
		byte[] imageData = null;
		
		if(in != null)
		{
			MapModel model = ValorApplication.getApplication().getMapModel();
			int segmentWidth = (Integer) model.getProperty("mSegmentWidth");
			int segmentHeight = (Integer) model.getProperty("mSegmentHeight");

			ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
			byte[] tempBuffer = new byte[segmentWidth*segmentHeight];
			int bytesRead = 0;

			while((bytesRead = in.read(tempBuffer, 0, tempBuffer.length)) != -1)
			{
				imageOutput.write(tempBuffer, 0, bytesRead);
			}

			imageOutput.flush();
			imageData = imageOutput.toByteArray();
		}
		
		return imageData;
	}
	
	/**
	 * Builds a POST to the saved base_server URL plus "maps" for one chunk. A connection equal to
	 * one already queued or running is not added again, but the queue is still processed.
	 */
	private void callServerUpdateData(int x, int y)
	{
		HashMap<String, Object> bodyParams = new HashMap<String, Object>();
		
		bodyParams.put("my_x", x);
		bodyParams.put("my_y", y);
		bodyParams.put("skip_error", 1);
	
		SharedPreferences settings = mCtx.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		final String baseUrl = settings.getString("base_server", "");
		final String url = new StringBuilder(baseUrl).append("maps").toString();
		MapConnection connection = new MapConnection(this, url, bodyParams, x, y);
		
		if(!mConnections.contains(connection) && !mConnectionQueue.contains(connection))
		{
			mConnectionQueue.add(connection);
		}
		
		// Launch queued connections while slots are free
		processConnectionQueue();
	}
	
	/**
	 * Starts queued connections in FIFO order until MAX_MAP_CONNECTIONS are running.
	 */
	private void processConnectionQueue()
	{
		while(mConnectionQueue.size() > 0)
		{
			if(mConnections.size() < MAX_MAP_CONNECTIONS)
			{
				MapConnection mc = mConnectionQueue.remove(0);
				mConnections.add(mc);
				mc.execute();
			}
			else
			{
				break;
			}
		}		
	}
	
	/**
	 * Same slot logic as processConnectionQueue, applied to database queries.
	 */
	private void processDBQueryQueue()
	{
		while(mDBQueriesQueue.size() > 0)
		{
			if(mDBQueries.size() < MAX_DB_QUERIES)
			{
				MapDBQuery q = mDBQueriesQueue.remove(0);
				mDBQueries.add(q);
				q.execute();
			}
			else
			{
				break;
			}
		}	
	}
	
	/**
	 * Clears pending connections, then removes each running one from the list before cancelling it
	 * with cancel(false). Running tasks are not interrupted.
	 */
	public void cancelConnections()
	{
		mConnectionQueue.clear();
		
		while(!mConnections.isEmpty())
		{
			final MapConnection connection = mConnections.remove(mConnections.size()-1);
			connection.cancel(false); // Let running tasks finish
		}
	}
	
	public HashMap<Coordinate, Number> getSegmentsLastTried()
	{
		return mSegmentsLastTried;
	}
	
	/**
	 * True if the key was never tried, or if its last try was at least SEGMENT_TRYAGAIN_TIME ms
	 * ago.
	 */
	public boolean canTrySegment(Coordinate segmentOrigin)
	{
		Number lastTry = mSegmentsLastTried.get(segmentOrigin);
		
		if(lastTry == null || ((System.currentTimeMillis() - lastTry.longValue()) >= MapConstants.SEGMENT_TRYAGAIN_TIME))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Validates the segment at origin (0,0).
	 */
	public void validateSegment()
	{
		validateSegment(new Coordinate(0, 0));
	}
	
	public void validateSegment(Coordinate segmentOrigin)
	{
		validateSegment(segmentOrigin, false);
	}
	
	/**
	 * Snaps the given Coordinate in place, so the caller's object changes, e.g. x 47 with width 20
	 * becomes 40. forceUpdate skips the expiry check but not the retry throttle.
	 */
	@SuppressWarnings("unchecked")
	public void validateSegment(Coordinate segmentOrigin, boolean forceUpdate)
	{
		if(segmentOrigin != null)
		{
			ValorApplication application = ValorApplication.getApplication();
			MapModel mapModel = application.getMapModel();
			
			int mSegmentWidth = (Integer) mapModel.getProperty("mSegmentWidth");
			int mSegmentHeight = (Integer) mapModel.getProperty("mSegmentHeight");
			
			int mWidthAdjust = segmentOrigin.x % mSegmentWidth;
			int mHeightAdjust = segmentOrigin.y % mSegmentHeight;
			
			segmentOrigin.x -= mWidthAdjust;
			segmentOrigin.y -= mHeightAdjust;
			
			boolean segmentExpired = forceUpdate;
			boolean canTry = canTrySegment(segmentOrigin);
			
			if(!forceUpdate)
			{
				segmentExpired = mapModel.isSegmentExpired(segmentOrigin);
			}
			
			if(segmentExpired && canTry)
			{
				// Records the try before launching, so repeat calls within the retry window are
				// refused.
				mSegmentsLastTried.put(segmentOrigin, System.currentTimeMillis());
				String serverUrl = "mapsv2";
				String wid = ValorApplication.getSavedWID();
				serverUrl += "?wid=" + wid + "&my_x=" + segmentOrigin.x + "&my_y=" + segmentOrigin.y;
				
				HashMap<Coordinate, Number> updatedSegments = (HashMap<Coordinate, Number>)mapModel.getProperty("mSegmentsUpdated");
				
				Number lastUpdate = updatedSegments.get(segmentOrigin);
				// When the segment was loaded before, its last update time is sent in the pattern
				// "EEE, dd MMM yyyy HH:mm:ss z" in GMT.
				if(lastUpdate != null)
				{
					SimpleDateFormat dateFormat = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss z", Locale.US);
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
					String currentModString = dateFormat.format(new Date(lastUpdate.longValue()));
					serverUrl += "&created=" + currentModString;
				}
				
				HashMap<String, Object> postParams = new HashMap<String, Object>();
				postParams.put("my_x", segmentOrigin.x);
				postParams.put("my_y", segmentOrigin.y);
				postParams.put("REFRESH_SCREEN", 1);
				
				ImageConnection connection = new ImageConnection(this, "base_server", serverUrl, postParams);
				// The raw stream is kept, which lets updateData cast it to InputStream for
				// PngReader.
				connection.setShouldConvertToBitmap(false);
				ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public void requestTerrain()
	{
		ValorApplication application = ValorApplication.getApplication();
		HashMap<Coordinate, Number> worldTerrain = (HashMap<Coordinate, Number>)application.getMapModel().getProperty("mTerrain");
		Coordinate origin = new Coordinate(-1, -1);
		
		boolean canTry = canTrySegment(origin);
		
		if(canTry && (worldTerrain != null && worldTerrain.size() == 0))
		{
			mSegmentsLastTried.put(origin, System.currentTimeMillis());
			String serverUrl = "terrain";
			String wid = ValorApplication.getSavedWID();
			serverUrl += "?wid=" + wid;
			
			HashMap<String, Object> postParams = new HashMap<String, Object>();
			postParams.put("REFRESH_SCREEN", 1);
			
			ImageConnection connection = new ImageConnection(this, "base_server", serverUrl, postParams);
			// Requested as a Bitmap, matching the Bitmap cast in updateData's terrain branch.
			connection.setShouldConvertToBitmap(true);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
		}
	}
}
