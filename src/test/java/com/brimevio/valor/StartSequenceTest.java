package com.brimevio.valor;

import static org.junit.Assert.assertTrue;

import com.brimevio.valor.server.GameServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app from its launcher to the world screen and into a city, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartSequenceTest extends ServerTest {

	@Test
	public void launchShowsTheJoinedAndNewWorlds() {
		AppDriver phone = launchToWorlds();
		// The world entered last is shown first; the arrows page through the others.
		assertTrue(phone.texts().toString(), phone.texts().contains("Ember Coast"));
		phone.tap("left_arrow");
		phone.run(1000);
		assertTrue(phone.texts().toString(), phone.texts().contains("Old Marches"));
		phone.tap("right_arrow");
		phone.run(1000);
		phone.tap("right_arrow");
		phone.run(1000);
		assertTrue(phone.texts().toString(), phone.texts().contains("Frostreach"));
	}

	@Test
	public void enteringTheCurrentWorldOpensTheChosenCity() {
		AppDriver phone = launchToWorlds();
		phone.tap("return_button");
		// Two cities in this world: the portal lists them, and the one not shown yet is fetched.
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city", "Riverford");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(1000);
		assertTrue(phone.texts().toString(), phone.texts().contains("Riverford"));
		assertTrue(phone.count(GCOBuildingView.class) > 0);
	}

	@Test
	public void enteringANewWorldFoundsACityThere() {
		AppDriver phone = enterWorld("right_arrow");
		phone.run(500);
		assertTrue(phone.texts().toString(), phone.texts().contains("Wanderer's Keep"));
	}

	@Test
	public void introRetriesUntilTheServerAnswers() throws Exception {
		mServer.stop();
		int port;
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		AppDriver phone = new AppDriver().launch(port);
		phone.run(3000);
		assertTrue(phone.top() instanceof IntroActivity);
		mServer = new GameServer(port);
		mServer.start();
		phone.runUntil(WorldsActivity.class, 30000);
	}
}
