package com.brimevio.valor;

import static org.junit.Assert.assertTrue;

import com.brimevio.valor.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inbox's reports, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MailReportsTest {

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

	/** From the launcher into Highkeep, the player's city with the rally point's troops. */
	static AppDriver toHighkeep(GameServer server) {
		AppDriver phone = new AppDriver().launch(server.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city", "Highkeep");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		return phone;
	}

	private static void assertShows(AppDriver phone, String text) {
		assertTrue(text + " not in " + phone.texts(), phone.texts().contains(text));
	}

	@Test
	public void reportsListOpensEachSeededReport() {
		AppDriver phone = toHighkeep(mServer);
		phone.tap("mail_page");
		phone.runUntil(MailReportsActivity.class, 10000);
		phone.run(300);
		assertShows(phone, "Seren invites you to the Iron Pact");
		phone.tap("to_report", "Riverford supplies Highkeep");
		phone.runUntil(ReportActivity.class, 5000);
		phone.run(300);
		assertShows(phone, "Supply Report");
		System.out.println(phone.texts());
	}
}
