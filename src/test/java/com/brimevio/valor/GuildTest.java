package com.brimevio.valor;

import static org.junit.Assert.assertTrue;

import com.brimevio.valor.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guild jobs, from the city screen's Guild tab, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GuildTest {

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

	private AppDriver guildTab() {
		AppDriver phone = new AppDriver().launch(mServer.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city", "Highkeep");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		phone.tap("guild_page");
		phone.runUntil(GuildActivity.class, 10000);
		phone.run(500);
		return phone;
	}

	@Test
	public void guildTabShowsTheMenuAndAnnouncement() {
		AppDriver phone = guildTab();
		System.out.println("TEXTS " + phone.texts());
		assertTrue(phone.texts().toString(), phone.texts().contains("Iron Vow"));
	}
}
