/*
 * Gathers map geometry constants and static helpers for wrapping coordinates, snapping tiles to
 * chunk origins, sizing chunks at world edges and numbering continents. It also holds static
 * fields for guild relations and rally events. The world size comes from the MapModel held by
 * ValorApplication.
 */
package com.brimevio.valor;

import android.graphics.Point;

import java.util.HashMap;

public final class MapConstants {
	public static final int SEGMENT_SIZE = 250;
	public static final int CHUNK_SIZE = 36;
	public static final int WORLD_TILE_SIZE = 500;
	public static final int TILES_ON_SIDE_OF_CHUNK = 6;
	public static final int TILES_ON_SIDE_OF_SUBSTRATE = 60;
	public static final int ONSCREEN_BUFFER = 2;
	public static final int CONTINENT_SIZE = 100;
	public static final double PIXELS_PER_TILE = 60.0;
	public static final int NUMBER_OF_TILES_IN_SUBSTRATE = TILES_ON_SIDE_OF_SUBSTRATE * TILES_ON_SIDE_OF_SUBSTRATE;
    public static final long SEGMENT_TRYAGAIN_TIME = 15000;
    public static final long SEGMENT_EXPIRATION_TIME = 900000;
    public static int user_id = 0;
	
	/**
	 * For a positive modulus the result lies in [0, modulus), e.g. -7 with 6 gives -1 and then 5.
	 * A modulus of 0 returns num unchanged.
	 */
	public static int normalizeInt(int num, int modulus) {
		int norm = num;
		if(modulus != 0) {
			norm = norm % modulus;
			while(norm < 0) {
				norm += modulus;
			}
		}
		return norm;
	}
	
	/**
	 * Expects "x,y", e.g. "12,34" gives Point(12, 34).
	 */
	public static Point stringToPointCoord(String coord) {
		String splitCoords[] = coord.split(",");
		int xCoord = Integer.parseInt(splitCoords[0]);
		int yCoord = Integer.parseInt(splitCoords[1]);
		return new Point(xCoord, yCoord);
	}
	
	public static Point convertTileToChunk(String coord) {
		Point chunk = stringToPointCoord(coord);
		convertTileToChunk(chunk);
		return chunk;
	}
	
	/**
	 * Changes the point in place. x and y are first wrapped while above the world size, then their
	 * remainder by 6 is subtracted, e.g. width 500 and x 505 give 505 - 5 = 500.
	 */
	public static void convertTileToChunk(Point coord) {
		MapModel map = ValorApplication.getApplication().getMapModel();
		int worldWidth = ((Number) map.getProperty("mWorldWidth")).intValue();
		int worldHeight = ((Number) map.getProperty("mWorldHeight")).intValue();
		int x = coord.x, y = coord.y;
		while(x > worldWidth) {
			x -= worldWidth;
		}
		while(y > worldHeight) {
			y -= worldHeight;
		}
		coord.x -= x % TILES_ON_SIDE_OF_CHUNK;
		coord.y -= y % TILES_ON_SIDE_OF_CHUNK;
	}
	
	static Point getChunkSize(Point chunkOrigin) {
		MapModel mapModel = ValorApplication.getApplication().getMapModel();
		int worldWidth = ((Number) mapModel.getProperty("mWorldWidth")).intValue();
		int worldHeight = ((Number) mapModel.getProperty("mWorldHeight")).intValue();
		// For example, world height 500 and origin y 498 give 2 rows instead of 6.
		int height = Math.min(worldHeight - chunkOrigin.y, TILES_ON_SIDE_OF_CHUNK);
		int width = Math.min(worldWidth - chunkOrigin.x, TILES_ON_SIDE_OF_CHUNK);
		return new Point(width, height);
	}
	
	static int continentAtCoordinate(int xCoord, int yCoord) {
		// Continents are 100-tile squares numbered 10 per row, so (250, 130) is row 1, column 2,
		// continent 12.
		int xTopLeft = xCoord - (xCoord % MapConstants.CONTINENT_SIZE);
		int yTopLeft = yCoord - (yCoord % MapConstants.CONTINENT_SIZE);
		int row = yTopLeft / MapConstants.CONTINENT_SIZE;
		int col = xTopLeft / MapConstants.CONTINENT_SIZE;
		int continent = 10 * row + col;
		return continent;
	}
	
	public static GuildModel[] _allies;
	public static GuildModel[] _naps;
	public static GuildModel[] _enemies;
	public static HashMap<String, Boolean> _truce;
	public static int _user_guild_id;
	public static RallyEvent[] _rally_events;
	

}
