package com.brimevio.valor;

import android.graphics.Bitmap;
import android.graphics.Rect;

import ar.com.hjg.pngj.PngReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Map state for the saved world: city, player and guild models keyed by "x,y" strings or id
 * strings, the world, segment and continent sizes, the time each segment was last loaded, and
 * terrain per coordinate.
 */
public class MapModel extends Model {

	/**
	 * Each pixel of an image chunk row holds two little-endian 32 bit values, city data and then
	 * the owner's user id, so pixel n starts at byte n * 8.
	 */
	public static final int BYTES_PER_COORDINATE = 8;
	
	//--------------------------------------------------------------------------
	// Properties
	//--------------------------------------------------------------------------
	
	public static final String CITIES = "mCities";
	public static final String PLAYERS = "mPlayers";
	public static final String GUILDS = "mGuilds";

	public static final String WORLD_WIDTH = "mWorldWidth";
	public static final String WORLD_HEIGHT = "mWorldHeight";
	
	public static final String SEGMENT_WIDTH = "mSegmentWidth";
	public static final String SEGMENT_HEIGHT = "mSegmentHeight";

	public static final String CONTINENT_WIDTH = "mContinentWidth";
	public static final String CONTINENT_HEIGHT = "mContinentHeight";
	
	public static final String SEGMENTS_UPDATED = "mSegmentsUpdated";

	public static final String TERRAIN = "mTerrain";
	
	//--------------------------------------------------------------------------
	// Public fields
	//--------------------------------------------------------------------------
	
	public Bitmap mBitmap;

	//--------------------------------------------------------------------------
	// Serialization
	//--------------------------------------------------------------------------
	
	/**
	 * Private serial version identifier.
	 */
	private static final long serialVersionUID = -6707025666285352441L;

	//--------------------------------------------------------------------------
	// Mapping
	//--------------------------------------------------------------------------
	
	private static Map<String, String> MAPPING;
	
	/**
	 * Unlike MAPPING this is per instance, so every model builds and keeps its own default
	 * containers.
	 */
	private Map<String, Object> PROPERTIES;
	
	//--------------------------------------------------------------------------

	@Override
	public Map<String, String> mapping() {
		// No property is renamed here, so the mapping is empty; it is built once and shared by all
		// instances.
		if (MAPPING == null) {
			Map<String, String> mapping = new HashMap<String, String>();
			MAPPING = Collections.unmodifiableMap(mapping);
		}
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() {
		// These defaults must match the fallbacks passed to getMapConfig in performUpdate;
		// isOldMap treats the 500 x 500 default as the old map.
		if (PROPERTIES == null) {
			Map<String, Object> properties = new HashMap<String, Object>();
			
			properties.put(CITIES, new HashMap<String, MapCityModel>());
			properties.put(PLAYERS, new HashMap<String, MapPlayerModel>());
			properties.put(GUILDS, new HashMap<String, MapGuildModel>());
			
			properties.put(WORLD_WIDTH, Integer.valueOf(500));
			properties.put(WORLD_HEIGHT, Integer.valueOf(500));

			properties.put(SEGMENT_WIDTH, Integer.valueOf(250));
			properties.put(SEGMENT_HEIGHT, Integer.valueOf(250));

			properties.put(CONTINENT_WIDTH, Integer.valueOf(100));
			properties.put(CONTINENT_HEIGHT, Integer.valueOf(100));
			
			properties.put(SEGMENTS_UPDATED, new HashMap<Coordinate, Long>());

			properties.put(TERRAIN, new HashMap<Coordinate, Integer>());
			
			PROPERTIES = Collections.unmodifiableMap(properties);
		}
		return PROPERTIES;
	}

	//--------------------------------------------------------------------------
	// Life cycle
	//--------------------------------------------------------------------------
	
	public MapModel() {
		super();
	}
	
	public MapModel(String identifier) {
		super(identifier);
	}
	
	//--------------------------------------------------------------------------
	// Update
	//--------------------------------------------------------------------------

	public int getMapConfig(HashMap<String, Object> map, String key, String backup, int defaultValue) {
		// The key wins over the backup only when it is present; a zero from either counts as unset
		// and yields the default. For example {"length":800} gives 800, but
		// {"width":0,"length":800} gives 500. Fractional numbers are truncated, and a non-number
		// value throws ClassCastException.
		Number value = (key == null ? null : (Number)map.get(key)),
			num2 = (backup == null ? null: (Number)map.get(backup));
		Number chosen = (value == null ? num2 : value);
		int num = (chosen == null ? 0 : chosen.intValue());
		if (num == 0) {
			num = defaultValue;
		}
		return num;
	}
	
	@Override
	protected boolean performUpdate(Map<String, Object> values) {
		boolean result = super.performUpdate(values);

		// Without a "map" entry all sizes keep their current values.
		HashMap<String, Object> map = (HashMap<String, Object>)values.get("map");
		
		if (map != null) {
			// "|=" does not short-circuit, so every size is written and the result is true if any
			// one changed. A single "length" key sets both width and height.
			result |= setProperty(WORLD_WIDTH, getMapConfig(map, "width", "length", 500));
			result |= setProperty(WORLD_HEIGHT, getMapConfig(map, "height", "length", 500));
			
			result |= setProperty(SEGMENT_WIDTH, getMapConfig(map, "segment_width", "segment_length", 250));
			result |= setProperty(SEGMENT_HEIGHT, getMapConfig(map, "segment_height", "segment_length", 250));
			
			result |= setProperty(CONTINENT_WIDTH, getMapConfig(map, "continent_width", "continent_length", 100));
			result |= setProperty(CONTINENT_HEIGHT, getMapConfig(map, "continent_height", "continent_length", 100));
		}
		
		return result;
	}

	@Override
	public String getCacheFilename() {
		// One cache file per saved world id, e.g. "map_" followed by the id.
		return getCacheFilename(ValorApplication.getSavedWID());
	}
	
	public static String getCacheFilename(String wid) {
		return "map_" + wid;
	}

	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------
	
	public boolean isOldMap() {
		int width = ((Number)getProperty(WORLD_WIDTH)).intValue(),
			height = ((Number)getProperty(WORLD_HEIGHT)).intValue();
		
		// Only an exact 500 x 500 world counts, which is also what a map never configured by the
		// server reports.
		return width == 500 && height == 500;
	}
	
	/**
	 * Accepts only "x,y" in decimal with 0 <= x < width and 0 <= y < height. "3, 4" fails because
	 * " 4" does not parse, and "3," fails because split drops the trailing empty token.
	 */
	public boolean isValidCoordinate(String coordinate) {
		boolean result = false;
		
		if (coordinate != null) {
			String[] tokens = coordinate.split(",");
			
			if (tokens.length == 2) {
				int x = -1, y = -1;
				
				try {
					x = Integer.parseInt(tokens[0]);
					y = Integer.parseInt(tokens[1]);
					
                    result = 
						(x >= 0 && x < ((Number)getProperty(WORLD_WIDTH)).intValue()) &&
						(y >= 0 && y < ((Number)getProperty(WORLD_HEIGHT)).intValue());
				} catch (Exception e) {
					/* Ignore */
				}
			}
		}
		
		return result;
	}
	
	public boolean isValidUserId(String id) {
		return (id != null && id.length() > 0);
	}
	
	public boolean isValidGuildId(String id) {
		return (id != null && id.length() > 0);
	}
	
	/**
	 * Retrieves the map city model that corresponds to the specified 
	 * coordinate.  If the model didn't exist, and shouldCreate is true, a 
	 * model will be created and set for the coordinate.
	 */
	public MapCityModel cityModelForCoordinate(String coordinate, boolean shouldCreate) {
		MapCityModel model = null;
		
		/* First check to make sure that this coordinate is valid, there's no
		 * point in trying to hit the cache for an invalid coordinate.
		 */
		if (!isValidCoordinate(coordinate)) {
			model = null;
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String, MapCityModel> cities = (HashMap<String, MapCityModel>)getProperty(CITIES);

			/* Retrieve the model from the cache */
			model = cities.get(coordinate);
			
			/* If the model wasn't available and we are to create one, then create one and add
			 * it to the cache dictionary.
			 */
			if (model == null && shouldCreate) {
				// The model is stored under the exact string given, so "03,4" and "3,4" both pass
				// validation but are separate entries; image updates always use the unpadded form.
				model = new MapCityModel();
				cities.put(coordinate, model);
			}
		}
		
		return(model);
	}
	
	public MapCityModel cityModelForCoordinate(String coordinate) {
		return cityModelForCoordinate(coordinate, false);
	}
	
	/**
	 * Retrieves the map player model that corresponds to the specified 
	 * user identifier.  If the model didn't exist, and shouldCreate is true, a
	 * model will be created and set for the user identifier.
	 */
	public MapPlayerModel playerModelForUserId(String userId, boolean shouldCreate) {
		MapPlayerModel model = null;
		
		/* First check to make sure that this user id is valid, there's no
		 * point in trying to hit the cache for an invalid user id.
		 */
		if (!isValidUserId(userId)) {
			model = null;
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String, MapPlayerModel> players = (HashMap<String, MapPlayerModel>)getProperty(PLAYERS);

			/* Retrieve the model from the cache */
			model = players.get(userId);

			/* If the model wasn't available and we are to create one, then create one and add
			 * it to the cache dictionary.
			 */
			if (model == null && shouldCreate) {
				model = new MapPlayerModel();
				players.put(userId, model);
			}
		}
		
		return(model);
	}
	
	public MapPlayerModel playerModelForUserId(String userId) {
		return playerModelForUserId(userId, false);
	}
	
	/**
	 * Retrieves the map guild model that corresponds to the specified 
	 * guild identifier.  If the model didn't exist, and shouldCreate is true, a 
	 * model will be created and set for the guild identifier.
	 */
	public MapGuildModel guildModelForGuildId(String guildId, boolean shouldCreate) {
		MapGuildModel model = null;
		
		/* First check to make sure that this guild id is valid, there's no
		 * point in trying to hit the cache for an invalid guild id.
		 */
		if (!isValidGuildId(guildId)) {
			model = null;
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String, MapGuildModel> guilds = (HashMap<String, MapGuildModel>)getProperty(GUILDS);

			/* Retrieve the model from the cache */
			model = guilds.get(guildId);
			
			/* If the model wasn't available and we are to create one, then create one and add
			 * it to the cache dictionary.
			 */
			if (model == null && shouldCreate) {
				model = new MapGuildModel();
				guilds.put(guildId, model);
			}
		}
		
		return(model);
	}
	
	public MapGuildModel guildModelForGuildId(String guildId) {
		return guildModelForGuildId(guildId, false);
	}

	public boolean updateCityModelForCoordinate(String coordinate, HashMap<String, Object> values, long timestamp) {
		MapCityModel model;

		/* Attempt to retrieve the city model for the specified coordinate, and create it when
		 * it's not found, then update it.
		 */
		
		if (coordinate == null) {
			return false;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<String, MapCityModel> map = (HashMap<String, MapCityModel>)getProperty(CITIES); 
		
		// Only a coordinate that isValidCoordinate accepts produces a model here; any other
		// returns false.
		model = cityModelForCoordinate(coordinate, true);
		
		return model != null && model.performUpdate(values, timestamp);
	}
	
	public boolean updatePlayerModelForUserId(String userId, HashMap<String, Object> values, long timestamp) {
		MapPlayerModel model;
		
		/* Attempt to retrieve the player model for the specified user id,
		 * and create it when it's not found, then update it.
		 */

		if (userId == null) {
			return false;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<String, MapPlayerModel> map = (HashMap<String, MapPlayerModel>)getProperty(PLAYERS); 

		// Only a non-empty user id produces a model here, so callers must pass one.
		model = playerModelForUserId(userId, true);
		
		return model.performUpdate(values, timestamp);
	}
	
	public boolean updateGuildModelForGuildId(String guildId, HashMap<String, Object> values, long timestamp) {
		MapGuildModel model;
		
		/* Attempt to retrieve the guild model for the specified guild id,
		 * and create it when it's not found, then update it.
		 */

		if (guildId == null) {
			return false;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<String, MapGuildModel> map = (HashMap<String, MapGuildModel>)getProperty(GUILDS); 

		// Only a non-empty guild id produces a model here, so callers must pass one.
		model = guildModelForGuildId(guildId, true);
		
		return model.performUpdate(values, timestamp);
	}
	
	public boolean updateModelsForImageChunk(Coordinate origin, PngReader mapDataChunk, long timestamp) {
		boolean result = false;
		int width = (Integer)getProperty(SEGMENT_WIDTH),
			height = (Integer)getProperty(SEGMENT_HEIGHT);
		
		// Covers one whole segment, with right and bottom exclusive. For example, origin (250,0)
		// with 250 x 250 segments gives Rect(250,0,500,250).
		Rect rect = new Rect(origin.x, origin.y, origin.x + width, origin.y + height);
		
		result = updateModelsForImageRect(origin, rect, mapDataChunk, timestamp);
		
		return result;
	}
	
	public boolean updateModelsForImageRect(Coordinate origin, Rect rect, PngReader mapDataChunk, long timestamp) {
		boolean result = false;
		long time;
		
		if (origin == null || mapDataChunk == null || rect.isEmpty()) {
			return false;
		}
		
		@SuppressWarnings("unchecked")
		HashMap<Coordinate, Number> map = (HashMap<Coordinate, Number>)getProperty(SEGMENTS_UPDATED);
		
		// Chunks are applied per segment origin, and only when strictly newer; a chunk with the
		// same timestamp is ignored. The time is recorded before decoding begins.
		time = (map.containsKey(origin) ? map.get(origin).longValue() : 0L); 
		
		if (time < timestamp) {
			map.put(origin, timestamp);
			updateModelsForImageData(origin, rect, mapDataChunk, timestamp);
			result = true;
		}
		
		return result;
	}
	
	public void updateModelsForImageData(Coordinate origin, Rect rect, PngReader mapDataChunk, long timestamp) {
		if (rect.isEmpty()) {
			return;
		}
		
		for (int y = rect.top; y < rect.bottom; y++) {
			// Image rows are relative to the segment, so row 0 is origin.y.
			byte[] data = mapDataChunk.readRowByte(null, y - origin.y);
			
			for (int x = rect.left; x < rect.right; x++) {
				// For example, x = origin.x + 3 reads bytes 24 to 31 of the row.
				int offset = (x - origin.x) * MapModel.BYTES_PER_COORDINATE,
					b0, b1, b2, b3, b4, b5, b6, b7,
					city, user;
				byte[] bytes = new byte[MapModel.BYTES_PER_COORDINATE];
				
				// Pixels past the end of the row are skipped, so a rect wider than the image does
				// no harm.
				if (offset + bytes.length > data.length) {
					continue;
				}
				
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = data[offset + i];
				}

				/* Two little-endian 32 bit values: city data, then owner user id */
				b0 = (bytes[0] & 0x000000FF);
				b1 = (bytes[1] & 0x000000FF) << 8;
				b2 = (bytes[2] & 0x000000FF) << 16;
				b3 = (bytes[3] & 0x000000FF) << 24;

				b4 = (bytes[4] & 0x000000FF);
				b5 = (bytes[5] & 0x000000FF) << 8;
				b6 = (bytes[6] & 0x000000FF) << 16;
				b7 = (bytes[7] & 0x000000FF) << 24;

				// Masking each byte stops sign extension; only the top byte can make the sum
				// negative, e.g. FF FF FF FF gives a user id of -1.
				city = b0 + b1 + b2 + b3;
				user = b4 + b5 + b6 + b7;
								
				updateModelFromImageData(new Coordinate(x, y), city, user, timestamp);
			}
		}
	}
	
	public void updateModelFromImageData(Coordinate coordinate, int cityData, int userId, long timestamp) {
		MapCityModel cityModel = null;
		MapPlayerModel userModel = null;
		int cityTier = 0;
		// The unpadded "x,y" form used as the key for the cities map.
		String coordinateString = new StringBuilder().
				append(coordinate.x).
				append(",").
				append(coordinate.y).
				toString();

		/* Check for no village or invalid tier (which 
		 * should be 1-5), defaulting to no-tier.
		 */
		if (cityData != 0xFFFF) { 
			// Bits 0-3 hold the tier, bits 4-25 the guild id, bit 26 beginner's protection, bit 27
			// truce and bit 28 the non-savage flag. For example, 0x10000023 gives tier 3, guild 2,
			// not savage.
			cityTier = cityData & 0x00000F;
			if (cityTier < 1 || cityTier > 5) {
				cityTier = 0;
			}
		}

		// Tier 0 writes nothing, and an existing city model at this coordinate is left as it was.
		if (cityTier > 0) {
			/* If we have a city tier, we can now proceed to update the
			 * city model for the coordinate in question.  The owner is
			 * only set when the owner's user id is non-zero.
			 */
			if ((cityModel = cityModelForCoordinate(coordinateString, true)) != null) {
				if (cityModel.shouldUpdate(timestamp)) {
					cityModel.setProperty("mCityTier", Integer.valueOf(cityTier));
					
					// A clear bit 28 marks the city as savage.
					if ((cityData & 0x010000000) == 0) {
						cityModel.setProperty("mIsSavage", Integer.valueOf(1));
					} else {
						cityModel.setProperty("mIsSavage", Integer.valueOf(0));
					}
					
					// A zero owner leaves any previously stored owner untouched. The owner id is
					// written as a signed decimal string.
					if (userId != 0) {
						String string = Integer.valueOf(userId).toString();
	
						cityModel.setProperty("mOwnersUserId", string);						
						
						if ((userModel = playerModelForUserId(string, true)) != null) {
							if (userModel.shouldUpdate(timestamp)) {
							
								// Protection and truce bits are read only for non-savage cities, and only
								// they stamp the player, so that a savage city of his read first doesn't
								// keep his other cities from setting those bits.
								if ((cityData & 0x010000000) != 0) {
									userModel.setProperty(MapPlayerModel.HAS_BEGINNERS_PROTECTION, (cityData & 0x004000000) != 0 ? 1 : 0);
									userModel.setProperty(MapPlayerModel.HAS_TRUCE, (cityData & 0x008000000) != 0 ? 1 : 0);
									userModel.setProperty(MapPlayerModel.LAST_UPDATED, timestamp);
								}	
								
								int guildId = (cityData & 0x03FFFFF0) >> 4;  						
								// Both 0 and the all-ones 22 bit value mean no guild and are
								// stored as "-1", which hasGuild reads as false.
								if (guildId == 0 || guildId == 0x003FFFFF) {
									guildId = -1;
								}
								
								string = Integer.valueOf(guildId).toString();
								userModel.setProperty(MapPlayerModel.GUILD_ID, string);
							}
						}
					} 
					
					// Stamped after the owner is updated.
					cityModel.setProperty(UpdatedModel.LAST_UPDATED, timestamp);
				}
			}
		}
	}
	/**
	 * Terrain always starts at (0,0). Returns false for a missing or zero-sized bitmap.
	 */
	public boolean updateModelsForTerrain(Bitmap terrainData) {
		boolean result = false;
		
		if (terrainData != null) {
			int w = terrainData.getWidth();
			int h = terrainData.getHeight();
			
			if (w > 0 && h > 0) {
				int d[] = new int[w*h];
				terrainData.getPixels(d, 0, w, 0, 0, w, h);
				
				updateModelsForTerrainData(new Coordinate(0, 0), d, w, h);
				result = true;
			}
		}
		
		return result;
	}
	
	public void updateModelsForTerrainData(Coordinate origin, int d[], int w, int h) {
		@SuppressWarnings("unchecked")
		HashMap<Coordinate, Integer> terrain = (HashMap<Coordinate, Integer>)getProperty(TERRAIN);
		
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y*w + x,
					terrainType = -1,
					p = d[i] & 0x000000FF;

				Coordinate coordinate = new Coordinate(origin.x + x, origin.y + y);
				
				/* Skip background color */  
				if (p == 0x00FF) { continue; }
				
				/* Field types 0-3 are used as they are. */
				if (p >= 0 && p <= 3) {
					// Values 4-9, 0x31, 0x59-0x63, 0xDC-0xFE and any unlisted value inside the two
					// border bands leave terrainType at -1. The terrain entry for those
					// coordinates is not changed.
					terrainType = p;
				} else if (p >= 0x0A && p <= 0x30) {
					// Go through each mountain border 
					switch (p) {
					case 0x0C:
						terrainType = 0;
						break;
					case 0x16:
						terrainType = 3;
						break;
					case 0x20:
						terrainType = 4;
						break;
					case 0x2A:
						terrainType = 6;
						break;
					}
				} else if (p >= 0x32 && p <= 0x58) {
					// Go through each lake border
					switch (p) {
					case 0x34:
						terrainType = 1;
						break;
					case 0x3E:
						terrainType = 2;
						break;
					case 0x48:
						terrainType = 5;
						break;
					case 0x52:
						terrainType = 7;
						break;
					}
				} else if (p >= 0x64 && p < 0xDC) {
					/* Types from 0x64-0xDB are kept as they are. */
					terrainType = p;
				}
			
				if (terrainType >= 0) {
					terrain.put(coordinate, Integer.valueOf(terrainType));
				}
			}
		}
	}
	
	/**
	 * A segment never loaded has time 0 and is always expired; a null segment never is. Stored
	 * timestamps must be epoch milliseconds like currentTimeMillis, with 15 minutes being 900000
	 * ms.
	 */
	public boolean isSegmentExpired(Coordinate segment) {
		boolean result;
		
		if (segment == null) {
			return false;
		} else {
			long t = System.currentTimeMillis(),
				 d = 0L;
			Number dateValue;
			
			@SuppressWarnings("unchecked")
			HashMap<Coordinate, Number> segments = (HashMap<Coordinate, Number>)getProperty(MapModel.SEGMENTS_UPDATED);
			
			if ((dateValue = segments.get(segment)) != null) {
				d = dateValue.longValue();
			}

			result = (t - d) > MapConstants.SEGMENT_EXPIRATION_TIME; /* 15 minutes */
		}
		return result;
	}

}
