/*
 * Robolectric tests that drive the app through AppDriver from the city or the world list. They tap
 * views, advance the run loop, and then check the texts on screen, the activity on top, the
 * intents started, and the state kept by MusicManager, SoundManager's pool and the preferences.
 * The base class provides the entry points and a test server whose pages the tests also visit
 * directly.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The world screen's and the account's screens that need no server round trip of their own. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AccountTestBase {

	private static <T extends View> T find(View v, Class<T> kind) {
		// Takes the first view of that class under v. The test fails if there is none.
		return AppDriver.all(v, kind).get(0);
	}

	/** Taps the check box of the settings row that shows this text. */
	private static void toggle(AppDriver phone, String setting) {
		// A row is matched by the first TextView in the check box's parent, so the label must be
		// the row's first text. Every matching row is clicked.
		for (CheckBox box : AppDriver.all(phone.top().getWindow().getDecorView(), CheckBox.class))
			if (AppDriver.all((View) box.getParent(), TextView.class).get(0).getText().toString().equals(setting))
				box.performClick();
		// Lets the click's effects run before the caller asserts.
		phone.run(100);
	}

	@Test
	public void aGalaxyNoteOpensTheListOfWorldsAndEachWorldsInfo() {
		AppDriver phone = enterCity(null);
		phone.tap("notification_page");
		phone.runUntil(NotificationActivity.class, 5000);
		phone.tap("notification_item", "Frostreach has opened");
		phone.runUntil(GalaxyWorldsActivity.class, 5000);
		phone.run(200);
		// The failure message is the full list of texts, so a failure shows what was on screen.
		assertTrue(phone.texts().toString(), phone.texts().containsAll(Arrays.asList("World 11", "World 12", "World 14")));
		phone.tap("14");
		phone.runUntil(WorldInfoActivity.class, 5000);
		phone.run(200);
		assertTrue(phone.texts().toString(), phone.texts().contains("World 14"));
		assertTrue(phone.texts().toString(), phone.texts().contains("Population"));
	}

	@Test
	public void settingsTogglesChangeWhatTheyGovern() {
		AppDriver phone = enterCity(null);
		assertTrue(phone.count(GCOBuildingView.class) > 0);
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		phone.run(200);

		// The phone plays any sound file (Robolectric's player needs to be told each one's length).
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		toggle(phone, "Music");
		assertTrue(MusicManager.isStopped());
		toggle(phone, "Music");
		assertFalse(MusicManager.isStopped());

		// Reads SoundManager's private static pool by reflection to check which effects were
		// played.
		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool"));
		toggle(phone, "Sound Effects");
		// Clearing after the toggle leaves only the sounds from the next tap. With effects
		// switched off, tapping LEGAL must not play the button sound.
		sounds.clearPlayed();
		phone.tap("LEGAL");
		assertFalse(sounds.wasResourcePlayed(R.raw.button_generic));
		phone.runUntil(LegalActivity.class, 5000);
		phone.back();
		phone.runUntil(SettingsActivity.class, 5000);

		// ACRA reads its switch from these preferences (the application's @ReportsCrashes).
		SharedPreferences acra = phone.top().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		// Both reads default to true, so the toggle must flip the stored value whether or not the
		// key was set before.
		boolean reporting = acra.getBoolean(ACRA.PREF_ENABLE_ACRA, true);
		toggle(phone, "Send Crash Reports");
		assertEquals(!reporting, acra.getBoolean(ACRA.PREF_ENABLE_ACRA, true));
		// Switching the graphical city off must leave the city screen with no building views once
		// it comes back.
		toggle(phone, "Graphical City");
		phone.back();
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		assertEquals(0, phone.count(GCOBuildingView.class));
	}

	@Test
	public void legalPagesComeFromTheServerAndOtherLinksGoToTheSystem() throws Exception {
		AppDriver phone = enterCity(null);
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		phone.tap("LEGAL");
		phone.runUntil(LegalActivity.class, 5000);
		phone.tap("terms_of_use");
		ValorWebActivity web = phone.runUntil(ValorWebActivity.class, 5000);
		phone.run(200);
		WebView view = find(web.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(view).getLastLoadedUrl();
		// The terms page loads from the test server's base URL, and visiting that page directly
		// returns its heading.
		assertEquals(mServer.baseUrl() + "pages/terms", url);
		assertTrue(visit(mServer, "pages/terms", null).contains("<h1>Terms of Use</h1>"));
		assertTrue(phone.texts().toString(), phone.texts().contains("terms_of_use") || phone.texts().contains("Terms of Use"));
		assertTrue(web.mNavigationBar.isShown());

		// Calls the web view's client directly with a prefixed link. The client must hand the
		// plain mailto link to the system as an ACTION_VIEW intent.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tpbowmailto:privacy@studio.example");
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("mailto:privacy@studio.example", sent.getDataString());
	}

	@Test
	public void theForumButtonOpensTheForumPage() {
		AppDriver phone = enterCity(null);
		phone.tap("notification_page");
		phone.runUntil(NotificationActivity.class, 5000);
		View right = null;
		// The loop keeps only the last ImageButton in the title bar, which the test takes to be
		// the forum button.
		for (View b : AppDriver.all(find(phone.top().getWindow().getDecorView(), TitleBar.class), ImageButton.class))
			right = b;
		right.performClick();
		ValorWebActivity web = phone.runUntil(ValorWebActivity.class, 5000);
		assertEquals(TitleBar.FORUM_URL, shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	private static void answer(AppDriver phone, String button) {
		for (Button b : AppDriver.all(phone.dialog().getWindow().getDecorView(), Button.class))
			if (b.getText().toString().equals(button))
				b.performClick();
	}

	@Test
	public void theRatePromptComesAfterTenLaunchesAndAWeek() {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
		// Nine earlier launches and a first launch eight days ago make this launch the tenth, more
		// than a week in, so the prompt must show.
		rater.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		AppDriver phone = launchToWorlds();
		assertTrue(phone.texts().toString(), phone.texts().contains("Rate Valor"));
		answer(phone, "Remind me later");
		phone.run(100);
		assertEquals(null, phone.dialog());
		// The next launch asks again; rating opens the store and ends the prompts.
		AppRater.app_launched((PMActivity) phone.top());
		answer(phone, "Rate Valor");
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.brimevio.valor", store.getDataString());
		phone.run(100);
		// After rating, a further launch must show no dialog.
		AppRater.app_launched((PMActivity) phone.top());
		assertEquals(null, phone.dialog());
	}
}
