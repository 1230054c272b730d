package com.brimevio.valor;

import com.brimevio.valor.server.GameServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in game server, launches the app from its launcher
 * and lets the start sequence run to the city screen, then prints what that screen shows and saves
 * it as target/city-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		GameServer server = new GameServer(0);
		server.start();
		try {
			AppDriver phone = new AppDriver().launch(server.getPort());
			phone.runUntil(WorldsActivity.class, 30000);
			phone.run(1000);
			phone.tap("return_button");
			// With several cities in the world, the game first shows the portal of cities.
			phone.runUntil(PortalActivity.class, 10000);
			phone.tap("go_to_city");
			phone.runUntil(GCOActivity.class, 10000);
			phone.run(2000);
			System.out.println("City screen (" + phone.top().getClass().getSimpleName() + "):");
			for (String text : phone.texts())
				System.out.println("  " + text);
			File png = new File("target/city-screen.png");
			phone.screenshot(png);
			System.out.println("Saved " + png.getAbsolutePath());
		} finally {
			AppDriver.closeAll();
			server.stop();
		}
	}
}
