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
		mServer.stop();
	}

	/** Launches the app and waits on the world screen. */
	protected AppDriver launchToWorlds() {
		AppDriver phone = new AppDriver().launch(mServer.getPort());
		phone.runUntil(WorldsActivity.class, 30000);
		phone.run(500);
		return phone;
	}
}
