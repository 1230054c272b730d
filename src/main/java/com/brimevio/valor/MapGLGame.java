/*
 * Runs the world map screen. At creation it picks a center coordinate, fills the shared
 * MapConstants fields from the user and guild, and builds a MapAdapter that supplies map chunks.
 * Server responses come back through requestAction, which reloads rally timers, can move the
 * center to the nearest savage city, and turns a reported tile into a chunk for the screen. Chunks
 * that arrive before getStartScreen has built the MapScreen wait in queuedChunks and are handed
 * over there. Each pending rally event gets a countdown ticker, and when one runs out,
 * refreshAction asks the server for fresh rally data.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.badlogic.androidgames.framework.impl.GLGame;
import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapGLGame extends GLGame {
	protected MapAdapter mAdapter;
	protected MapScreen mapScreen;
	
	private static final boolean DROP_DB = false;
	
	public static boolean findNearestBarb = false;
	public static boolean needExpiredOverride = false;
	
	public static final int SURROUNDING_RADIUS = 10;
	public static final int SURROUNDING_DIRECTIONS = 4;	
	
	public int mCenterX;
	public int mCenterY;
	
	/**
	 * Tickers currently registered with mPerSecondTimerTask, kept so that setUpTimers can remove
	 * them before it registers a new set.
	 */
	private PerSecondTimerTask.Ticker[] mTimers;
	
	/**
	 * Chunks keyed by normalized chunk point that were produced while mapScreen was still null; an
	 * equal Point replaces the earlier entry.
	 */
	private HashMap<Point, MapTile[]> queuedChunks;

	@SuppressWarnings( "unchecked" )
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );		
		
		if(!mStartingIntro) {
			PMActivity.needNewMap = false;
			addChatBar = false;
			
			pmAdapter = new Adapter(this);
			
			// The center comes from the "extra" map's my_x/my_y when the intent carries one, and
			// otherwise from the city's "x,y" mCoords string; a value that is not a number makes
			// parseInt throw.
			Bundle extras = getIntent().getExtras();
			if( extras != null && extras.containsKey("extra") )
			{
				HashMap<String, Object> extrasMap = (HashMap<String, Object>) extras.get( "extra" );
				String xCoord = extrasMap.get("my_x").toString();
				String yCoord = extrasMap.get( "my_y" ).toString();
				
				mCenterX = Integer.parseInt( xCoord );
				mCenterY = Integer.parseInt( yCoord );
			}
			else
			{
				String c = (String)delegate.getCityModel().getProperty( "mCoords" );
				String xy[] = c.split( "," );
				mCenterX = Integer.parseInt( xy[0] );
				mCenterY = Integer.parseInt( xy[1] );
			}
			
			// These static MapConstants fields are shared with other map code and are filled
			// before the adapter is built.
			MapConstants.user_id = Integer.parseInt(delegate.getUser_2().getUID());
			MapConstants._allies = delegate.getUser_2().getGuildModel().getAllies();
			MapConstants._enemies = delegate.getUser_2().getGuildModel().getEnemies();
			MapConstants._naps = delegate.getUser_2().getGuildModel().getNaps();
			MapConstants._user_guild_id = Integer.parseInt(delegate.getUser_2().getGuildModel().getGuildId());
			MapConstants._truce = delegate.getUser_2().getTruce();
			
			mAdapter = new MapAdapter( this );
	
			doLayout();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		super.onSurfaceCreated( gl, config );
		// Also called from setNewCenterCoords after the center moves.
		onScreenDrawn();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(!mStartingIntro) {
			MapConstants._rally_events = delegate.getCityModel().getRallyEvents();
			setUpTimers();
			
			refreshScreen();
		}
	}
	
	@Override
	public void doLayout() {
		super.doLayout();
		
		mCenterBarView.setCenterCoords( mCenterX, mCenterY );
		// While the tutorial is unfinished and has not gone past the rally point step, the menu
		// prompt is suppressed.
		if(!Tutorial.isComplete() && Tutorial.getCurrentStep() <= Tutorial.TUTORIAL_RALLY_POINT)
			dontShowMenuPrompt = true;
		setLayout();
	}

	private void dropDBForManualMapRefresh() {
		String worldId = ValorApplication.getSavedWID();
		MapProvider db = MapProvider.getMapProvider(worldId, this);
		db.delete(MapProvider.CONTENT_ID_URI_BASE, null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if(mStartingIntro) {
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tiles are released only when the screen was built; the reference is then cleared so a
		// later refresh skips the screen.
		if(!mStartingIntro && mapScreen != null) {
			mapScreen.destroyTiles();
			mapScreen = null;
		}
	}	
	
	public void refreshScreen() {
		if( mAdapter != null )
		{
			// The adapter model is reset even when no screen exists yet, so the first screen
			// starts from the reset state.
			mAdapter.resetModel();
			
			if(mapScreen != null) {
				mapScreen.refreshScreen();
			}
		}
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> body) {
		if( body == null )
			body = new HashMap<String, Object>();

		body.put( "spin", "1" );
		
		super.refreshAction( body );
		
		// create request to get rally data
		body.put( "REFRESH_ACTION", 1 );
		Connection connection = new Connection( mAdapter, "base_server", "village/rally", body );
		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.BACKGROUND_PRIORITY, connection );
		
		refreshScreen();
	}
	
	@SuppressWarnings( "unchecked" )
	@Override
	public void requestAction( HashMap<String, Object> data )
	{
		MapModel mapModel = delegate.getMapModel();
		// Rally events and tickers are rebuilt on every response, before any branch below returns.
		MapConstants._rally_events = delegate.getCityModel().getRallyEvents();
		setUpTimers();
		if(MapGLGame.findNearestBarb) {
			// The flag is cleared only on success, so a failed search is tried again on the next
			// response.
			if(findNearestBarb()) {
				MapGLGame.findNearestBarb = false; 
			}
		}
		
		HashMap<String, Object> body = (HashMap<String, Object>)data.get("body");
		// Bodies with no content or with a process_id go to the base class, with the post-connect
		// layout turned off.
		if(body == null || body.containsKey("process_id")) {
			shouldPostConnectDoLayout = false;
			super.requestAction(data);
			return;
		}
		
		if( body.containsKey( "REFRESH_ACTION" ) )
		{
			MapConstants._rally_events = delegate.getCityModel().getRallyEvents();
			setUpTimers();
		}
		else if( body.containsKey( "REFRESH_SCREEN" ) )
		{
			// A REFRESH_SCREEN body, such as the one built by callVillageForInfo, only redraws and
			// does not reach the skip_error check.
			refreshScreen();
			return;
		}
		else if(!body.containsKey("my_x") || !body.containsKey("my_y")) {
			super.requestAction(data);
			return;
		}
		
		// Any body without skip_error closes the activity started with request code 0 before the
		// chunk is processed.
		if( !body.containsKey("skip_error") )
			finishActivity( 0 );

		Integer x, y;
		x = (Integer)body.get( "my_x" );
		y = (Integer)body.get( "my_y" );
		// A REFRESH_ACTION body usually has no my_x/my_y, so no chunk is processed for it.
		if(x != null && y != null) 
			processChunk(new Point(x, y));
		
		// Once the adapter has stopped looking for chunks, this stops the refresh animation that
		// processChunk started.
		if(mapModel.isOldMap() && topMenu != null && !mAdapter.findingChunk())
			topMenu.animateRefresh(false);
		ValorApplication app = ValorApplication.getApplication();
		updateMenus(app.getDatalist());
	}
	
	public boolean findNearestBarb() {
		boolean didFindBarb = false;
		// Candidates come nearest first, so the first savage city found is at the smallest grid
		// distance that has one.
		ArrayList<Coordinate> surcords = getSurroundingCoordinates(mCenterX, mCenterY);
		for(Coordinate cord : surcords) {
			boolean barbFound = checkForBarbAtCoord(cord);
			if(barbFound) { 
				didFindBarb = true;
				setNewCenterCoords(cord);
				break;
			}
		}
		return didFindBarb;
	}

	/**
	 * Builds rings by grid (Manhattan) distance j from 1 to SURROUNDING_RADIUS, splitting j into
	 * |dx|=l and |dy|=m=j-l and trying four sign pairs. For example, j=1 with l=0 yields (0,-1)
	 * and (0,1) twice each, and the contains check keeps one of each. Coordinates are not wrapped
	 * at the world edge.
	 */
	public static ArrayList<Coordinate> getSurroundingCoordinates(int x, int y) {
		int radius = SURROUNDING_RADIUS;
		int angles = SURROUNDING_DIRECTIONS;
		ArrayList<Coordinate> surCords = new ArrayList<Coordinate>();
		for (int j = 1; j <= radius; j++){
			for (int l = 0; l <= j; l++){
				int m = j - l;
				for (int n = 0; n < angles; n++) {
					// Sign pairs by n: 0 gives (-l,-m), 1 gives (+l,+m), 2 gives (+l,-m), 3 gives
					// (-l,+m).
					int x1 = l * (n!=1 && n!=2 ? -1 : 1);
					int y1 = m * (n!=1 && n!=3 ? -1 : 1);
					Coordinate cord = new Coordinate(x + x1, y + y1);
					// Relies on Coordinate.equals to drop the repeats that appear when l or m is
					// 0.
					if(! surCords.contains(cord)) {
						surCords.add(cord);
					}
				}
			}
		}
		return surCords;
	}
	
	private void setNewCenterCoords(Coordinate newCords) {
		mCenterX = newCords.x;
		mCenterY = newCords.y;
		mCenterBarView.setCenterCoords(mCenterX, mCenterY);
		// Moves the center bar to the new spot and runs its search, then redraws.
		mCenterBarView.performSearch();
		onScreenDrawn();
	}
	
	private boolean checkForBarbAtCoord(Coordinate cord) {
		boolean isBarb = false;
		if (cord != null) {
			MapModel mapModel = delegate.getMapModel();
			// Only cities already loaded in the map model can match; a coordinate with no model
			// counts as no barb.
			MapCityModel city = mapModel.cityModelForCoordinate(cord.toString());
			if (city != null) {
				boolean isSavage = city.isSavage();
				boolean owned = city.isOwnCity();
				if (isSavage && !owned) {
					isBarb = true;
				}
			}
		}
		
		return isBarb;
	}
	
	
	public void processChunk( Point c ) {
		// Whatever this call does to the point is all the method uses; the return value is
		// ignored.
		MapConstants.convertTileToChunk( c );
		
		MapModel mapModel = delegate.getMapModel();
		
		int worldWidth = ((Number)mapModel.getProperty( "mWorldWidth" )).intValue();
		int worldHeight = ((Number)mapModel.getProperty( "mWorldHeight" )).intValue();
		
		// Wraps chunk coordinates into the world's width and height so the map can scroll past its
		// edge.
		c.x = MapConstants.normalizeInt( c.x, worldWidth );
		c.y = MapConstants.normalizeInt( c.y, worldHeight );
		
		MapTile[] newChunk = mAdapter.getChunk( c );
		// A null chunk is skipped; for the old map the adapter may still be fetching it, and the
		// refresh animation below shows that.
		if( newChunk != null ) {
			if(mapScreen != null) {
				mapScreen.processChunk(newChunk, c);
			} else {
				if(queuedChunks == null) {
					queuedChunks = new HashMap<Point, MapTile[]>();
				}
				queuedChunks.put(c, newChunk);
			}
		}
		
		if(mapModel.isOldMap()) {
			if(topMenu != null && mAdapter.findingChunk())
				topMenu.animateRefresh(true);
		}
	}
	
	public void processChunksBetweenTiles( Point beginPoint, Point endPoint ) {
		MapConstants.convertTileToChunk( beginPoint );
		
		ValorApplication app = ValorApplication.getApplication();
		MapModel mapModel = app.getMapModel();
		
		int worldWidth = ((Number)mapModel.getProperty( "mWorldWidth" )).intValue();
		int worldHeight = ((Number)mapModel.getProperty( "mWorldHeight" )).intValue();
		
		int baseChunkSize = MapConstants.TILES_ON_SIDE_OF_CHUNK;		
		int endY = endPoint.y;
		// Steps one chunk at a time. When y passes worldHeight it wraps and is aligned down to a
		// chunk boundary, and endY shifts by the same height. With height 100 and chunk size 10,
		// y=105 becomes 0 and endY=115 becomes 15.
		for(int y = beginPoint.y; y <= endY; y += baseChunkSize )
		{
			if( y > worldHeight )
			{
				y -= worldHeight;
				y -= y % baseChunkSize;
				endY -= worldHeight;
			}
			int endX = endPoint.x;
			// The same wrapping is applied to x, and endX is reset for each row.
			for(int x = beginPoint.x; x <= endX; x += baseChunkSize )
			{
				if( x > worldWidth )
				{
					x -= worldWidth;
					x -= x % baseChunkSize;
					endX -= worldWidth;
				}
				
				Point c = new Point(x, y);
				processChunk( c );
			}
		}
		
		if(!mapModel.isOldMap()) {	
			boolean forceRefresh = false;
				
			// A pending expired override is used once and then cleared, forcing the four
			// validations below.
			if( needExpiredOverride ) {
				needExpiredOverride = false;
				forceRefresh = true;
			}
			
			mAdapter.requestTerrain();
			// Validates the four corners of the requested area.
			mAdapter.validateSegment(new Coordinate(beginPoint.x, beginPoint.y), forceRefresh);
			mAdapter.validateSegment(new Coordinate(beginPoint.x, endPoint.y), forceRefresh);
			mAdapter.validateSegment(new Coordinate(endPoint.x, beginPoint.y), forceRefresh);
			mAdapter.validateSegment(new Coordinate(endPoint.x, endPoint.y), forceRefresh);
		}
	}

	@SuppressWarnings( "unchecked" )
	@Override
	public MapScreen getStartScreen() {
		// The village point mapping is optional; MapScreen receives null when the datalist has no
		// "map" entry.
		HashMap<String, HashMap<String, Integer>> mapData = (HashMap<String, HashMap<String, Integer>>)delegate.getDatalist().get( "map" );
		HashMap<String, Integer> villagePointMapping = null;
		if( mapData != null )
			villagePointMapping = mapData.get("village_point_mapping");
		mapScreen = new MapScreen( this, mCenterX, mCenterY, villagePointMapping );
		// Drains the chunks that arrived before the screen existed, then drops the queue so later
		// chunks go straight to the screen.
		if(queuedChunks != null) {
			Set<Point> chunks = queuedChunks.keySet();
			for(Point p : chunks) {
				mapScreen.processChunk(queuedChunks.get(p), p);
			}
			queuedChunks = null;
		}
		return mapScreen;
	}

	@Override
	protected void addFakeTutorialLayout() {

	}
	
	public void callJumpToVillage(MapScreenTile tile) {
		
		ValorApplication app = ValorApplication.getApplication();
		String coordinate = tile.getStringCoords();
		int vid = tile.getVillageID();
		
		// Tapping your own city jumps straight to the city activity; any other village with a
		// positive id is fetched first. An id of zero or less does nothing.
		if(coordinate.equals(app.getCityModel().getProperty("mCoords"))) {
			Intent intent = new Intent(this, GCOActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (vid > 0) {
		        
			HashMap<String, Object> body = new HashMap<String, Object>();
        
        	// The response handler opens this activity with the given flag after village/get
        	// returns.
        	body.put("new_intent", GCOActivity.class);
        	body.put("intent_flag", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        	body.put("vid", Integer.toString(vid));
        
        	Connection connection = new Connection(pmAdapter, "base_server", "village/get", body);
        	ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,connection);
		}
	}
	
	public void callVillageForEnter(String coords, int vid) {
        
        HashMap<String, Object> body = new HashMap<String, Object>();
               
		body.put("new_intent", CityDetailsActivity.class);
		
		body.put("coords", coords);
		body.put("target_vid", vid);
		
		Connection connection = new Connection(mAdapter, "base_server", "maps/village", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,connection);
		
    }
	
	public void callVillageForInfo( String coords, int vid )
	{
		HashMap<String, Object> body = new HashMap<String, Object>();
		
		// Only a "x,y" string with exactly two parts adds numeric x/y; a non-number part makes
		// parseInt throw.
		if( coords != null )
		{
			String xyCoords[] = coords.split( "," );
			if( xyCoords.length == 2 ) {
				body.put("x", Integer.parseInt( xyCoords[0] ));
				body.put("y", Integer.parseInt( xyCoords[1] ));
			}
		}
		
		body.put("coords", coords);
		body.put("target_vid", vid);
		
		// skip_error keeps requestAction from closing the activity, and REFRESH_SCREEN makes it
		// only redraw.
		body.put("skip_error", 1);

		body.put( "REFRESH_SCREEN", 1 );
		
		MapModel mapModel = delegate.getMapModel();
		MapCityModel city = mapModel.cityModelForCoordinate( coords );
		if (city != null) {
			// bp_on is added only when the city and its owning player are both loaded.
			MapPlayerModel player = mapModel.playerModelForUserId( (String)city.getProperty( "mOwnersUserId" ) );
			if( player != null )
				body.put( "bp_on", (Integer)player.getProperty("mHasBeginnerProtection") );
		}
		
		Connection connection = new Connection( mAdapter, "base_server", "village_info", body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY,connection);
	}

	public void sendTroops(String cords, boolean isBarb) {
		Intent intent = new Intent(this, RallyPointActivity.class);
		intent.putExtra("coords", cords);
		// Opens the rally point on its commands menu, aimed at the given coordinates.
		intent.putExtra("menu_selection", RallyPointActivity.ERallyPointMenus.kCommands.ordinal());
		if(isBarb) {
			intent.putExtra("is_barb", 1);		}
		startActivity(intent);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void dialogReceiver( Bundle bundle ) {
		super.dialogReceiver( bundle );

		if( !mDialogCancelled ) {
			String title = bundle.getString("title");

			// Confirming the translated "Skip" dialog hides the tutorial overlay.
			if(Translator.translate("Skip").equals(title)) {
				if(tutorialLayout != null) { tutorialLayout.setVisibility(View.GONE); }
			}
		}
	}
	
	public void cancelConnections() {
		mAdapter.cancelConnections();
	}

	public void updateLocation( Point c ) {
		if( currentLocation != null ) {
			// The region number is the continent row times ten plus the continent column;
			// continent column 3 and row 4 give R43.
			currentLocation.setText( String.format( "(%d,%d) R%d", c.x, c.y, (c.y / MapConstants.CONTINENT_SIZE) * 10 + (c.x / MapConstants.CONTINENT_SIZE) ) );
		}
	}	
	
	
	private void setUpTimers() {
		if(mTimers != null) {
			// Removes the previous tickers so that each event has only one countdown running.
			for( PerSecondTimerTask.Ticker timer : mTimers)
				mPerSecondTimerTask.removeTicker(timer);
		}
		
		
		// The array holds one slot per event, and live tickers are packed from index 0.
		mTimers = new PerSecondTimerTask.Ticker[MapConstants._rally_events.length];
		int count = 0;
		for (RallyEvent event : MapConstants._rally_events) {
			long timeFinished = event.timeFinished;
			long timeNow = System.currentTimeMillis();
			long duration = timeFinished - timeNow;
			
			// An event that has already finished gets no timer, and its slot stays null.
			if(duration < 0)
				continue;
			
			CountdownRunnable timer = new CountdownRunnable(this, duration) {
				@Override
				public void onFinish() {
					super.onFinish();
					// On expiry a new rally request goes out, and its response rebuilds these
					// timers.
					MapGLGame.this.refreshAction(new HashMap<String, Object>());
				}
			};
			mPerSecondTimerTask.addTicker(timer);
			mTimers[count++] = timer;
		}
	}
}
