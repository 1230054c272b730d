package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** City Hall from the city screen of the start command's city, against the stand-in server. */
public class CityHallTest extends CityTestBase {

	@Test
	public void upgradeQueuesTheBuild() {
		AppDriver phone = toCity();
		CityHallActivity hall = toCityHall(phone);
		cell(hall, "b_w").handleCellExpansion("cell", false);
		phone.tap("b_w", "Upgrade to level 9");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Lumbermill (Level 9)"));
	}

	@Test
	public void aFinishedBuildLeavesTheQueueAndItsLevelShows() {
		AppDriver phone = toCity();
		toCityHall(phone);
		assertTrue(phone.texts().toString(), phone.texts().contains("Warehouse (Level 7)"));
		assertEquals("Level 6", after(phone, "Warehouse"));
		mServer.advance(1600 * 1000L);
		phone.tap("refresh_screen");
		phone.run(500);
		assertFalse(phone.texts().toString(), phone.texts().contains("Warehouse (Level 7)"));
		assertEquals("Level 7", after(phone, "Warehouse"));
	}

	@Test
	public void demolishQueuesADowngrade() {
		AppDriver phone = toCity();
		CityHallActivity hall = toCityHall(phone);
		hall.menuButtonAction(1);
		phone.run(200);
		cell(hall, "b_h").handleCellExpansion("cell", false);
		phone.tap("b_h", "Downgrade to level 1");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Hiding Place (Demolish)"));
	}
}
