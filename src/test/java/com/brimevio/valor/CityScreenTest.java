package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The city screen, its buildings, its list mode and its menus, on the start command's city. */
public class CityScreenTest extends CityTestBase {

	private static final String CLOCK = "\\d+:\\d\\d:\\d\\d";

	private static void back(AppDriver phone) {
		phone.top().finish();
		phone.run(500);
	}

	/** Taps the check box of the settings row that shows this text. */
	private static void toggle(AppDriver phone, String row) {
		SettingsRowLayout box = (SettingsRowLayout) find(phone.top().getWindow().getDecorView(),
				v -> v instanceof SettingsRowLayout && row.equals(((SettingsRowLayout) v).getTextView().getText().toString()));
		box.getCheckbox().performClick();
		phone.run(200);
	}

	@Test
	public void theCityShowsItsBuildingsLevelsAndStrips() {
		AppDriver phone = toCity();
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Highkeep") && texts.contains("(412,388) R34"));
		assertTrue(texts.toString(), after(phone, "City Hall L7").matches(CLOCK));
		assertTrue(texts.toString(), after(phone, "Barracks L4").matches(CLOCK));
		assertEquals("85/hr", after(phone, "Lumbermill L8"));
		assertEquals("100/100", after(phone, "Loyalty"));
	}

	@Test
	public void eachBuildingOpensItsScreen() {
		AppDriver phone = toCity();
		String[][] expected = {
			{"b_hq", "Warehouse (Level 7)"}, {"b_b", "10 Lancer"}, {"b_s", "Research Points Allocated"},
			{"b_m", "Available Merchants"}, {"b_wh", "Stores wood, clay and iron. Each level raises the capacity."},
			{"loyalty", "Current Loyalty:"}};
		for (String[] e : expected) {
			open(phone, e[0]);
			assertTrue(e[0] + ": " + phone.texts(), phone.texts().contains(e[1]));
			back(phone);
		}
	}

	@Test
	public void researchInfoShowsItsDescription() {
		AppDriver phone = toCity();
		open(phone, "b_s");
		ForgeActivity forge = phone.runUntil(ForgeActivity.class, 5000);
		((ForgeCell) find(forge.getWindow().getDecorView(), v -> v instanceof ForgeCell)).handleGetInfo();
		phone.runUntil(ShowInfoActivity.class, 5000);
		phone.run(300);
		assertTrue(phone.texts().toString(), phone.texts().contains("Better spears for the lancers."));
	}

	@Test
	public void listModeShowsRatesAndMovements() {
		AppDriver phone = toCity();
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		toggle(phone, "Graphical City");
		back(phone);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Production Rates:") && texts.contains("Incoming Troop Movements"));
	}

	/** With notifications off, the protection end date still comes from the answer, and both countdowns run. */
	@Test
	public void protectionCountsDownWithNotificationsOff() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putBoolean("notifications", false).commit();
		AppDriver phone = new AppDriver().launch(mServer.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		phone.tap("right_arrow");
		phone.run(1000);
		phone.tap("return_button");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		open(phone, "loyalty");
		String left = after(phone, "Beginner's Protection ends in:");
		phone.run(2000);
		assertNotEquals(left, after(phone, "Beginner's Protection ends in:"));
		back(phone);
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		toggle(phone, "Graphical City");
		back(phone);
		left = after(phone, "Beginner's Protection");
		assertTrue(left, left.contains("23:59:") || left.contains("2d"));
		phone.run(2000);
		assertNotEquals(left, after(phone, "Beginner's Protection"));
	}
}
