package com.brimevio.valor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brimevio.valor.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The forge, academy, market, rankings, player details and portal screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {

	private GameServer mServer;
	private AppDriver mPhone;

	@Before
	public void startServer() throws Exception {
		mServer = new GameServer(0);
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** The start up to the list of the player's cities of the current world (the city screen as a list). */
	private AppDriver toPortal() {
		RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("gco_on", false).commit();
		mPhone = new AppDriver().launch(mServer.getPort());
		mPhone.runUntil(WorldsActivity.class, 30000);
		mPhone.run(500);
		mPhone.tap("return_button");
		mPhone.runUntil(PortalActivity.class, 10000);
		return mPhone;
	}

	private AppDriver toCity(String name) {
		toPortal().tap("go_to_city", name);
		mPhone.runUntil(GCOActivity.class, 10000);
		mPhone.run(500);
		return mPhone;
	}

	private void shows(String text) {
		assertTrue(text + " in " + mPhone.texts(), mPhone.texts().contains(text));
	}

	private void showsNot(String text) {
		assertFalse(text + " in " + mPhone.texts(), mPhone.texts().contains(text));
	}

	@Test
	public void forgeResearchesAndCancelsALevel() {
		toCity("Highkeep").tap("research");
		mPhone.runUntil(ForgeActivity.class, 5000);
		mPhone.run(500);
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sw");
		mPhone.run(500);
		shows("Sentry (Level 2)");
		mPhone.tap("cancel_button");
		mPhone.run(500);
		showsNot("Sentry (Level 2)");
		// After the relayout the button still shows "collapse all": one tap to collapse, one to expand.
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("EXPAND_ALL_SECTIONS");
		mPhone.tap("FORGE_CELL_DO_RESEARCH_rd_sw");
		mPhone.run(500);
		mServer.advance(30 * 60 * 1000);
		mPhone.tap("refresh_screen");
		mPhone.run(500);
		// Done: the queue is empty and the level counts among the allocated points.
		showsNot("Sentry (Level 2)");
		shows("5/6");
	}
}
