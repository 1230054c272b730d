package com.brimevio.valor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Recruiting in the Barracks of the start command's city, against the stand-in server. */
public class RecruitTest extends CityTestBase {

	@Test
	public void recruitQueuesTroopsAndCancelDropsThem() {
		AppDriver phone = toCity();
		open(phone, "b_b");
		phone.runUntil(RecruitActivity.class, 5000);
		phone.type(0, "5");
		phone.tap("recruit_troops");
		phone.run(500);
		// Both rows show: the server's order of 10 and the new order of 5 typed into the first
		// field.
		assertTrue(phone.texts().toString(), phone.texts().contains("10 Lancer") && phone.texts().contains("5 Lancer"));
		// Cancel removes the 10-Lancer row and leaves the 5.
		phone.tap("cancel_button");
		phone.run(500);
		assertFalse(phone.texts().toString(), phone.texts().contains("10 Lancer"));
		assertTrue(phone.texts().toString(), phone.texts().contains("5 Lancer"));
	}

	@Test
	public void trainedTroopsJoinTheCity() {
		AppDriver phone = toCity();
		open(phone, "b_b");
		phone.runUntil(RecruitActivity.class, 5000);
		assertTrue(phone.texts().toString(), after(phone, "Lancer").equals("45"));
		// After 901 s the 10 Lancer are done: their row is gone, and 45 + 10 gives 55.
		mServer.advance(901 * 1000L);
		phone.tap("refresh_screen");
		phone.run(500);
		assertFalse(phone.texts().toString(), phone.texts().contains("10 Lancer"));
		assertTrue(phone.texts().toString(), after(phone, "Lancer").equals("55"));
		phone.tap("troop");
		phone.runUntil(TroopInfoActivity.class, 5000);
	}
}
