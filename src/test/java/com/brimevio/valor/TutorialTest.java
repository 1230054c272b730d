/*
 * Drives the tutorial quests and the guided tutorial. A quest opens from its bubble on the city
 * screen, whose view id comes from SpotlightConstants.mMap, and guided steps advance by touching
 * the TutorialView overlay's spotlight or tapping a named button. Progress is checked through
 * shared application state: the data source's mTutorials, the user's gold, and TutorialManager's
 * tutorialMode, which must be off once a tutorial ends or cannot start. Each step waits for its
 * screen with runUntil, then runs the app a while before the next tap.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The tutorial quests (status, collect) and the guided tutorial, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest extends ServerTest {

	/** Highkeep: its core quest is done (barracks, lumbermill 8), the others are open. */
	private AppDriver highkeep() {
		AppDriver phone = enterCity("Highkeep");
		phone.run(500);
		return phone;
	}

	/** Frostreach, a new world: the new city (City Hall 3, so it may build barracks) has neither barracks nor a second lumbermill level. */
	private AppDriver newWorld() {
		AppDriver phone = enterWorld("right_arrow");
		phone.run(500);
		return phone;
	}

	/**
	 * Fails with the screen's texts when the bubble is missing; otherwise clicks it and waits for
	 * the quest's status screen.
	 */
	static AppDriver openQuest(AppDriver phone, String key) {
		View bubble = phone.top().findViewById(SpotlightConstants.mMap.get("TutorialBubble." + key));
		assertNotNull("no bubble for " + key + ": " + phone.texts(), bubble);
		bubble.performClick();
		phone.runUntil(TutorialStatusActivity.class, 5000);
		phone.run(500);
		return phone;
	}

	private static TutorialView overlay(View v) {
		if (v instanceof TutorialView)
			return (TutorialView) v;
		// Children are searched from last to first, and the last child draws on top, so the
		// overlay found is the topmost one.
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				TutorialView found = overlay(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Touches the overlay in the middle of its spotlight, as a finger does. */
	private static void tapSpotlight(AppDriver phone) {
		TutorialView overlay = overlay(phone.top().getWindow().getDecorView());
		// Passing null when there is no overlay makes the assertion fail with this message instead
		// of a NullPointerException.
		assertNotNull("no spotlight on " + phone.top(), overlay == null ? null : overlay.spotlightView);
		// getActualDimensions is private, hence the reflective call. Its result is read as left,
		// top, width, height, so the touch lands at left + width / 2, top + height / 2.
		int[] d = ReflectionHelpers.callInstanceMethod(overlay, "getActualDimensions",
				ClassParameter.from(View.class, overlay.spotlightView));
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no up event, so the step must advance on the down alone.
		overlay.mView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, d[0] + d[2] / 2f, d[1] + d[3] / 2f, 0));
		phone.run(500);
	}

	private static void assertShows(AppDriver phone, String text) {
		assertTrue(phone.top() + ": " + phone.texts(), phone.texts().contains(text));
	}

	private static TutorialManager tutorials() {
		return ValorApplication.getApplication().getTutorialManager();
	}

	@Test
	public void questStatusCollectsItsReward() {
		AppDriver phone = openQuest(highkeep(), "core");
		assertShows(phone, "First Steps");
		assertTrue(phone.texts().toString(), phone.texts().toString().contains("Upgrade the Lumbermill to level 2"));
		// The gold is read before collecting, so the check below is exact whatever the starting
		// amount.
		int gold = ValorApplication.getApplication().getDataSource().mUser.getGoldOwned();
		phone.tap("collect");
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		assertFalse(ValorApplication.getApplication().getDataSource().mTutorials.containsKey("core"));
		// The core quest pays 5 gold; its bubble goes and build_1's takes its place.
		assertEquals(gold + 5, ValorApplication.getApplication().getDataSource().mUser.getGoldOwned());
		assertNull(phone.top().findViewById(SpotlightConstants.mMap.get("TutorialBubble.core")));
		assertNotNull(phone.top().findViewById(SpotlightConstants.mMap.get("TutorialBubble.build_1")));
	}

	/** Highkeep (City Hall 7) answers first; Riverford's City Hall is at 3. */
	@Test
	public void aSecondCitysQuestTicksOnItsOwnUpgrade() {
		AppDriver phone = enterCity("Riverford");
		CityTestBase.cell(CityTestBase.toCityHall(phone), "b_hq").handleCellExpansion("cell", false);
		phone.tap("b_hq", "Upgrade to level 4");
		phone.run(500);
		// Two hours on, the upgrade is done and the iron for the next one is there.
		mServer.advance(2 * 3600 * 1000L);
		phone.back();
		phone.runUntil(GCOActivity.class, 5000);
		phone.tap("refresh_screen");
		phone.run(500);
		openQuest(phone, "build_1");
		phone.tap("start", "Guide Me");
		phone.runUntil(CityHallActivity.class, 5000);
		phone.run(500);
		// "Upgrade City Hall" is done: the guide goes on to the second upgrade.
		assertShows(phone, "Lets upgrade City Hall again.");
	}

	@Test
	public void guideMeLeadsThroughTheScreens() {
		AppDriver phone = openQuest(highkeep(), "battle_1");
		phone.tap("start", "Guide Me");
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		assertShows(phone, "Your success will be contingent on your troops. Learn this lesson well.");
		// Touching this spotlight opens RecruitActivity, the next screen of the guide.
		tapSpotlight(phone);
		phone.runUntil(RecruitActivity.class, 5000);
		phone.run(500);
		assertShows(phone, "Tapping the recruit button will confirm your selection.");
	}

	@Test
	public void enteringANewWorldStartsTheCoreTutorial() {
		AppDriver phone = newWorld();
		assertShows(phone, "This is the world of Valor. It is a brutal land, with only your city to stand against the darkness.");
		phone.tap("next_step");
		phone.run(500);
		assertShows(phone, "Tap to enter your domain.");
		tapSpotlight(phone);
		assertShows(phone, "This is your home city, the heart of your realm.");
		phone.tap("next_step");
		phone.run(500);
		assertShows(phone, "Naturally, your city must have buildings to thrive.");
		tapSpotlight(phone);
		phone.runUntil(CityHallActivity.class, 5000);
		phone.run(500);
		assertShows(phone, "We begin with the barracks, the cornerstone of your military.");
	}

	/**
	 * Like openQuest, but for any spotlight key and without waiting for a screen; a key with no
	 * view fails, showing the screen's texts.
	 */
	private static void tapId(AppDriver phone, String spotlight) {
		View v = phone.top().findViewById(SpotlightConstants.mMap.get(spotlight));
		assertNotNull("no " + spotlight + " on " + phone.top() + ": " + phone.texts(), v);
		v.performClick();
		phone.run(500);
	}

	/** The build answers (City Hall's api/expand) and the collect answer pass the steps that wait for them. */
	@Test
	public void serverAnswersAdvanceTheCoreTutorialToItsEnd() {
		AppDriver phone = newWorld();
		phone.tap("next_step");
		phone.run(500);
		tapSpotlight(phone);
		phone.tap("next_step");
		phone.run(500);
		tapSpotlight(phone);
		phone.runUntil(CityHallActivity.class, 5000);
		phone.run(500);
		tapSpotlight(phone);
		assertShows(phone, "A single tap will commence construction.");
		// The barracks must be started first: only then is the lumbermill step shown.
		tapId(phone, "BuildingCell.b_b.construct");
		assertShows(phone, "Of course, a barracks cannot recruit troops without sufficient resources. A lumbermill is a fine place to start.");
		tapSpotlight(phone);
		tapId(phone, "BuildingCell.b_w.construct");
		assertShows(phone, "The buildings will take some time to finish, we should move on to other affairs.");
		phone.tap("next_step");
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		assertShows(phone, "The portraits contain additional quests which offer greater rewards.");
		tapSpotlight(phone);
		phone.runUntil(TutorialStatusActivity.class, 5000);
		phone.run(500);
		assertShows(phone, "So ends the first of many lessons. Collect a reward for your efforts.");
		// Collecting ends tutorial mode and removes core from the data source's tutorials before
		// the city screen returns.
		phone.tap("collect");
		phone.run(500);
		assertFalse(tutorials().tutorialMode);
		assertFalse(ValorApplication.getApplication().getDataSource().mTutorials.containsKey("core"));
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		// With the tutorial over, no overlay is left on the city screen.
		assertNull(overlay(phone.top().getWindow().getDecorView()));
	}

	/** Plays the core tutorial of a new city through to its collected reward, back on the city screen. */
	static void playCoreTutorial(AppDriver phone) {
		// Makes the same taps as serverAnswersAdvanceTheCoreTutorialToItsEnd, without its checks,
		// so a change to the tutorial's steps must be made in both.
		phone.tap("next_step");
		phone.run(500);
		tapSpotlight(phone);
		phone.tap("next_step");
		phone.run(500);
		tapSpotlight(phone);
		phone.runUntil(CityHallActivity.class, 5000);
		phone.run(500);
		tapSpotlight(phone);
		tapId(phone, "BuildingCell.b_b.construct");
		tapSpotlight(phone);
		tapId(phone, "BuildingCell.b_w.construct");
		phone.tap("next_step");
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		tapSpotlight(phone);
		phone.runUntil(TutorialStatusActivity.class, 5000);
		phone.run(500);
		phone.tap("collect");
		phone.run(500);
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
	}

	@Test
	public void aBuildTutorialThePlayerCannotDoRefusesWithAToast() {
		// Highkeep's City Hall queue holds a warehouse job: one slot free, the first objective needs two.
		AppDriver phone = openQuest(highkeep(), "build_1");
		phone.tap("start", "Guide Me");
		phone.run(500);
		// The refusal is only a toast: tutorial mode stays off and the status screen stays on top.
		assertEquals("Not enough queue space to start.", ShadowToast.getTextOfLatestToast());
		assertFalse(tutorials().tutorialMode);
		assertTrue(phone.top() instanceof TutorialStatusActivity);
	}
}
