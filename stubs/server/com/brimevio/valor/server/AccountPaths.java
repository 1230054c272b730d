// Stand-in for the game's server, which can't be had: the worlds and account paths, and the pages it serves.
package com.brimevio.valor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

/**
 * Start over, leaving a world, the email and its validation, the account transfer (on the account
 * server, which the same server plays), the galaxy notes, and the pages under /pages/ (legal texts
 * and the email validation link).
 */
class AccountPaths
{
	static final long START_OVER_PAUSE = 14L * 24 * 3600 * 1000;
	static final String GALAXY_SCREEN = "com.brimevio.valor.GalaxyWorldsActivity";

	static void register(final GameServer server, Map<String, GameServer.Handler> handlers)
	{
		handlers.put("village/start_over", AccountPaths::askStartOver);
		handlers.put("api/start_over", AccountPaths::startOver);
		handlers.put("api/delete_world", AccountPaths::deleteWorld);
		handlers.put("app_center/profile_edit", AccountPaths::editProfile);
		handlers.put("api/get_email_validation_data", (game, body, now) -> Game.row("user", game.user()));
		handlers.put("app_center/transfer", (game, body, now) -> transfer(server, game, body));
	}

	/** Why the player may not start over in world wid now, or null when he may. */
	static String startOverRefusal(Game game, int wid, long now)
	{
		if (!game.mWorlds.contains(wid))
		{
			return "You have no city in this world.";
		}
		if (game.playerCities(wid).size() != 1)
		{
			return "You can only start over with exactly one city; you have " + game.playerCities(wid).size() + ".";
		}
		Long last = game.mStartOvers.get(wid);
		if (last != null && now - last < START_OVER_PAUSE)
		{
			return "You started over here on " + Game.date(last) + " and may not again for 14 days.";
		}
		return null;
	}

	/** village/start_over: asks whether the player may start over in wid. */
	static Map<String, Object> askStartOver(Game game, Map<String, Object> body, long now)
	{
		int wid = GameServer.intOf(body.get("wid"), -1);
		String refusal = startOverRefusal(game, wid, now);
		Map<String, Object> startOver = Game.row("can_start_over", refusal == null ? 1 : 0);
		startOver.put("misc_text", refusal == null ? "" : refusal);
		Map<String, Object> answer = Game.row("start_over", startOver);
		if (refusal == null)
		{
			answer.put("Success", "Choose where your new city will stand.");
		}
		return answer;
	}

	/** api/start_over: the player's city in wid is left and a new one is founded where he chose. */
	static Map<String, Object> startOver(Game game, Map<String, Object> body, long now)
	{
		int wid = GameServer.intOf(body.get("wid"), -1);
		String refusal = startOverRefusal(game, wid, now);
		if (refusal != null)
		{
			return GameServer.error(refusal);
		}
		leave(game, wid);
		Game.City city = game.foundCity(wid, GameServer.intOf(body.get("direction"), 4), now);
		game.mStartOvers.put(wid, now);
		game.mCurrentWorld = wid;
		return game.cityAnswer(city, 0, now);
	}

	/** api/delete_world: the player abandons world wid; it no longer shows among his worlds. */
	static Map<String, Object> deleteWorld(Game game, Map<String, Object> body, long now)
	{
		int wid = GameServer.intOf(body.get("wid"), -1);
		if (!game.mWorlds.contains(wid))
		{
			return GameServer.error("You have no city in this world.");
		}
		leave(game, wid);
		game.mLeftWorlds.add(wid);
		if (game.mCurrentWorld == wid)
		{
			game.mCurrentWorld = game.mWorlds.isEmpty() ? -1 : game.mWorlds.get(game.mWorlds.size() - 1);
		}
		Map<String, Object> world = game.worldBlock();
		world.put("worlds_deleted", Game.listOf(wid));
		Map<String, Object> answer = Game.row("world", world);
		answer.put("Success", "You have abandoned " + game.world(wid).get("name") + ".");
		return answer;
	}

	/** The player's cities in wid are left to the world, ownerless. */
	private static void leave(Game game, int wid)
	{
		for (int id : game.playerCities(wid))
		{
			Game.City city = game.mCities.get(id);
			city.mUserId = 0;
			city.mQueue.clear();
		}
		game.mWorlds.remove(Integer.valueOf(wid));
		game.mCurrentCity.remove(wid);
	}

	/** app_center/profile_edit: a new email, unvalidated until its link is opened. */
	static Map<String, Object> editProfile(Game game, Map<String, Object> body, long now)
	{
		String email = body.get("email") == null ? "" : body.get("email").toString().trim();
		if (email.isEmpty())
		{
			return GameServer.error("Please enter an email address.");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
		{
			return GameServer.error(email + " is not an email address.");
		}
		game.mEmail = email;
		game.mEmailValidated = false;
		Map<String, Object> answer = Game.row("user", game.user());
		answer.put("Success", "A validation link was sent to " + email + ".");
		return answer;
	}

	/** app_center/transfer: this device's serial takes over the account validated with that email. */
	static Map<String, Object> transfer(GameServer server, Game game, Map<String, Object> body)
	{
		String email = body.get("email") == null ? "" : body.get("email").toString().trim();
		if (email.isEmpty())
		{
			return GameServer.error("Please enter the email of your previous account.");
		}
		for (Game other : server.mGames.values())
		{
			if (other != game && other.mEmailValidated && email.equalsIgnoreCase(other.mEmail))
			{
				server.mGames.put(String.valueOf(body.get("serial")), other);
				Map<String, Object> answer = Game.row("user", other.user());
				answer.put("Success", "The account of " + other.mLogin + " now plays on this device.");
				return answer;
			}
		}
		return GameServer.error("No other account has validated " + email + ".");
	}

	/**
	 * Adds to the player's notifications (MailPaths hands them out) a note for each world the player
	 * may join, that opens the galaxy's list of worlds. Each note is made once.
	 */
	@SuppressWarnings("unchecked")
	static void fill(Game game, long now)
	{
		for (Object o : (List<Object>) game.mSeed.get("worlds"))
		{
			int wid = Game.num((Map<String, Object>) o, "id");
			if (!game.mWorlds.contains(wid) && !game.mLeftWorlds.contains(wid) && !game.mNotedWorlds.contains(wid))
			{
				game.mNotedWorlds.add(wid);
				Map<String, Object> note = Game.row("id", 9000 + wid);
				note.put("text", game.world(wid).get("name") + " has opened in the galaxy.");
				note.put("image", "");
				note.put("category", "server");
				note.put("attribute", "controller");
				note.put("attribute_data", Game.row("class", GALAXY_SCREEN));
				note.put("created_at", (int) (now / 1000));
				game.mNotifications.add(note);
			}
		}
	}

	/** The pages under /pages/: the legal texts, and the validation link of an email. */
	static class Pages implements HttpHandler
	{
		private final GameServer mServer;

		Pages(GameServer server)
		{
			mServer = server;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException
		{
			String page = exchange.getRequestURI().getPath().replaceFirst("^/+pages/", "");
			String query = exchange.getRequestURI().getRawQuery();
			String title, text;
			int status = 200;
			if (page.equals("privacy"))
			{
				title = "Privacy Policy";
				text = "We keep your email, your device's serial and your game. Questions: <a href=\"mailto:privacy@studio.example\">privacy@studio.example</a>.";
			}
			else if (page.equals("terms"))
			{
				title = "Terms of Use";
				text = "Play fair, one account a player. Read the <a href=\"privacy\">Privacy Policy</a>.";
			}
			else if (page.equals("validate") && query != null && query.startsWith("email="))
			{
				title = "Email validation";
				text = validate(URLDecoder.decode(query.substring(6), "UTF-8"));
			}
			else
			{
				title = "Not found";
				text = "No such page.";
				status = 404;
			}
			byte[] out = ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		}

		private String validate(String email)
		{
			synchronized (mServer)
			{
				for (Game game : mServer.mGames.values())
				{
					if (email.equalsIgnoreCase(game.mEmail))
					{
						game.mEmailValidated = true;
						return email + " is validated.";
					}
				}
			}
			return "No account waits for " + email + ".";
		}
	}
}
