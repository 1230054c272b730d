package com.brimevio.valor;

import com.brimevio.valor.server.GameServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;


/** What the Account tests share: a visit to a path of the stand-in server. */
public abstract class AccountTestBase extends ServerTest {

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
