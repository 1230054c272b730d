/*
 * Holds the data for one map tile at world coordinates. A tile is either terrain, when the terrain
 * value is zero or more, or a village whose owner, guild and village details are filled in by the
 * streaming JSON constructor or by the setters. The JSON constructor walks the tile's "character"
 * and "village" objects once and keeps only the fields it recognises. Several getters and
 * setUserId read shared static state in MapConstants (rally events, truce map, enemy, ally and NAP
 * guild lists, the current user id) when they are called, so their results depend on that state
 * being loaded first.
 */
package com.brimevio.valor;

import android.graphics.Point;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class MapTile {

	private String mStringRep;

	private int mWorldCoordX;
	private int mWorldCoordY;

	private boolean mIsUsersVillage;

	/**
	 * -1 marks a non-terrain tile; isTerrain tests for a value of zero or more.
	 */
	private int mTerrain = -1;

	private String mVillageName;
	private int mVillagePoints;
	private int mVillageId;

	private boolean mIsBarbarian = false;
	private int mUserId;

	private boolean mTruceEnabled = false;
	private long mTruceEnabledTS;
	
	private boolean mHasGuild = false;
	/**
	 * Stays -1 unless the parsed "bp" value is exactly 1, so a "bp" of 0 still leaves -1.
	 */
	private int mBegProtection = -1;
	private int mGuildId;

	private int mContinent;

	/**
	 * Filled lazily by getChunkCoords, so it is null until that getter or setChunkCoords runs.
	 */
	private String mChunkCoords;

	private int mTileId;
	private int mUserPoints;
	private String mLogin;
	
	private int mGuildPoints;
	private String mGuildTag;
	private String mGuildName;
	
	private long mExpiration;

	/**
	 * -1 until getRallySymbol finds a matching rally event; the codes 0 to 4 stand for the types
	 * "oa", "os", "ora", "orp" and "ia" in that order.
	 */
	private int mRallySymbol = -1;

	// ------------------------------------- //

	public MapTile() {
		// Coordinates of -1 and a null string representation mark a tile with no position set.
		this.mWorldCoordX = -1;
		this.mWorldCoordY = -1;
		// Expiration starts at the creation time in epoch milliseconds in every constructor.
		this.mExpiration = System.currentTimeMillis();
	}

	/**
	 * String representation constructor.
	 * 
	 * @param x
	 * @param y
	 */
	protected MapTile(int x, int y)  {
		this.mWorldCoordX = x;
		this.mWorldCoordY = y;
		// Non-terrain tiles get "-1" as their string representation, while terrain tiles use their
		// terrain number.
		this.mStringRep = "-1";
		this.mExpiration = System.currentTimeMillis();
	}

	/**
	 * Terrain tile constructor; the string representation is the terrain type.
	 * 
	 * @param x
	 * @param y
	 * @param terrain
	 */
	protected MapTile(int x, int y, int terrain) {
		this.mWorldCoordX = x;
		this.mWorldCoordY = y;
		this.mTerrain = terrain;
		this.mStringRep = Integer.toString(terrain);
		this.mExpiration = System.currentTimeMillis();
	}

	protected MapTile(Point point) {
		this.mWorldCoordX = point.x;
		this.mWorldCoordY = point.y;
		this.mStringRep = "-1";
		this.mExpiration = System.currentTimeMillis();
	}

	/**
	 * Reads the "character" and "village" objects of a tile from the parser.
	 * 
	 * @param worldCoordX
	 * @param worldCoordY
	 * @param tile
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public MapTile(int worldCoordX,
			int worldCoordY,
			JsonParser tile) throws JsonParseException, IOException {

		this.mWorldCoordX = worldCoordX;
		this.mWorldCoordY = worldCoordY;
		this.mExpiration = System.currentTimeMillis();
		
		// The parser must be placed on the tile's START_OBJECT, so the first nextToken lands on a
		// field name; the loop ends at the tile's closing END_OBJECT. Each name is read from the
		// current token and its value is read on the next token.
		while (tile.nextToken() != JsonToken.END_OBJECT) {

			String fieldname = tile.getCurrentName();

			if ("character".equals(fieldname)) {

				// A "character" value that is not an object, such as null, is skipped and no owner
				// fields are set.
				if (tile.nextToken() == JsonToken.START_OBJECT) {
					while (tile.nextToken() != JsonToken.END_OBJECT) {
						fieldname = tile.getCurrentName();

						// Moves from the field name to its value so that getIntValue and getText
						// read the value.
						tile.nextToken();

						if ("bp".equals(fieldname)) {
							int bpvalue = tile.getIntValue();
							if ( bpvalue == 1 )
								this.mBegProtection = 1;
						}

						// User Points
						else if ("total_points".equals(fieldname))
							this.mUserPoints = tile.getIntValue();

						else if ("login".equals(fieldname))
							this.mLogin = tile.getText();

						else if ("user_id".equals(fieldname))
							this.setUserId(tile.getIntValue());

						// Truce flag
						else if ("truce_enabled".equals(fieldname)) {
							int truceValue = tile.getIntValue();
							if ( truceValue == 1 )
								this.mTruceEnabled = true;
						}

						// Guild ID
						else if ("gid".equals(fieldname))
							this.mGuildId = tile.getIntValue();

						// Truce start date
						else if ("truce_enabled_ts".equals(fieldname))
							this.mTruceEnabledTS = PMTime.dateFromServer(tile.getText()).getTime();
						// ------------------- //
						// Guild specific vars //
						// ------------------- //

						else if ("guild_info".equals(fieldname)
								&& tile.getCurrentToken() == JsonToken.START_OBJECT) {

							JsonToken next = tile.nextToken();

							if (next == JsonToken.END_OBJECT) {
								this.mHasGuild = false;
							} else
								this.mHasGuild = true;

							// Each pass reads a field name, moves to its value, stores it, then
							// moves to the next name or END_OBJECT. The guild object's END_OBJECT
							// ends this loop, and the character loop then carries on.
							while (next != JsonToken.END_OBJECT) {

								fieldname = tile.getCurrentName();
								tile.nextToken();

								// Guild Points
								if ("total_points".equals(fieldname))
									this.mGuildPoints = tile.getIntValue();

								// Guild Tag
								else if ("tag".equals(fieldname))
									this.mGuildTag = tile.getText();

								// Guild name
								else if ("name".equals(fieldname))
									this.mGuildName = tile.getText();
								
								next = tile.nextToken();
							}
						}
					}
				}
			} else if ("village".equals(fieldname)) {

				if (tile.nextToken() == JsonToken.START_OBJECT) {

					while (tile.nextToken() != JsonToken.END_OBJECT) {

						fieldname = tile.getCurrentName();

						tile.nextToken();

						// Village name
						if ("city_name".equals(fieldname)) {
							this.mVillageName = tile.getText();
						}
						// Continent
						else if ("continent".equals(fieldname))
							this.mContinent = tile.getIntValue();

						// Village points
						else if ("points".equals(fieldname))
							this.mVillagePoints = tile.getIntValue();

						// Village id
						else if ("id".equals(fieldname))
							this.mVillageId = tile.getIntValue();

						// Is barbarian?
						else if ("is_barbarian".equals(fieldname)) {
							// Only a value of exactly 1 marks a barbarian village; any other
							// number clears the flag.
							this.mIsBarbarian = (tile.getIntValue() == 1) ? true
									: false;
						}
					}
				}
			}
		}
	}

	protected int getRallySymbol() {
		
		RallyEvent[] rallyEvents = MapConstants._rally_events;
		
		// The key has the form "x,y", for example "512,498", and is compared with each event's
		// coords string.
		String coords = "" + this.mWorldCoordX + "," + this.mWorldCoordY;
		
		// Every event is checked, so if several match the same tile, the last one with a known
		// type sets the symbol. The field is not reset first, so a symbol found on an earlier call
		// is returned again when nothing matches now.
		for ( RallyEvent event : rallyEvents ) {
			
			if ( event.coords.equals( coords ) ) {
				String type = event.type;
				
				if ( type.equals("oa") )
					this.mRallySymbol = 0;
				
				else if ( type.equals("os") )
					this.mRallySymbol = 1;
				
				else if ( type.equals("ora") )
					this.mRallySymbol = 2;
				
				else if ( type.equals("orp") )
					this.mRallySymbol = 3;
				
				else if ( type.equals("ia") )
					this.mRallySymbol = 4;
			}
		}
		
		return mRallySymbol;
	}
	
	protected int getWorldCoordX() {
		return this.mWorldCoordX;
	}

	protected int getWorldCoordY() {
		return this.mWorldCoordY;
	}

	/**
	 * Returns: Point(worldcoord_x, worldcoord_y)
	 * 
	 * @return
	 */
	protected Point getCoords() {
		return new Point(this.mWorldCoordX, this.mWorldCoordY);
	}

	/**
	 * Returns a string representation of this tile's current data
	 * 
	 * @return
	 */
	protected String getStringRep() {
		return this.mStringRep;
	}

	protected boolean isTerrain() {
		return this.mTerrain >= 0 ? true : false;
	}

	protected int getTerrainType() {
		return this.mTerrain;
	}

	protected String getVillageName() {
		return this.mVillageName;
	}

	protected int getVillagePoints() {
		return this.mVillagePoints;
	}

	protected int getVillageId() {
		return this.mVillageId;
	}

	protected boolean isBarbarian() {
		return this.mIsBarbarian;
	}

	protected int getUserId() {
		return this.mUserId;
	}

	/**
	 * When the shared truce map has this village's id as a key, its value overwrites the stored
	 * flag, and that value stays in the field after the call. Otherwise the parsed or set value is
	 * returned.
	 */
	protected boolean isTruceEnabled() {
		
		HashMap<String, Boolean> truceMap = MapConstants._truce;
		
		if ( truceMap == null ) {
			return this.mTruceEnabled;
		}
		
		String villageId = Integer.toString(this.getVillageId());
		
		if ( truceMap.containsKey(villageId) ) {
			this.mTruceEnabled = truceMap.get(villageId); 
		}
		
		return this.mTruceEnabled;
	}

	protected int getContinent() {
		return this.mContinent;
	}

	protected String getChunkCoords() {

		// Computed once and cached, so later coordinate changes through the setters do not change
		// the chunk key.
		if (this.mChunkCoords == null) {

			// chunks are 6 tiles wide and high
			int x = this.mWorldCoordX - (this.mWorldCoordX % MapConstants.TILES_ON_SIDE_OF_CHUNK);
			// Rounds each coordinate down to the start of its chunk. With a chunk side of 6, x =
			// 17 gives 17 - 5 = 12. For negative numbers Java's remainder is negative, so -1 gives
			// -1 - (-1) = 0.
			int y = this.mWorldCoordY - (this.mWorldCoordY % MapConstants.TILES_ON_SIDE_OF_CHUNK);

			this.mChunkCoords = "" + x + "," + y;
		}

		return this.mChunkCoords;
	}

	protected int getTileId() {
		return this.mTileId;
	}

	protected long getExpiration() {
		return this.mExpiration;
	}

	protected int getUserPoints() {
		return this.mUserPoints;
	}

	protected String getLogin() {
		return this.mLogin;
	}

	protected boolean hasGuild() {
		return this.mHasGuild;
	}
	
	protected int getGuildPoints() {
		return this.mGuildPoints;
	}

	protected String getGuildTag() {
		return this.mGuildTag;
	}

	protected String getGuildName() {
		return this.mGuildName;
	}
	
	protected int getGuildId() {
		return this.mGuildId;
	}
	
	protected int getBeginnersProtection() {
		return this.mBegProtection;
	}
	
	protected long getTruceEnabledTimestamp() {
		return this.mTruceEnabledTS;
	}

	// ---------- //
	// setters    //
	// ---------- //

	protected void setTerrain(int terrain) {
		this.mTerrain = terrain;
	}

	protected void setVillageName(String name) {
		this.mVillageName = name;
	}

	protected void setVillageId(int id) {
		this.mVillageId = id;
	}

	protected void setWorldCoordX(int mWorldCoordX) {
		this.mWorldCoordX = mWorldCoordX;
	}

	protected void setWorldCoordY(int mWorldCoordY) {
		this.mWorldCoordY = mWorldCoordY;
	}

	protected void setVillagePoints(int mVillagePoints) {
		this.mVillagePoints = mVillagePoints;
	}

	protected void setIsBarbarian(boolean mIsBarbarian) {
		this.mIsBarbarian = mIsBarbarian;
	}

	protected void setUserId(int mUserId) {
		this.mUserId = mUserId;
		// The own-village flag is fixed when the id is set and is not worked out again if
		// MapConstants.user_id changes later.
		this.mIsUsersVillage = ( mUserId == MapConstants.user_id );
	}

	protected boolean isUsersVillage() {
		return this.mIsUsersVillage;
	}

	/**
	 * Convenience method, simply calls {@link #isEnemy(int)}
	 */
	protected boolean isEnemy() {
		// Uses the stored guild id, which is 0 when no "gid" was parsed.
		return isEnemy(getGuildId());
	}

	/**
	 * Convenience method, simply calls {@link #isAlly(int)}
	 */
	protected boolean isAlly() {
		return isAlly(getGuildId());
	}
	
	/**
	 * Convenience method, simply calls {@link #isNap(int)}
	 */
	protected boolean isNap() {
		return isNap(getGuildId());
	}

	protected boolean isEnemy(int guild_id) {

		boolean isEnemy = false;

		// Barbarian villages never count as enemy, ally or NAP, and a list that is not loaded
		// yields false.
		if (this.isBarbarian() || MapConstants._enemies == null)
			return isEnemy;

		for (GuildModel enemys : MapConstants._enemies) {

			// Guild ids in the list are strings parsed on each comparison; a non-numeric id throws
			// NumberFormatException.
			if (guild_id == Integer.parseInt(enemys.getGuildId())) {
				isEnemy = true;
				break;
			}
		}
		return isEnemy;
	}
	
	protected boolean isAlly(int guild_id) {
		boolean isAlly = false;

		// Same rules as isEnemy, checked against the shared ally list.
		if (this.isBarbarian() || MapConstants._allies == null)
			return isAlly;

		for (GuildModel allies : MapConstants._allies) {

			if (guild_id == Integer.parseInt(allies.getGuildId())) {
				isAlly = true;
				break;
			}
		}

		return isAlly;
	}
	
	protected boolean isNap(int guild_id) {
		boolean isNap = false;

		// Same rules as isEnemy, checked against the shared NAP list.
		if (this.isBarbarian() || MapConstants._naps == null)
			return isNap;

		for (GuildModel naps : MapConstants._naps) {

			if (guild_id == Integer.parseInt(naps.getGuildId())) {
				isNap = true;
				break;
			}
		}

		return isNap;
	}

	protected void setTruceEnabled(boolean mTruceEnabled) {
		this.mTruceEnabled = mTruceEnabled;
	}

	protected void setContinent(int mContinent) {
		this.mContinent = mContinent;
	}

	protected void setChunkCoords(String mChunkCoords) {
		this.mChunkCoords = mChunkCoords;
	}

	protected void setTileId(int mTileId) {
		this.mTileId = mTileId;
	}

	protected void setUserPoints(int mUserPoints) {
		this.mUserPoints = mUserPoints;
	}

	protected void setLogin(String mLogin) {
		this.mLogin = mLogin;
	}

	protected void setHasGuild(boolean mHasGuild) {
		this.mHasGuild = mHasGuild;
	}

	protected void setGuildPoints(int mGuildPoints) {
		this.mGuildPoints = mGuildPoints;
	}

	protected void setGuildTag(String mGuildTag) {
		this.mGuildTag = mGuildTag;
	}

	protected void setGuildName(String mGuildName) {
		this.mGuildName = mGuildName;
	}

	protected void setBegProtection(int begProtection) {
		this.mBegProtection = begProtection;
	}

	protected void setGuildId(int mGuildId) {
		this.mGuildId = mGuildId;
	}

	protected void setTruceEnabledTS(long mTruceEnabledTS) {
		this.mTruceEnabledTS = mTruceEnabledTS;
	}

	protected void setExpiration(long mExpiration) {
		this.mExpiration = mExpiration;
	}

	@Override
	public String toString() {

		StringBuilder builder = new StringBuilder();
		// Debug dump of the raw fields; chunk coords and rally symbol show only what earlier
		// getter calls have stored.
		builder.append("X: ").append(mWorldCoordX)
				.append("\nY: ").append(mWorldCoordY)
				.append("\nTerrain:  ").append(mTerrain)
				.append("\nVillageName: ").append(mVillageName)
				.append("\nVillageId: ").append(mVillageId)
				.append("\nVillagePoints: ").append(mVillagePoints)
				.append("\nIsBarbarian: ").append(mIsBarbarian)
				.append("\nUserId: ").append(mUserId)
				.append("\nTruceEnabled: ").append(mTruceEnabled)
				.append("\nContinent: ").append(mContinent)
				.append("\nChunkCoords: ").append(mChunkCoords)
				.append("\nTileId: ").append(mTileId).append("\nUserPoints: ")
				.append(mUserPoints).append("\nLogin: ").append(mLogin)
				.append("\nHasGuild: ").append(mHasGuild)
				.append("\nGuildPoints: ").append(mGuildPoints)
				.append("\nGuildTag: ").append(mGuildTag)
				.append("\nGuildName: ").append(mGuildName)
				.append("\nBegProtection: ").append(mBegProtection)
				.append("\nGuildId: ").append(mGuildId)
				.append("\nTruceEnabled: ").append(mTruceEnabledTS)
				.append("\nExpiration: ").append(mExpiration)
				.append("RallySymbol: ").append(mRallySymbol);

		return builder.toString();
	}
}
