package com.brimevio.valor;

import android.view.View;
import android.view.ViewGroup;

import com.brimevio.valor.server.GameServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;


/** What the Account tests share: the stand-in server, the ways to the world and city screens. */
public abstract class AccountTestBase extends ServerTest {

	/** The city screen of the saved world, through its portal of two cities. */
	protected AppDriver launchToCity() {
		AppDriver phone = launchToWorlds();
		phone.tap("return_button");
		phone.runUntil(PortalActivity.class, 10000);
		phone.tap("go_to_city");
		phone.runUntil(GCOActivity.class, 10000);
		phone.run(500);
		return phone;
	}

	/** The views of this kind under v, in view order. */
	protected static <T extends View> List<T> all(View v, Class<T> kind) {
		List<T> out = new ArrayList<T>();
		if (kind.isInstance(v))
			out.add(kind.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(all(((ViewGroup) v).getChildAt(i), kind));
		return out;
	}

	/** What a browser or another phone does: opens a path of the server, posting this body if any. */
	protected static String visit(GameServer server, String path, String post) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		if (post != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(post.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}
}
