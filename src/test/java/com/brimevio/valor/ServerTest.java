package com.brimevio.valor;

import com.brimevio.valor.server.GameServer;

import org.junit.After;
import org.junit.Before;

/** What every app test shares: the stand-in server on a free port, and the way to the world screen. */
public abstract class ServerTest {

	protected GameServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new GameServer(0);
		mServer.start();
	}

	@After
	public void stopServer() {
		AppDriver.closeAll();
		mServer.stop();
	}

	/** Launches the app and waits on the world screen. */
	protected AppDriver launchToWorlds() {
		AppDriver phone = new AppDriver().launch(mServer.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		return phone;
	}

	/** Launches the app and opens this city of the saved world from its list of cities (the first one when null). */
	protected AppDriver enterCity(String name) {
		AppDriver phone = launchToWorlds();
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city", name);
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		return phone;
	}

	/** Launches the app and enters the world this arrow of the world screen shows, where the player holds one city. */
	protected AppDriver enterWorld(String arrow) {
		AppDriver phone = launchToWorlds();
		phone.tap(arrow);
		phone.run(1000);
		phone.tap("return_button");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		return phone;
	}
}
