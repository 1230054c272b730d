package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brimevio.valor.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The world map and the city details, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private GameServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new GameServer(0);
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The map of Highkeep (a 1000 x 1000 world, the new map), opened from the bottom menu. */
	static AppDriver openNewMap(int port) {
		AppDriver phone = new AppDriver().launch(port);
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city", "Highkeep");
		return openMap(phone);
	}

	/** The map of Ashford (a 500 x 500 world, the old map). */
	static AppDriver openOldMap(int port) {
		AppDriver phone = new AppDriver().launch(port);
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		phone.tap("left_arrow");
		phone.run(1000);
		phone.tap("return_button");
		return openMap(phone);
	}

	private static AppDriver openMap(AppDriver phone) {
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		phone.tap("map_page");
		phone.runUntil(MapGLGame.class, 10000);
		phone.run(1500);
		return phone;
	}

	static MapScreenTile tile(AppDriver phone, String coords) {
		for (MapScreenTile t : ((MapGLGame) phone.top()).<MapScreen>getScreen().mPlaces)
			if (t.getStringCoords().equals(coords))
				return t;
		throw new AssertionError("no tile " + coords + " on the map");
	}

	@Test
	public void newMapShowsTheCitiesAndTerrainOfItsSegment() {
		AppDriver phone = openNewMap(mServer.getPort());
		assertTrue(phone.texts().toString(), phone.texts().contains("(412,388) R34"));
		assertEquals(0, tile(phone, "412,388").flag);
		// Greywatch: 1,300 points, tier 3, a neutral player's city (icons 5-9).
		assertEquals(7, tile(phone, "409,385").building);
		assertEquals(1, tile(phone, "410,390").mTerrain);
		assertEquals(-1, tile(phone, "410,391").building);
	}

	@Test
	public void oldMapShowsTheChunksOfItsWorld() {
		AppDriver phone = openOldMap(mServer.getPort());
		assertTrue(phone.texts().toString(), phone.texts().contains("(212,148) R12"));
		assertEquals(0, tile(phone, "212,148").flag);
		assertTrue(tile(phone, "215,150").building >= 0);
		assertTrue(tile(phone, "209,152").building >= 0);
		assertEquals(1, tile(phone, "210,146").mTerrain);
	}
}
