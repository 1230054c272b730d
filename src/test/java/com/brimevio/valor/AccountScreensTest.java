package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brimevio.valor.server.GameServer;

import java.io.InputStream;
import java.net.URL;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The world screen's and the account's screens that need no server round trip of their own. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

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

	private AppDriver launchToCity() {
		AppDriver phone = new AppDriver().launch(mServer.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		return phone;
	}

	/** The first view of this kind under v whose row (its parent) shows this text. */
	private static <T extends View> T inRow(View v, Class<T> kind, String text) {
		if (kind.isInstance(v) && v.getParent() instanceof ViewGroup) {
			ViewGroup row = (ViewGroup) v.getParent();
			for (int i = 0; i < row.getChildCount(); i++)
				if (row.getChildAt(i) instanceof TextView && text.equals(((TextView) row.getChildAt(i)).getText().toString()))
					return kind.cast(v);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = inRow(((ViewGroup) v).getChildAt(i), kind, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T extends View> T find(View v, Class<T> kind) {
		if (kind.isInstance(v))
			return kind.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), kind);
				if (found != null)
					return found;
			}
		return null;
	}

	private static <T extends View> java.util.List<T> all(View v, Class<T> kind) {
		java.util.List<T> out = new java.util.ArrayList<T>();
		if (kind.isInstance(v))
			out.add(kind.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i), kind));
		return out;
	}

	private static void back(AppDriver phone) {
		phone.top().onBackPressed();
		phone.run(100);
	}

	private static void toggle(AppDriver phone, String setting) {
		inRow(phone.top().getWindow().getDecorView(), CheckBox.class, setting).performClick();
		phone.run(100);
	}

	@Test
	public void aGalaxyNoteOpensTheListOfWorldsAndEachWorldsInfo() {
		AppDriver phone = launchToCity();
		phone.tap("notification_page");
		phone.runUntil(NotificationActivity.class, 5000);
		phone.tap("notification_item", "Frostreach has opened");
		phone.runUntil(GalaxyWorldsActivity.class, 5000);
		phone.run(200);
		assertTrue(phone.texts().toString(), phone.texts().containsAll(java.util.Arrays.asList("World 11", "World 12", "World 14")));
		phone.tap("14");
		phone.runUntil(WorldInfoActivity.class, 5000);
		phone.run(200);
		assertTrue(phone.texts().toString(), phone.texts().contains("World 14"));
		assertTrue(phone.texts().toString(), phone.texts().contains("Population"));
	}

	@Test
	public void settingsTogglesChangeWhatTheyGovern() {
		AppDriver phone = launchToCity();
		assertTrue(phone.count(GCOBuildingView.class) > 0);
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		phone.run(200);

		ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "mSoundPool"));
		toggle(phone, "Sound Effects");
		sounds.clearPlayed();
		phone.tap("LEGAL");
		assertFalse(sounds.wasResourcePlayed(R.raw.button_generic));
		phone.runUntil(LegalActivity.class, 5000);
		back(phone);
		phone.runUntil(SettingsActivity.class, 5000);

		// ACRA reads its switch from these preferences (the application's @ReportsCrashes).
		SharedPreferences acra = phone.top().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		boolean reporting = acra.getBoolean(ACRA.PREF_ENABLE_ACRA, true);
		toggle(phone, "Send Crash Reports");
		assertEquals(!reporting, acra.getBoolean(ACRA.PREF_ENABLE_ACRA, true));
		toggle(phone, "Graphical City");
		back(phone);
		phone.runUntil(GCOActivity.class, 5000);
		phone.run(500);
		assertEquals(0, phone.count(GCOBuildingView.class));
	}

	@Test
	public void legalPagesComeFromTheServerAndOtherLinksGoToTheSystem() throws Exception {
		AppDriver phone = launchToCity();
		phone.tap("settings");
		phone.runUntil(SettingsActivity.class, 5000);
		phone.tap("LEGAL");
		phone.runUntil(LegalActivity.class, 5000);
		phone.tap("terms_of_use");
		ValorWebActivity web = phone.runUntil(ValorWebActivity.class, 5000);
		phone.run(200);
		WebView view = find(web.getWindow().getDecorView(), WebView.class);
		String url = shadowOf(view).getLastLoadedUrl();
		assertEquals(mServer.baseUrl() + "pages/terms", url);
		InputStream page = new URL(url).openStream();
		assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h1>Terms of Use</h1>"));
		page.close();
		assertTrue(phone.texts().toString(), phone.texts().contains("terms_of_use") || phone.texts().contains("Terms of Use"));
		assertTrue(web.mNavigationBar.isShown());

		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tpbowmailto:privacy@studio.example");
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("mailto:privacy@studio.example", sent.getDataString());
	}

	@Test
	public void theForumButtonOpensTheForumPage() {
		AppDriver phone = launchToCity();
		phone.tap("notification_page");
		phone.runUntil(NotificationActivity.class, 5000);
		View right = null;
		for (View b : all(find(phone.top().getWindow().getDecorView(), TitleBar.class), ImageButton.class))
			right = b;
		right.performClick();
		ValorWebActivity web = phone.runUntil(ValorWebActivity.class, 5000);
		assertEquals(TitleBar.FORUM_URL, shadowOf(find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void theRatePromptComesAfterTenLaunchesAndAWeek() {
		SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
		rater.edit().putLong("launch_count", 9).putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit();
		AppDriver phone = new AppDriver().launch(mServer.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt != null && prompt.isShowing());
		find(prompt.getWindow().getDecorView(), android.widget.Button.class).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.brimevio.valor", store.getDataString());
		assertFalse(prompt.isShowing());
		assertTrue(rater.getBoolean("dontshowagain", false));
	}
}
