package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Spinner;

import com.brimevio.valor.server.GameServer;

import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start over, world info and abandoning, and the starter screen, from the world screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountWorldsTest extends AccountTestBase {

	/** The world screen, then the info of the world shown after turning the pages this way. */
	private AppDriver worldInfo(String arrow) {
		AppDriver phone = launchToWorlds();
		if (arrow != null) {
			phone.tap(arrow);
			phone.run(1000);
		}
		phone.tap("info_button");
		phone.runUntil(WorldInfoActivity.class, 5000);
		phone.run(200);
		return phone;
	}

	private static void confirm(AppDriver phone, String button) {
		phone.tap(button);
		assertTrue(phone.texts().toString(), phone.dialog() != null);
		phone.tap("dialog");
		phone.run(500);
	}

	private static String shownWorld(AppDriver phone) {
		String shown = null;
		for (String text : phone.texts())
			if (text.matches("World \\d+"))
				shown = text;
		return shown;
	}

	@Test
	public void startingOverFoundsANewCityWhereThePlayerChooses() {
		// Old Marches, one page left of the saved world, holds the player's one city there.
		AppDriver phone = worldInfo("left_arrow");
		confirm(phone, "BUTTON_START_OVER");
		phone.runUntil(WorldsActivity.class, 5000);
		phone.run(500);
		phone.tap("nw");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(1000);
		assertTrue(phone.texts().toString(), phone.texts().contains("Wanderer's Keep"));
		assertFalse(phone.texts().toString(), phone.texts().contains("Ashford"));
		assertEquals("11", ValorApplication.getSavedWID());
	}

	@Test
	public void startOverRefusedShowsItsTextAndKeepsTheCities() {
		// Ember Coast holds several of the player's cities.
		AppDriver phone = worldInfo(null);
		confirm(phone, "BUTTON_START_OVER");
		assertTrue(phone.texts().toString(), phone.texts().contains("You can only start over with exactly one city; you have 11."));
		phone.tap("dialog");
		phone.back();
		phone.runUntil(WorldsActivity.class, 5000);
		phone.run(500);
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().toString().contains("Highkeep (") && phone.texts().toString().contains("Riverford ("));
	}

	@Test
	public void worldInfoListsTheWorldAndAbandoningDropsItFromTheWorldScreen() {
		AppDriver phone = worldInfo("left_arrow");
		assertTrue(phone.texts().toString(), phone.texts().contains("World 11"));
		assertTrue(phone.texts().toString(), phone.texts().contains("Your cities"));
		confirm(phone, "BUTTON_ABANDON");
		phone.runUntil(WorldsActivity.class, 5000);
		phone.run(500);
		// The return to the screen lays its page anew, in place of the old one, and closing the
		// announcement closes it.
		assertEquals(phone.texts().toString(), 1, phone.texts().stream().filter(text -> text.matches("World \\d+")).count());
		assertEquals("World 12", shownWorld(phone));
		phone.tap("x_button");
		phone.run(300);
		assertFalse(phone.texts().toString(), phone.texts().contains("Welcome back"));
		phone.tap("left_arrow");
		phone.run(1000);
		assertEquals("World 12", shownWorld(phone));
		phone.tap("right_arrow");
		phone.run(1000);
		assertEquals("World 14", shownWorld(phone));
	}

	@Test
	public void theStarterScreenAsksForTheWorldsAndOpensTheCity() {
		AppDriver phone = launchToWorlds();
		phone.top().startActivity(new Intent(phone.top(), ApiInitActivity.class));
		phone.run(1000);
		// The city screen takes the api/init answer. (AppDriver leaves the spinner on top: it
		// starts, unowned, the spinner that a screen starts while AppDriver starts that screen.)
		PMActivity city = ValorApplication.getApplication().currentActivity;
		assertTrue(city.toString(), city instanceof GCOActivity);
		assertTrue(((java.util.Map<?, ?>) city.getIntent().getSerializableExtra("extra")).containsKey("world"));
	}

	// In the two tests below the server answers only from the intro's second try, so that the
	// start runs in frames: AppDriver loses who asked for a spinner started while it starts a screen.

	@Test
	public void theStarterScreenFirstGoesToTheIntro() throws Exception {
		String url = mServer.baseUrl();
		int port = mServer.getPort();
		mServer.stop();
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putString("base_server", url).commit();
		AppDriver phone = new AppDriver().open(new Intent(app, ApiInitActivity.class));
		phone.run(100);
		mServer = new GameServer(port);
		mServer.start();
		phone.runUntil(WorldsActivity.class, 30000);
	}

	@Test
	public void theOverrideEntryStartsAgainstTheChosenServerAndUser() throws Exception {
		// The server that the override arrays name, where the second user left Old Marches. Its port
		// is fixed, so another test run on this machine waits for this one to let it go.
		FileChannel portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "valor-8642.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		portLock.lock();
		GameServer named = new GameServer(8642);
		named.start();
		try {
			visit(named, "api/delete_world", "{\"serial\":\"secondplayerhhhhhhhhhhhhhhhhhhhhhhhhhhhh\",\"wid\":11}");
			named.stop();
			Context app = RuntimeEnvironment.getApplication();
			Intent entry = null;
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			for (ResolveInfo r : app.getPackageManager().queryIntentActivities(main, 0))
				if (r.activityInfo.name.equals(SelectOverrideActivity.class.getName()))
					entry = new Intent(main).setClassName(app, r.activityInfo.name);
			AppDriver phone = new AppDriver().open(entry);
			phone.run(100);
			AppDriver.all(phone.top().getWindow().getDecorView(), Spinner.class).get(2).setSelection(1);
			phone.run(100);
			assertTrue(phone.texts().toString(), phone.texts().contains("User: Second player\nsecondplayerhhhhhhhhhhhhhhhhhhhhhhhhhhhh"));
			phone.tap("select_overrides");
			phone.run(100);
			named.start();
			phone.runUntil(WorldsActivity.class, 30000);
			phone.run(500);
			assertEquals(named.baseUrl(), app.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("base_server", null));
			assertEquals("World 12", shownWorld(phone));
			phone.tap("left_arrow");
			phone.run(1000);
			assertEquals("World 12", shownWorld(phone));
		} finally {
			named.stop();
			portLock.close();
		}
	}
}
