/*
 * Holds the drawing state of one on-screen map cell: icon indices for terrain, building, flag,
 * rally, truce and beginner protection, plus its world coordinates. Tiles are reused: reset moves
 * a tile to new coordinates and clears its state. modifyTile fills the state from a MapTile whose
 * coordinates match, letting the application's map, city and player models override that tile's
 * own data. Tier lookup uses a point-threshold table shared by all tiles through setPointMap, and
 * -1 marks an index field as cleared.
 */
package com.brimevio.valor;

import android.graphics.Point;

import java.util.HashMap;

	public class MapScreenTile {
		
		private static int NUMBER_DIPLOMACIES = 5;
		/**
		 * Building icon indices come in blocks of NUMBER_TIERS per diplomacy state.
		 */
		public static final int NUMBER_TIERS = 5;
		
		private boolean mIsBarbarian;
		private boolean mHasGuild;

		/**
		 * 0 on the old map until the tile is modified; 1 on the new map and after any modifyTile
		 * call.
		 */
		public int grass;
		public int building;
		public int flag;
		public int rally;
		public boolean truce;
		public int beginnersProtection;
		public float x;
		public float y;
		public int mountain;
		public int selector;
		public int regionDivider;
		/**
		 * Terrain index chosen by the switch in modifyTile, or -1 when the cell is not terrain.
		 */
		public int mTerrain;

		private int worldCoordX, worldCoordY;
		
		private MapTile mMapTile;
		private String stringRep;
		
		/**
		 * Read by modifyTile but set only by checkAbandonedStatus and cleared by reset. Call
		 * checkAbandonedStatus before modifyTile for it to apply.
		 */
		private boolean mIsAbandoned;


		/**
		 * Point thresholds shared by all tiles; while null, getTierFromPoints returns 0.
		 */
		private static int[] sPointMap;
		
		private int mVillageID;
		
		/**
		 * Leaves the coordinates at -1, stringRep null and regionDivider -1; unlike the (x, y)
		 * constructor it computes no divider.
		 */
		public MapScreenTile(){
			mTerrain = -1;
			mIsAbandoned = false;
			mIsBarbarian = false;
			mHasGuild = false;
			
			grass = 0;
			building = -1;
			flag = -1;
			rally = -1;
			truce = false;
			beginnersProtection = -1;
			mountain = -1;
			selector = -1;
			regionDivider = -1;
			
			worldCoordX = worldCoordY = -1;
			setInitialDisplay();
		}

		public MapScreenTile(int x, int y){
			
			mTerrain = -1;
			mIsAbandoned = false;
			mIsBarbarian = false;
			mHasGuild = false;
			
			grass = 0;
			building = -1;
			flag = -1;
			rally = -1;
			truce = false;
			beginnersProtection = -1;
			mountain = -1;
			selector = -1;
			
			worldCoordX = x;
			worldCoordY = y;
			setInitialDisplay();
			setRegionDivider();
			stringRep = "-1"; // for a blank tile
		}
		
		public static void setPointMap(int[] villagePointMapping) {
			sPointMap = villagePointMapping;
		}
		
		/**
		 * Sets grass by map kind. On the new map only, it fills the tile at once when its
		 * coordinates equal the player's city coordinates, using the stored MapTile or a fresh one
		 * at this position so the coordinate check in modifyTile passes.
		 */
		private void setInitialDisplay() {
			ValorApplication app = ValorApplication.getApplication();
			MapModel mapModel = app.getMapModel();
			
			grass = mapModel.isOldMap()?0:1;
			
			// on the new map, fill in the tile right away if it holds the player's city
			if (!mapModel.isOldMap()){
				String coords = this.worldCoordX + "," + this.worldCoordY;
				Object cityCoords = ValorApplication.getApplication().getCityModel().getProperty("mCoords");
				if (coords.equals(cityCoords)) {
					MapTile mt = mMapTile;
					if(mt == null){
						mt = new MapTile(new Point(worldCoordX, worldCoordY));
						
					}
					
					modifyTile(mt);
				}
			}
		}
		
		/**
		 * Clears the layer indices for reuse at new coordinates. mMapTile is dropped before
		 * setInitialDisplay, so a player's-city cell is rebuilt from a fresh MapTile. truce,
		 * mIsBarbarian and mHasGuild keep their previous values unless setInitialDisplay calls
		 * modifyTile.
		 */
		public void reset(int x, int y) {
			worldCoordX = x;
			worldCoordY = y;
			mIsAbandoned = false;

			setRegionDivider();
			
			building = -1;
			flag = -1;
			rally = -1;
			mountain = -1;
			selector = -1;
			mTerrain = -1;
			mMapTile = null;
			beginnersProtection = -1;
			setInitialDisplay();
		}
		
		public void destroyTile() {
			mMapTile = null;
		}
		
		/**
		 * x divisible by 100 with y%100 == 99 gives 2, only x divisible by 100 gives 0, only y%100
		 * == 99 gives 1, and anything else gives -1; so (200, 399) gives 2 and (13, 99) gives 1.
		 */
		private void setRegionDivider(){
			if(this.worldCoordX % 100 == 0){
				if(this.worldCoordY % 100 == 99)
					regionDivider = 2;
				else
					regionDivider = 0;
			}
			else if(this.worldCoordY % 100 == 99)
				regionDivider = 1;
			else
				regionDivider = -1;
		}
		
		public String toString() {
			return "Coords: " + worldCoordX + ", " + worldCoordY + " | " + mMapTile;
		}
		
		/**
		 * Scans the thresholds from the last down and returns one plus the index of the first one
		 * strictly exceeded. With {100, 500, 2000}, 600 passes index 1 and returns 2, while
		 * exactly 100 exceeds none and returns 0; non-positive points also give 0.
		 */
		public static int getTierFromPoints(int points) {
			int tier = 0;
			
			if (sPointMap == null || points <= 0){
				return tier;
			}
			
			for (int i = sPointMap.length - 1; i >= 0; i--) {
				if (points > sPointMap[i]) { 
					return i + 1;  // highest tier that points are greater than
				}
			}
			return tier;
		}
		
		/**
		 * Refreshes the flag from the city model at these coordinates; with no model, the previous
		 * value is returned unchanged. The property must be a non-null Boolean, or unboxing fails.
		 */
		public boolean checkAbandonedStatus(){
			String coords = this.worldCoordX + "," + this.worldCoordY;
			
			ValorApplication app = ValorApplication.getApplication();
			MapModel mapModel = app.getMapModel();
			MapCityModel mm = mapModel.cityModelForCoordinate(coords);
			
			if (mm != null) {
				mIsAbandoned = (Boolean)mm.getProperty("mIsAbandoned");
			}
			
			return mIsAbandoned;
		}
		
		
		public boolean modifyTile(){
			return modifyTile(mMapTile);
		}
		
		/**
		 * When mt is null or lies elsewhere, it only sets grass to 1 and returns false. Otherwise
		 * it keeps mt and returns true after choosing one of three outcomes: terrain, a village
		 * building, or an empty cell.
		 */
		public boolean modifyTile(MapTile mt) {
			boolean ret = false;
			grass = 1;
			
			if(mt != null && mt.getWorldCoordX() == worldCoordX && mt.getWorldCoordY() == worldCoordY){
				this.mMapTile = mt;
				
				boolean isTerrain = mt.isTerrain();
				int terrain = mt.getTerrainType();
				Coordinate coord = new Coordinate(worldCoordX, worldCoordY);
				
				String coords = this.worldCoordX + "," + this.worldCoordY;
				
				
				ValorApplication app = ValorApplication.getApplication();
				MapModel mapModel = app.getMapModel();
				
				// On the new map, the terrain table in the map model decides terrain, replacing
				// what the MapTile says.
				if (!mapModel.isOldMap()) {
					HashMap<Coordinate,Number> terrainRegion = (HashMap<Coordinate,Number>)mapModel.getProperty("mTerrain");
					
					Number terrainType = terrainRegion.get(coord);
					isTerrain = (terrainType != null);
					if (isTerrain){
						terrain = terrainType.intValue();
					}
				}

				int vid = mt.getVillageId();
				int points = mt.getVillagePoints();
				int guildId = mt.getGuildId();
				boolean barb = mt.isBarbarian();
				boolean flag = mt.isUsersVillage();
				boolean hasGuild = mt.hasGuild();
				boolean savage = false;
				boolean truce = false;
				// Truce comes from the MapTile only on the old map; on the new map only a player
				// model can set it.
				if(mapModel.isOldMap()) {
					truce = mt.isTruceEnabled();
				}
				int beginnerProt = mt.getBeginnersProtection();
				int tier = getTierFromPoints(points);
				String playerId = null;
				MapCityModel mm = mapModel.cityModelForCoordinate(coords);
				CityModel cm = app.getCityModel();
				
				Object cityCoords = cm.getProperty("mCoords");
				int specialTileID;
					
				// check to see if its the players city
				if(coords.equals(cityCoords)){
					// For the player's own city, the city model stands in for the map city model
					// and the owner is forced to the current user. The guild id comes from the
					// user's guild model when it has one.
					mm = cm;
					playerId = String.valueOf(MapConstants.user_id);
					flag = true;
					beginnerProt = ((Boolean)mm.getProperty("mBeginnersProtection"))?1:0;
					
					String userGuildId = app.getUser_2().getGuildModel().getGuildId();
					if(userGuildId != null)
						guildId = Integer.parseInt(userGuildId);
					
				}
				
				// A city model overrides the tier, village id, savage and barbarian values taken
				// from the MapTile. An owner id read from the model is used only when the
				// player's-city branch set none.
				if(mm != null) {
					
					tier = mm.getTier();

					vid = (Integer.parseInt((String)mm.getProperty("mVID")));
					savage = mm.isSavage();
					barb = mm.isBarbarian();
					
					if(playerId == null)
						playerId = ((String)mm.getProperty("mOwnersUserId"));
					
					// Only a positive owner id looks up the player, which then supplies the guild,
					// beginner protection (always 0 for savage cities) and truce (any positive
					// mHasTruce).
					if(playerId != null && Integer.parseInt(playerId) > 0) {
						flag = (Integer.parseInt(playerId) == MapConstants.user_id) ? true: false;
						MapPlayerModel pm = mapModel.playerModelForUserId(playerId);
						
						if(pm != null) {
							hasGuild = pm.hasGuild();
							
							if(hasGuild == true) {
								guildId = Integer.parseInt((String)pm.getProperty("mGuildId"));
							}
							
							beginnerProt =  savage?0:(Integer)pm.getProperty("mHasBeginnerProtection");
							truce = ((Integer)pm.getProperty("mHasTruce") > 0) ? true : false;
						}
					}
				
				}
				
				
				
				if(isTerrain) {
					ret = true;
					// map the terrain code to a terrain tile index
					switch(terrain) {
						// Codes 0 to 3 keep their value and 12, 22 through 82 map to 4 through 11,
						// so 42 becomes 7. Any other code yields -1 while the cell still counts as
						// terrain.
						case 0: {
							specialTileID = 0;
							break;
						}
						case 1:  {
							specialTileID = 1;
							break;
						}
						case 2:  {
							specialTileID = 2;
							break;
						}
						case 3:  {
							specialTileID = 3;
							break;
						}
						case 12:  {
							specialTileID = 4;
							break;
						}
						case 22: {
							specialTileID = 5;
							break;
						}
						case 32: {
							specialTileID = 6;
							break;
						}
						case 42: {
							specialTileID = 7;
							break;
						}
						case 52: {
							specialTileID = 8;
							break;
						}
						case 62: {
							specialTileID = 9;
							break;
						}
						case 72: {
							specialTileID = 10;
							break;
						}
						case 82: {
							specialTileID = 11;
							break;
						}
						default: {
							specialTileID = -1;
							break;
						}
					}
					
					// Terrain hides any village layers, so all of them are cleared.
					this.mTerrain = specialTileID;
					this.building = -1;
					this.flag = -1;
					this.rally = -1;
					mIsBarbarian = false;
					mHasGuild = false;
					this.truce = false;
					this.beginnersProtection = -1;
					
				} else if(!mIsAbandoned && tier > 0){
					// Reached only for a non-abandoned cell with a tier above 0; the village id is
					// kept for getVillageID.
					ret = true;
					this.mTerrain = -1;
					mVillageID = vid;
					
					setBuilding(tier,
							barb,
							guildId,
							flag,
							mt.isAlly(guildId),
							mt.isEnemy(guildId),
							mt.isNap(guildId),
							mt.getRallySymbol(),
							truce,
							beginnerProt,
							hasGuild,
							savage
						);
				}
				else{
					// An abandoned or zero-tier cell shows no building and is still reported as
					// handled.
					ret = true;
					this.mTerrain = -1;
					this.building = -1;
					this.flag = -1;
					this.rally = -1;
					mIsBarbarian = false;
					mHasGuild = false;
					this.truce = false;
					this.beginnersProtection = -1;
				}
			}
			return ret;
		}
		
		
		/**
		 * The icon index is tier - 1 plus a diplomacy offset in steps of five, checked as
		 * barbarian 0, ally 15, NAP 20, enemy 25, own guild 10 (matching id above 0), then other
		 * 5. Savage non-barbarian cities add 25 more, so a tier 3 ally gives 17 and a savage tier
		 * 3 city with no other match gives 32.
		 */
		private void setBuilding(	int tier,
									boolean isBarb,
									int guildId,
									boolean isUsersVillage,
									boolean isAlly,
									boolean isEnemy,
									boolean isNap,
									int rallySymbol,
									boolean hasTruce,
									int beginnersProtection,
									boolean sameGuild,
									boolean isSavage)
		{
			this.building = (tier > 0 ? tier - 1 : 0);
			
			// offset the icon index by diplomacy state
			if (isBarb){
				building += 0;
			}
			else if(isAlly){
				building += 15;
			}
			else if(isNap){
				building += 20;
			}
			else if(isEnemy){
				building += 25;
			}
			else if(guildId == MapConstants._user_guild_id && guildId > 0){
				building += 10;
			}
			else{
				building += 5;
			}
			
			if(isSavage && !isBarb){
				building += NUMBER_TIERS * NUMBER_DIPLOMACIES;
			}
						
			mIsBarbarian = isBarb;
			// The guild marker needs both a non-negative guild id and the hasGuild value passed in
			// as sameGuild.
			mHasGuild = (guildId >= 0) && sameGuild;
			
			this.flag = isUsersVillage?0:-1;
			this.rally = rallySymbol;
			this.truce = hasTruce;
			// Only an input of exactly 1 shows protection, as index 0.
			this.beginnersProtection = (beginnersProtection == 1) ? 0 : -1;
		}
		
		public String getStringCoords() {
			return String.format("%d,%d", worldCoordX, worldCoordY);
		}
		
		public Point getCoords() {
			return new Point(worldCoordX, worldCoordY);
		}
		
		/**
		 * Returns "-1" for tiles built with coordinates and null for the default constructor; no
		 * method here changes it.
		 */
		public String getType() {
			return stringRep;
		}
		
		public boolean isBarbarian(){
			return mIsBarbarian;
		}
		
		public boolean hasGuild(){
			return mHasGuild;
		}
		
		public int getWorldCoordX() {
			return worldCoordX;
		}
		
		public int getWorldCoordY() {
			return worldCoordY;
		}
		
		public MapTile getMapTile() {
			return this.mMapTile;
		}
		
		public int getVillageID(){
			return mVillageID;
		}
}
