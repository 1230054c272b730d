package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The city screen, its buildings, its list mode and its menus, on the start command's city. */
public class CityScreenTest extends CityTestBase {

	private static final String CLOCK = "\\d+:\\d\\d:\\d\\d";

	private static void back(AppDriver phone) {
		phone.back();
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
			{"b_hq", "Warehouse (Level 7)"}, {"b_r", "Westmarch (398,380) R33"}, {"b_b", "10 Lancer"}, {"b_s", "Research Points Allocated"},
			{"b_m", "Available Merchants"}, {"b_wh", "Stores wood, clay and iron. Each level raises the capacity."},
			{"loyalty", "Current Loyalty:"}};
		for (String[] e : expected) {
			open(phone, e[0]);
			assertTrue(e[0] + ": " + phone.texts(), phone.texts().contains(e[1]));
			back(phone);
		}
	}

	/** Wildmoor, a savage city of the player: its loyalty building opens the influence info. */
	@Test
	public void aSavageCityShowsItsInfluence() {
		AppDriver phone = enterCity("Wildmoor");
		open(phone, "loyalty");
		phone.runUntil(ShowInfoActivity.class, 5000);
		phone.run(300);
		assertEquals("100/100", after(phone, "Current Influence:"));
		assertEquals("(0)", after(phone, "Contenders:"));
	}

	@Test
	public void researchInfoShowsItsDescription() {
		AppDriver phone = toCity();
		open(phone, "b_s");
		ForgeActivity forge = phone.runUntil(ForgeActivity.class, 5000);
		ForgeCell cell = (ForgeCell) find(forge.getWindow().getDecorView(), v -> v instanceof ForgeCell);
		// The (i) button shows in the header once the cell is opened.
		cell.performClick();
		phone.run(100);
		assertTrue(cell.mGetInfo.isShown());
		cell.mGetInfo.performClick();
		phone.runUntil(ShowInfoActivity.class, 5000);
		phone.run(300);
		assertTrue(phone.texts().toString(), phone.texts().contains("Better spears for the lancers."));
		phone.tap("refresh_screen");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Better spears for the lancers."));
	}

	/** Opens the list mode's movement cells. */
	private static void expandMovements(AppDriver phone) {
		View cell;
		while ((cell = find(phone.top().getWindow().getDecorView(), v -> v instanceof ExpandableCell && !((ExpandableCell<?>) v).mExpanded)) != null)
			((ExpandableCell<?>) cell).handleCellExpansion("cell", false);
		phone.run(200);
	}

	/** The city in list mode, its movement cells open. */
	private AppDriver toListMode() {
		AppDriver phone = toCity();
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		toggle(phone, "Graphical City");
		back(phone);
		expandMovements(phone);
		return phone;
	}

	@Test
	public void listModeShowsMovementsAndCallsAnAttackBack() {
		AppDriver phone = toListMode();
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Production Rates:") && texts.contains("Attack from Thornwall") && texts.contains("Attack on Thornwall"));
		phone.tap("cancel_button");
		phone.run(500);
		expandMovements(phone);
		assertTrue(phone.texts().toString(), phone.texts().contains("Returning from Thornwall"));
		phone.tap("queue_drill", "Attack from Thornwall");
		phone.runUntil(AttackSupportDetailsActivity.class, 5000);
		phone.run(300);
		assertTrue(phone.texts().toString(), phone.texts().contains("Attack from Thornwall"));
	}

	@Test
	public void aWatchtowerReportRevealsAnIncomingAttack() {
		AppDriver phone = toListMode();
		phone.tap("queue_drill", "Attack from Thornwall");
		phone.runUntil(AttackSupportDetailsActivity.class, 5000);
		phone.run(300);
		phone.tap("reveal");
		phone.runUntil(SpeedUpActivity.class, 5000);
		phone.run(300);
		assertTrue(phone.texts().toString(), phone.texts().contains("Watchtower Report"));
		phone.tap("apply");
		phone.run(500);
		assertEquals("Coming from Thornwall: 12 Lancer, 3 Sentry.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topAndBottomMenusSwitchCityAndOpenThePortal() {
		AppDriver phone = toCity();
		phone.tap("top_bar_right_btn");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Riverford") && phone.texts().contains("(431,371) R34"));
		phone.tap("top_bar_left_btn");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Highkeep") && phone.texts().contains("(412,388) R34"));
		phone.tap("portal_page");
		phone.runUntil(PortalActivity.class, 5000);
	}

	/** Whether the countdown shown after the label changes; the app's timer ticks each second of real time. */
	private static boolean countsDown(AppDriver phone, String label) throws InterruptedException {
		String left = after(phone, label);
		for (int i = 0; i < 40; i++) {
			Thread.sleep(100);
			phone.run(100);
			if (!left.equals(after(phone, label)))
				return true;
		}
		return false;
	}

	/** With notifications off, the protection end date still comes from the answer, and both countdowns run. */
	@Test
	public void protectionCountsDownWithNotificationsOff() throws InterruptedException {
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit()
				.putBoolean("notifications", false).commit();
		AppDriver phone = enterWorld("right_arrow");
		phone.run(500);
		// The new city starts the core tutorial, which holds the player (back does nothing) until its end.
		TutorialTest.playCoreTutorial(phone);
		open(phone, "loyalty");
		assertTrue(countsDown(phone, "Beginner's Protection ends in:"));
		back(phone);
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		toggle(phone, "Graphical City");
		back(phone);
		assertTrue(after(phone, "Beginner's Protection").contains("23:59:"));
		assertTrue(countsDown(phone, "Beginner's Protection"));
	}

	/** Ashford falls to the scholars coming at it: the rim offers a start over; later the world ends and offers only other worlds. */
	@Test
	public void aTakenCityAndAnEndedWorldOpenTheRim() {
		AppDriver phone = enterWorld("left_arrow");
		assertTrue(phone.texts().toString(), phone.texts().contains("Ashford"));
		mServer.advance(7300 * 1000L);
		phone.tap("refresh_screen");
		phone.runUntil(RimActivity.class, 5000);
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("OH NO!"));
		phone.tap("start_over");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Wanderer's Keep"));
		mServer.advance(720 * 3600 * 1000L);
		phone.tap("refresh_screen");
		phone.runUntil(RimActivity.class, 5000);
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("The End Has Come!"));
		phone.tap("other_world");
		phone.runUntil(WorldsActivity.class, 5000);
	}
}
