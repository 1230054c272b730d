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
		// Expanding the cell shows its action buttons; tap with a second argument then picks the
		// view tagged b_w whose text starts with the upgrade label.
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
		// 1600 * 1000L is 1,600,000, worked out in long arithmetic; it moves the server clock past
		// the end of the Warehouse job.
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
		// Menu entry 1 is chosen before b_h is expanded, so that its cell offers the downgrade
		// button.
		hall.menuButtonAction(1);
		phone.run(200);
		cell(hall, "b_h").handleCellExpansion("cell", false);
		phone.tap("b_h", "Downgrade to level 1");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Hiding Place (Demolish)"));
	}

	@Test
	public void speedUpShortensTheBuild() {
		AppDriver phone = toCity();
		toCityHall(phone);
		phone.tap("speed_up");
		phone.runUntil(SpeedUpActivity.class, 5000);
		phone.run(300);
		phone.tap("apply", null);
		phone.runUntil(CityHallActivity.class, 5000);
		// The pattern accepts 00:09:40 through 00:10:00, so a few seconds of app time run since
		// the speed-up still match.
		phone.run(500);
		// 25 minutes less the 15 of the owned Quick Hands.
		assertTrue(phone.texts().toString(), after(phone, "Warehouse (Level 7)").matches("00:(09:[45]\\d|10:00)"));
		// One speed-up a job: the list now only warns.
		phone.tap("speed_up");
		phone.runUntil(SpeedUpActivity.class, 5000);
		phone.run(300);
		assertTrue(phone.texts().toString(), phone.texts().contains("You can only apply one Speed Up per assignment."));
	}

	@Test
	public void renameIsFreeOnceThenPaid() {
		AppDriver phone = toCity();
		toCityHall(phone);
		phone.type(0, "Stormhold");
		phone.tap("change_name");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Stormhold") && phone.texts().contains("150"));
		phone.type(0, "Eaglecrest");
		phone.tap("change_name");
		phone.runUntil(SpeedUpActivity.class, 5000);
		phone.run(300);
		// The second rename opens the SpeedUp screen, whose change_city button pays the 50 gold.
		phone.tap("change_city", "Change For 50 Gold");
		phone.runUntil(CityHallActivity.class, 5000);
		phone.run(500);
		// The 100 is the 150 seen after the free rename less the 50 gold paid.
		assertTrue(phone.texts().toString(), phone.texts().contains("Eaglecrest") && phone.texts().contains("100"));
	}

	@Test
	public void cancelAfterItsDialogDropsTheBuild() {
		AppDriver phone = toCity();
		toCityHall(phone);
		phone.tap("cancel_button");
		assertTrue(phone.texts().toString(), phone.texts().contains("Are you sure?"));
		// Tapping the dialog confirms the cancel.
		phone.tap("dialog");
		phone.run(500);
		assertFalse(phone.texts().toString(), phone.texts().contains("Warehouse (Level 7)"));
		assertEquals("Level 6", after(phone, "Warehouse"));
	}

	/** The full queue's offer, Royal Architect, bought: the queue takes a third build. */
	@Test
	public void aFullQueueOffersTheQueueExtenderWhichTakesAThirdBuild() {
		AppDriver phone = toCity();
		CityHallActivity hall = toCityHall(phone);
		cell(hall, "b_w").handleCellExpansion("cell", false);
		phone.tap("b_w", "Upgrade to level 9");
		phone.run(500);
		cell(hall, "b_c").handleCellExpansion("cell", false);
		// With the Warehouse and Lumbermill jobs queued, this second upgrade meets a full queue
		// and brings up the Extend? dialog.
		phone.tap("b_c", "Upgrade to level 9");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Extend?"));
		phone.tap("dialog");
		phone.runUntil(StoreDetailActivity.class, 5000);
		phone.run(500);
		// Its button opens store item 4, the queue extender.
		assertTrue(phone.texts().toString(), phone.texts().contains("Royal Architect") && phone.texts().contains("Buy For 50 Gold"));
		phone.tap("subscribe", "Buy For 50 Gold");
		phone.run(300);
		phone.back();
		// runUntil returns the resumed City Hall screen, which goes straight to cell so that the
		// repeated Quarry upgrade runs against it.
		cell(phone.runUntil(CityHallActivity.class, 5000), "b_c").handleCellExpansion("cell", false);
		phone.tap("b_c", "Upgrade to level 9");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Quarry (Level 9)"));
	}

	/** A cancel that comes after the job has ended: the server refuses, the dialog says why, and the level stays raised. */
	@Test
	public void anErrorAnswerShowsItsDialogAndKeepsTheCity() {
		AppDriver phone = toCity();
		toCityHall(phone);
		// The clock is advanced before the cancel, so the job has already ended when the server
		// gets the cancel.
		mServer.advance(1600 * 1000L);
		phone.tap("cancel_button");
		phone.tap("dialog");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.dialog() != null && phone.texts().contains("That job is no longer in the queue."));
		phone.tap("dialog");
		phone.tap("refresh_screen");
		phone.run(500);
		assertEquals("Level 7", after(phone, "Warehouse"));
	}
}
