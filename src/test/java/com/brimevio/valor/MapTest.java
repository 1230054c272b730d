/*
 * Drives the world map, a GL screen in MapGLGame, and the city details screen under Robolectric,
 * against the game server from ServerTest. Touches are built as MotionEvents: map substrate
 * pixels, with y pointing up, are turned into view pixels using the screen's scroll position and
 * the GL surface height. Drawn tiles are looked up in the screen's mPlaces by their "x,y" string.
 * Some tests write straight into the shared MapModel, or into MapConstants through it, instead of
 * asking the server. One test swaps the server for a failing HttpServer on the same port and
 * starts a new GameServer in mServer when it ends.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.brimevio.valor.server.GameServer;
import com.brimevio.valor.server.MapPaths;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ar.com.hjg.pngj.PngReader;

import org.codehaus.jackson.map.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The world map and the city details, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends ServerTest {

	/** The map of Highkeep (a 1000 x 1000 world, the new map), opened from the bottom menu. */
	private AppDriver openNewMap() {
		return openMap(enterCity("Highkeep"));
	}

	/** The map of Ashford (a 500 x 500 world, the old map). */
	private AppDriver openOldMap() {
		return openMap(enterWorld("left_arrow"));
	}

	private static AppDriver openMap(AppDriver phone) {
		phone.tap("map_page");
		phone.runUntil(MapGLGame.class, 10000);
		// The 1.5 s after the map activity appears let it fetch and draw its first chunks before
		// tiles are looked up.
		phone.run(1500);
		return phone;
	}

	static MapScreenTile tile(AppDriver phone, String coords) {
		// Only tiles currently on screen are in mPlaces, so coordinates outside the view fail here
		// even when the world has them.
		for (MapScreenTile t : ((MapGLGame) phone.top()).<MapScreen>getScreen().mPlaces)
			if (t.getStringCoords().equals(coords))
				return t;
		throw new AssertionError("no tile " + coords + " on the map");
	}

	/** Presses and lifts a finger on the map at this point of the substrate (pixels, y up). */
	static void touch(AppDriver phone, float x, float y) {
		press(phone, x, y);
		phone.run(500);
	}

	/** The same, and only the next frame of the map runs. */
	static void press(AppDriver phone, float x, float y) {
		MapGLGame map = (MapGLGame) phone.top();
		MapScreen screen = map.getScreen();
		// The view's y grows downward. With a height of 800, yPos of 100 and y of 300, the event
		// lands at 800 − (300 − 100) = 600.
		float ex = x - screen.xPos, ey = map.getGLGraphics().getHeight() - (y - screen.yPos);
		View view = map.getGLView();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ex, ey, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, ex, ey, 0));
		// Sixteen milliseconds of looper time, about one frame, so callers can act before later
		// frames, or answers to requests the touch started, are handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Taps the middle of the tile at these world coordinates. */
	static MapScreenTile tapTile(AppDriver phone, String coords) {
		MapScreenTile t = tile(phone, coords);
		touch(phone, t.x + MapScreen.TILE_SIZE / 2, t.y + MapScreen.TILE_SIZE / 2);
		return t;
	}

	/** Taps the selected city's popup: its action line, or its body above that line. */
	static void tapPopup(AppDriver phone, boolean actionLine) {
		Rect popup = ((MapGLGame) phone.top()).<MapScreen>getScreen().getRectangleOfPopup();
		// In the map's y-up space, the Rect's top is the popup's lower edge. So top + 10 hits the
		// action line at the bottom, and bottom − 10 hits the body above it.
		touch(phone, popup.centerX(), actionLine ? popup.top + 10 : popup.bottom - 10);
	}

	@Test
	public void newMapShowsTheCitiesAndTerrainOfItsSegment() {
		AppDriver phone = openNewMap();
		assertTrue(phone.texts().toString(), phone.texts().contains("(412,388) R34"));
		assertEquals(0, tile(phone, "412,388").flag);
		// Greywatch: 454 points, tier 3, a neutral player's city (icons 5-9).
		assertEquals(7, tile(phone, "409,385").building);
		assertEquals(2, tile(phone, "414,386").mTerrain);
		assertEquals(-1, tile(phone, "410,391").building);
	}

	@Test
	public void oldMapShowsTheChunksOfItsWorld() {
		AppDriver phone = openOldMap();
		assertTrue(phone.texts().toString(), phone.texts().contains("(212,148) R12"));
		assertEquals(0, tile(phone, "212,148").flag);
		assertTrue(tile(phone, "215,150").building >= 0);
		assertTrue(tile(phone, "209,152").building >= 0);
		assertEquals(1, tile(phone, "210,146").mTerrain);
	}

	@Test
	public void draggingScrollsTheMapAndTheCentreBarGoesToCoordinates() {
		AppDriver phone = openNewMap();
		MapGLGame map = (MapGLGame) phone.top();
		View view = map.getGLView();
		long t = SystemClock.uptimeMillis();
		// A finger dragged 10 tiles left and 10 up moves the view right and down.
		int d = (int) (MapScreen.TILE_SIZE * 10);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 200 - d * i / 10, 300 - d * i / 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200 - d, 300 - d, 0));
		phone.run(1000);
		// The label names the row above the one at the centre (the map's pixel-to-row rounding).
		assertTrue(phone.texts().toString(), phone.texts().contains("(422,397) R34"));
		// Barrow Camp, off the first screen, is drawn now.
		assertTrue(tile(phone, "420,402").building >= 0);

		// After the jump to 131,777, that place shows on the label but has no city on it.
		goTo(phone, "131", "777");
		assertTrue(phone.texts().toString(), phone.texts().contains("(131,777) R71"));
		assertEquals(-1, tile(phone, "131,777").building);
	}

	/** Types the coordinates into the centre bar's two fields and presses its search button. */
	static void goTo(AppDriver phone, String x, String y) {
		List<View> views = new ArrayList<View>();
		// Collects every view in the centre bar, visible or not, in tree order.
		collect(((MapGLGame) phone.top()).mCenterBarView, views);
		List<EditText> fields = new ArrayList<EditText>();
		for (View v : views)
			if (v instanceof EditText)
				fields.add((EditText) v);
		// The first EditText is x and the second is y, by tree order.
		fields.get(0).setText(x);
		fields.get(1).setText(y);
		// Every Button in the bar is clicked, so the search button need not be told apart by tag.
		for (View v : views)
			if (v instanceof Button && !(v instanceof EditText))
				v.performClick();
		phone.run(1500);
	}

	private static void collect(View v, List<View> out) {
		// Unlike MailTest's find, this keeps invisible views too and does not stop at a match.
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			collect(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void onTheOldMapThePopupShowsTheChunksCityAndOpensItsDetails() {
		AppDriver phone = openOldMap();
		MapScreenTile tile = tapTile(phone, "215,150");
		assertEquals(2, tile.selector);
		assertEquals("Orlaith", tile.getMapTile().getLogin());
		tapPopup(phone, false);
		phone.runUntil(CityDetailsActivity.class, 5000);
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Northgate (215,150) R12"));
	}

	@Test
	public void thePopupOpensTheCityDetails() {
		AppDriver phone = openNewMap();
		MapScreenTile tile = tapTile(phone, "409,385");
		assertEquals(2, tile.selector);
		// The map model is filled from the map's data as the tile is drawn; properties are read by
		// field-name strings.
		MapCityModel city = ValorApplication.getApplication().getMapModel().cityModelForCoordinate("409,385");
		assertEquals("Greywatch", city.getProperty("mCityName"));
		assertEquals("901", city.getProperty("mVID"));
		MapPlayerModel owner = ValorApplication.getApplication().getMapModel().playerModelForUserId("40");
		assertEquals("Orlaith", owner.getProperty("mLogin"));
		assertEquals("Iron Wardens", ValorApplication.getApplication().getMapModel().guildModelForGuildId("3").getProperty("mGuildName"));
		tapPopup(phone, false);
		phone.runUntil(CityDetailsActivity.class, 5000);
		phone.run(500);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Greywatch (409,385) R34"));
		assertTrue(texts.toString(), texts.contains("Orlaith 454P"));
		assertTrue(texts.toString(), texts.contains("Iron Wardens 610P"));
	}

	@Test
	public void aTruceBoughtInTheStoreShowsOnThePlayersCities() {
		AppDriver phone = enterCity("Highkeep");
		phone.tap("store_page");
		phone.runUntil(StoreActivity.class, 5000);
		phone.run(500);
		phone.tap("store_item", "Truce");
		phone.runUntil(StoreDetailActivity.class, 5000);
		// The buy button is picked by its tag together with its exact price label.
		phone.tap("subscribe", "Buy For 80 Gold");
		phone.run(300);
		phone.back();
		phone.runUntil(StoreActivity.class, 5000);
		// Reopening the map makes it draw the cities again with the truce the store just applied.
		openMap(phone);
		assertTrue(tile(phone, "412,388").truce);
		// Thornwall, another player's city, has none.
		assertFalse(tile(phone, "405,396").truce);
	}

	@Test
	public void anInstantSpyOnASavageCityLeavesItsReportAndCountsForTheQuest() {
		AppDriver phone = openNewMap();
		goTo(phone, "420", "402");
		tapTile(phone, "420,402");
		tapPopup(phone, false);
		phone.runUntil(CityDetailsActivity.class, 5000);
		phone.run(500);
		phone.tap("instant");
		phone.runUntil(SpeedUpActivity.class, 5000);
		phone.run(300);
		// No Spy Scroll owned: one is bought and used.
		phone.tap("buy_and_apply");
		phone.runUntil(MailReportsActivity.class, 5000);
		phone.tap("to_report", "Instant spy on Barrow Camp");
		phone.runUntil(ReportActivity.class, 5000);
		phone.run(300);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Instant Spy Report") && texts.contains("Wall (1)"));
		// The count is the text that comes right after the label in screen order. The resources
		// value needs trim because its text carries spaces.
		assertEquals("15", texts.get(texts.indexOf("Units Inside of City:") + 1));
		assertEquals("300", texts.get(texts.indexOf("Resources Spied:") + 1).trim());
		// "Barbarian Lands" (spy on a barbarian city) offers its reward.
		phone.tap("city_overview_page");
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		// The quest, reached from the city overview, now offers its reward, which shows the spy
		// counted.
		TutorialTest.openQuest(phone, "savage_1");
		assertTrue(phone.texts().toString(), phone.texts().contains("Collect Reward"));
	}

	@Test
	public void thePopupActionLineOpensTheRallyPointOrTheOwnCity() {
		AppDriver phone = openNewMap();
		tapTile(phone, "409,385");
		tapPopup(phone, true);
		phone.runUntil(RallyPointActivity.class, 5000);
		phone.run(500);
		// The commands page, aimed at Greywatch.
		List<String> texts = phone.texts();
		// The rally point opens on its commands page with the target's x and y already filled in.
		assertTrue(texts.toString(), texts.contains("409") && texts.contains("385"));
	}

	@Test
	public void theMapMarksTheRalliesAndItsTimerRefreshesThemWhenAMarchEnds() {
		// The seed's marches are timed from the server's clock: set back, Thornwall's attack on
		// Highkeep (90 minutes on) lands 30 s of the wall clock after the start.
		long back = 90 * 60000L - 30000;
		// back is 90 min − 30 s = 5,370,000 ms.
		mServer.advance(-back);
		AppDriver phone = openNewMap();
		// That attack is marked on Highkeep.
		assertEquals(4, tile(phone, "412,388").rally);
		// The server's clock a little ahead of the phone's; only the map's timer asks again.
		mServer.advance(back + 3000);
		// Polls the real wall clock for at most 30 s, half a second of app time per round, until
		// the marker changes. A timer that never fires ends in the assertion below instead of a
		// hang.
		for (long end = System.currentTimeMillis() + 30000; tile(phone, "412,388").rally == 4 && System.currentTimeMillis() < end; )
			phone.run(500);
		assertEquals(-1, tile(phone, "412,388").rally);
	}

	@Test
	public void troopsReturningFromASupportAreMarkedOnTheMap() {
		// The withdrawal is done through MailTest's rally point helpers, then the map is opened
		// over the same session.
		AppDriver phone = MailTest.toRallyPoint(enterCity("Highkeep"));
		MailTest.tapText(phone, "My Support Abroad");
		MailTest.tapInContent(phone, "the select-all box", v -> v instanceof ImageButton);
		MailTest.tapText(phone, "Withdraw Troops");
		openMap(phone);
		goTo(phone, "431", "371");
		// Riverford, where they come back from: "orp".
		assertEquals(3, tile(phone, "431,371").rally);
	}

	@Test
	public void theOwnCitysActionLineOpensItsScreen() {
		AppDriver phone = openNewMap();
		tapTile(phone, "412,388");
		tapPopup(phone, true);
		phone.runUntil(GCOActivity.class, 5000);
	}

	/** A city that the map remembers from an earlier session where the server now has none. */
	private static MapScreenTile staleCity(AppDriver phone, String coords) {
		String[] xy = coords.split(",");
		// The city is written into the model only, with the current time, so the map draws it
		// while the server knows no city there.
		ValorApplication.getApplication().getMapModel().updateModelFromImageData(new Coordinate(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])), 2 | 1 << 28, 42, System.currentTimeMillis());
		((MapGLGame) phone.top()).refreshScreen();
		phone.run(500);
		MapScreenTile t = tile(phone, coords);
		assertTrue(t.building >= 0);
		return t;
	}

	@Test
	public void anEmptyPlacesMapsVillageErrorKeepsTheDetailsClosedAndTheMapTappable() {
		AppDriver phone = openNewMap();
		MapScreenTile t = staleCity(phone, "415,389");
		// The tile and the popup's body are pressed in one frame, before village_info answers.
		MapGLGame map = (MapGLGame) phone.top();
		MapScreen screen = map.getScreen();
		View view = map.getGLView();
		int h = map.getGLGraphics().getHeight();
		// Same conversion as press: the tile's centre in substrate pixels becomes view x, and
		// flipped view y.
		float x = t.x + MapScreen.TILE_SIZE / 2 - screen.xPos, y = h - (t.y + MapScreen.TILE_SIZE / 2 - screen.yPos);
		// A point 80 px above the tile's top edge in y-up space, which falls in the popup's body.
		float popupY = h - (t.y + MapScreen.TILE_SIZE + 80 - screen.yPos);
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time + 100, time + 100, MotionEvent.ACTION_DOWN, x, popupY, 0));
		// With the second press already in place, the failed village lookup must end in an error
		// dialog over the map, not in the details screen.
		phone.run(1000);
		assertTrue(phone.top() instanceof MapGLGame);
		assertTrue(phone.dialog() != null);
		phone.back();
		// After the dialog is closed, another city can still be selected, so the earlier press
		// left no stuck state.
		assertEquals(2, tapTile(phone, "409,385").selector);
	}

	@Test
	public void anAbandonedCitysPopupOpensNothingAndTheMapStaysTappable() {
		AppDriver phone = openNewMap();
		staleCity(phone, "415,389");
		tapTile(phone, "415,389");
		// By now the tap has been answered, and the model marks the stale city abandoned.
		assertEquals(true, ValorApplication.getApplication().getMapModel().cityModelForCoordinate("415,389").getProperty("mIsAbandoned"));
		tapPopup(phone, false);
		assertTrue(phone.top() instanceof MapGLGame);
		assertEquals(2, tapTile(phone, "409,385").selector);
	}

	@Test
	public void aFailedChunkIsNotAskedAgainAtOnce() throws Exception {
		AppDriver phone = openOldMap();
		// The failing server takes the same port, so the app's configured address reaches it
		// without changes.
		int port = mServer.getPort();
		mServer.stop();
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Each chunk request's my_x and my_y are logged, and the answer is a 500 with no body,
		// since -1 means no response length.
		failing.createContext("/maps", exchange -> {
			Map<?, ?> body = new ObjectMapper().readValue(exchange.getRequestBody(), Map.class);
			asked.add(body.get("my_x") + "," + body.get("my_y"));
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			goTo(phone, "300", "300");
			assertTrue(asked.contains("300,300"));
			// A set no smaller than the list means no chunk coordinate was requested twice after
			// its failure.
			assertEquals(new HashSet<String>(asked).size(), asked.size());
		} finally {
			failing.stop(0);
			mServer = new GameServer(0);
			// Port 0 lets the new GameServer take any free port.
			mServer.start();
		}
	}

	/** The city details of the place a coordinate link names, over Highkeep's screen. */
	private AppDriver openLink(String coords) {
		AppDriver phone = enterCity("Highkeep");
		phone.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("valor://coord/" + coords), phone.top(), CityDetailsActivity.class));
		phone.runUntil(CityDetailsActivity.class, 5000);
		phone.run(500);
		return phone;
	}

	/** Clicks the view with this tag and gives the screen it asks for, without opening it. */
	private static Intent startedBy(AppDriver phone, String tag) {
		List<View> views = new ArrayList<View>();
		// Every view with the tag is clicked, in tree order.
		collect(phone.top().getWindow().getDecorView(), views);
		for (View v : views)
			if (tag.equals(v.getTag()))
				v.performClick();
		// Under Robolectric the started activity is recorded rather than shown, and the next
		// recorded Intent is returned here.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void cityDetailsOfAnotherPlayersCityLeadToItsActions() {
		AppDriver phone = openLink("409,385");
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Greywatch (409,385) R34"));
		assertTrue(texts.toString(), texts.contains("Send Resources"));
		Intent spy = startedBy(phone, "instant");
		assertEquals(SpeedUpActivity.class.getName(), spy.getComponent().getClassName());
		// The spy screen gets the city's village id and its coordinates as extras.
		assertEquals(901, spy.getIntExtra("id", -1));
		assertEquals("409,385", spy.getStringExtra("coords"));
		assertEquals("409,385", startedBy(phone, "send_troops").getStringExtra("coords"));
		assertEquals(MarketActivity.class.getName(), startedBy(phone, "send_resources").getComponent().getClassName());
	}

	@Test
	public void centerOnMapFromACitysDetailsDrawsThatCity() {
		AppDriver phone = openLink("402,377");
		phone.tap("center_on_map");
		phone.runUntil(MapGLGame.class, 5000);
		phone.run(1500);
		assertTrue(phone.texts().toString(), phone.texts().contains("(402,377) R34"));
		// Mossgate, Tamsin's city, is drawn.
		assertEquals(7, tile(phone, "402,377").building);
	}

	@Test
	public void cityDetailsOfTheOwnCitiesRefreshAndGoToThem() {
		AppDriver phone = openLink("412,388");
		List<String> texts = phone.texts();
		int title = texts.indexOf("Highkeep (412,388) R34");
		assertTrue(texts.toString(), title >= 0 && !texts.contains("Instant Spy") && !texts.contains("Send Resources"));
		// The points line comes right after the title; "1,234P" becomes 1234 once the P and the
		// thousands comma are removed.
		int points = Integer.parseInt(texts.get(title + 1).replace("P", "").replace(",", ""));
		// The warehouse in Highkeep's queue is done 1,500 seconds on: 6 points more.
		mServer.advance(1600 * 1000L);
		phone.tap("refresh_screen");
		phone.run(500);
		// The same line, read again after the refresh, must have gone up by exactly the
		// warehouse's points.
		assertEquals(points + 6, Integer.parseInt(phone.texts().get(title + 1).replace("P", "").replace(",", "")));
		phone.tap("go_to_my_city");
		phone.runUntil(GCOActivity.class, 5000);

		// Riverford is also the player's own city, so its details offer the same button, and the
		// overview switches to it.
		phone.top().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("valor://coord/431,371"), phone.top(), CityDetailsActivity.class));
		phone.runUntil(CityDetailsActivity.class, 5000);
		phone.run(500);
		phone.tap("go_to_my_city");
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Riverford"));
	}

	@Test
	public void theCityBitsOfAMapsv2RowBecomeTheModelsOfItsPlaces() {
		// One segment row at (0,0): a lord's tier 3 city of guild 5 under beginner protection,
		// owned by 40; a savage tier 1 city; a place with no city (0xFFFF).
		byte[] row = new byte[3 * 8];
		// Each place takes 8 bytes: an int of city bits, then the owner's user id, both written by
		// putInt.
		putInt(row, 0, 3 | 5 << 4 | 1 << 26 | 1 << 28);
		putInt(row, 4, 40);
		putInt(row, 8, 1 | 0x3FFFFF << 4);
		putInt(row, 16, 0xFFFF);
		putInt(row, 20, 41);
		MapModel model = ValorApplication.getApplication().getMapModel();
		// MapPaths.png wraps the bytes as a PNG that is row.length wide and 1 high. The Rect
		// covers three places in one row, starting at world (0,0).
		model.updateModelsForImageRect(new Coordinate(0, 0), new Rect(0, 0, 3, 1), new PngReader(new ByteArrayInputStream(MapPaths.png(row.length, 1, row)), null), 1000L);

		MapCityModel lord = model.cityModelForCoordinate("0,0");
		assertEquals(3, lord.getProperty("mCityTier"));
		assertEquals(false, lord.isSavage());
		assertEquals("40", lord.getProperty("mOwnersUserId"));
		MapPlayerModel owner = model.playerModelForUserId("40");
		assertEquals("5", owner.getProperty("mGuildId"));
		assertEquals(1, owner.getProperty("mHasBeginnerProtection"));
		MapCityModel savage = model.cityModelForCoordinate("1,0");
		assertEquals(true, savage.isSavage());
		assertEquals("0", savage.getProperty("mOwnersUserId"));
		// A place marked 0xFFFF gets no city model, and its owner id 41 creates no player model.
		assertEquals(null, model.cityModelForCoordinate("2,0"));
		assertEquals(null, model.playerModelForUserId("41"));
	}

	private static void putInt(byte[] b, int at, int v) {
		// Little-endian: the low byte comes first, so 40 is written as 40, 0, 0, 0. The cast to
		// byte keeps only the low 8 bits of each shift.
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	@Test
	public void chunksAtTheEdgeOfAWorldThatIsNotSquareAreClippedToIt() {
		HashMap<String, Object> size = new HashMap<String, Object>();
		size.put("width", 1000);
		size.put("height", 400);
		HashMap<String, Object> answer = new HashMap<String, Object>();
		answer.put("map", size);
		ValorApplication.getApplication().getMapModel().update(answer);
		// Chunks are 6 × 6 in these tests. In a 1000 × 400 world the chunk at x 996 has only 1000
		// − 996 = 4 columns, and the chunk at y 396 only 400 − 396 = 4 rows.
		assertEquals(new Point(4, 6), MapConstants.getChunkSize(new Point(996, 390)));
		assertEquals(new Point(6, 4), MapConstants.getChunkSize(new Point(390, 396)));
	}

	@Test
	public void aMapsChunkWrittenToTheCacheIsReadBackIntoTheSameTiles() {
		AppDriver phone = openOldMap();
		MapAdapter adapter = ((MapGLGame) phone.top()).mAdapter;
		// 36 tiles, 6 × 6, stored row by row, so index = row × 6 + column.
		MapTile[] chunk = adapter.buildChunkFromDb(210, 150);
		assertEquals(36, chunk.length);
		// Northgate at (215,150): row 0, column 5 of the chunk at (210,150).
		MapTile northgate = chunk[5];
		assertEquals(215, northgate.getCoords().x);
		assertEquals("Northgate", northgate.getVillageName());
		assertEquals(903, northgate.getVillageId());
		assertEquals(40, northgate.getUserId());
		assertEquals("Orlaith", northgate.getLogin());
		assertEquals("Iron Wardens", northgate.getGuildName());
		// Column 0 of row 0 is 210,150, a place the cache holds no terrain or city for.
		assertEquals(-1, chunk[0].getTerrainType());
		assertEquals(null, chunk[0].getVillageName());
		// Terrain at (210,146): row 2, column 0 of the chunk at (210,144).
		assertEquals(1, adapter.buildChunkFromDb(210, 144)[2 * 6].getTerrainType());
	}
}
