// Stand-in for the game's server, which can't be had: a plain HTTP server on 127.0.0.1 for the tests and the start command.
package com.brimevio.valor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The client POSTs a JSON body to {@code <baseUrl><path>}; each path has a {@link Handler} that
 * reads the body, changes the asking player's {@link Game} and answers with a JSON object. Errors
 * are answered with status 200 and an "Error" text, the way the client shows them. Each serial
 * gets its own copy of the seeded world, stubs/server/world.json (read from the project directory,
 * where the tests and the README's commands run).
 */
public class GameServer
{
	private static final File SEED = new File("stubs/server/world.json");

	/** An answer holding this key is sent as that PNG (byte[]) with a Date header, not as JSON. */
	static final String PNG = "image/png";

	public interface Handler
	{
		Map<String, Object> handle(Game game, Map<String, Object> body, long now);
	}

	private final ObjectMapper mMapper = new ObjectMapper();
	private final Map<String, Handler> mHandlers = new HashMap<String, Handler>();
	final Map<String, Game> mGames = new HashMap<String, Game>();
	private final String mSeed;
	private final int mRequestedPort;
	private HttpServer mServer;
	private long mClockOffset;

	public GameServer(int port)
	{
		mRequestedPort = port;
		try
		{
			mSeed = new String(Files.readAllBytes(SEED.toPath()), "UTF-8");
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot read the seed " + SEED.getAbsolutePath(), e);
		}
		mHandlers.put("api/init", this::init);
		mHandlers.put("village/get", this::getVillage);
		mHandlers.put("api/init_world", this::initWorld);
		mHandlers.put("api/update_login", this::updateLogin);
		TutorialPaths.register(mHandlers);
		GuildPaths.register(mHandlers);
		MapPaths.register(mHandlers, mGames.values());
		MailPaths.register(mHandlers);
		StorePaths.register(mHandlers);
		AccountPaths.register(this, mHandlers);
		CityPaths.register(mHandlers);
		// Market's api/cancel_recruit takes the academy's queue and hands the others to City's.
		MarketPaths.register(mHandlers);
	}

	public void start() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort), 0);
		mServer.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				serve(exchange);
			}
		});
		mServer.createContext("/pages/", new AccountPaths.Pages(this));
		mServer.start();
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** Moves the server's clock on, so that timed things end without waiting. */
	public synchronized void advance(long millis)
	{
		mClockOffset += millis;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	public static void main(String[] args) throws Exception
	{
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		server.start();
		System.out.println("Stand-in game server at " + server.baseUrl());
		Thread.sleep(Long.MAX_VALUE);
	}

	// ---------------------------------------------------------------- handlers

	/** api/init: the worlds, their names and the announcements. */
	private Map<String, Object> init(Game game, Map<String, Object> body, long now)
	{
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("world", game.worldBlock());
		answer.put("config", game.config());
		answer.put("prompts", game.mSeed.get("prompts"));
		answer.put("user", game.user());
		answer.put("tutorial_complete", game.mTutorialComplete);
		return answer;
	}

	/**
	 * village/get: the city named by vid when it is the player's and lies in world wid, else the
	 * city the player last used there. That city becomes the current one.
	 */
	private Map<String, Object> getVillage(Game game, Map<String, Object> body, long now)
	{
		int wid = intOf(body.get("wid"), game.mCurrentWorld);
		if (!game.mWorlds.contains(wid))
		{
			return error("You have no city in this world.");
		}
		Game.City city = game.mCities.get(intOf(body.get("vid"), -1));
		if (city == null || city.mWid != wid || city.mUserId != game.mUserId)
		{
			city = game.mCities.get(game.mCurrentCity.get(wid));
		}
		game.mCurrentWorld = wid;
		game.mCurrentCity.put(wid, city.mId);
		game.settle(city, now);
		return game.cityAnswer(city, intOf(body.get("overviews_page"), 0), now);
	}

	/** api/init_world: founds the player's first city in world wid, placed by direction (0-3, 4 = any). */
	private Map<String, Object> initWorld(Game game, Map<String, Object> body, long now)
	{
		int wid = intOf(body.get("wid"), -1);
		if (game.world(wid) == null)
		{
			return error("There is no such world.");
		}
		if (game.mWorlds.contains(wid))
		{
			return error("You already have a city in this world.");
		}
		Game.City city = game.foundCity(wid, intOf(body.get("direction"), 4), now);
		game.mCurrentWorld = wid;
		return game.cityAnswer(city, 0, now);
	}

	/** api/update_login: the player's login becomes new_login, unless it is empty or another player's. */
	private Map<String, Object> updateLogin(Game game, Map<String, Object> body, long now)
	{
		String login = body.get("new_login") == null ? "" : body.get("new_login").toString().trim();
		if (login.isEmpty())
		{
			return error("Enter a name.");
		}
		if (game.loginTaken(login))
		{
			Map<String, Object> answer = error("That name is taken.");
			List<String> names = new ArrayList<String>();
			for (int n = 1; names.size() < 3; n++)
			{
				if (!game.loginTaken(login + n)) names.add(login + n);
			}
			answer.put("recommended_names", names);
			return answer;
		}
		game.mLogin = login;
		Map<String, Object> answer = Game.row("Success", "");
		answer.put("user", game.user());
		return answer;
	}

	// ---------------------------------------------------------------- plumbing

	@SuppressWarnings("unchecked")
	private void serve(HttpExchange exchange) throws IOException
	{
		Map<String, Object> answer;
		try
		{
			String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			byte[] in = exchange.getRequestBody().readAllBytes();
			if (in.length > 0)
			{
				body.putAll(mMapper.readValue(in, Map.class));
			}
			// A query string (chat/auth and the map's image GETs send one) adds its parameters to the body.
			String query = exchange.getRequestURI().getQuery();
			for (String pair : query == null ? new String[0] : query.split("&"))
			{
				String[] kv = pair.split("=", 2);
				body.putIfAbsent(kv[0], kv.length > 1 ? kv[1] : "");
			}
			Handler handler = mHandlers.get(path);
			if (handler == null)
			{
				answer = error("unknown path");
			}
			else
			{
				long now;
				synchronized (this)
				{
					now = System.currentTimeMillis() + mClockOffset;
					answer = handler.handle(game(body.get("serial")), body, now);
				}
				if (answer.get(PNG) instanceof byte[])
				{
					SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					http.setTimeZone(TimeZone.getTimeZone("GMT"));
					exchange.getResponseHeaders().set("Date", http.format(new Date(now)));
					send(exchange, "image/png", (byte[]) answer.get(PNG));
					return;
				}
				answer.put("current_server_time", Game.date(now));
			}
		}
		catch (Exception e)
		{
			answer = error("bad request: " + e);
		}
		send(exchange, "application/json; charset=UTF-8", mMapper.writeValueAsBytes(answer));
	}

	private static void send(HttpExchange exchange, String type, byte[] out) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	/** The game of this serial; an unknown serial gets a fresh copy of the seeded world. */
	@SuppressWarnings("unchecked")
	private Game game(Object serial) throws IOException
	{
		String key = serial == null ? "" : serial.toString();
		Game game = mGames.get(key);
		if (game == null)
		{
			game = new Game(mMapper.readValue(mSeed, Map.class));
			mGames.put(key, game);
		}
		return game;
	}

	static Map<String, Object> error(String text)
	{
		return Game.row("Error", text);
	}

	static int intOf(Object value, int fallback)
	{
		try
		{
			return value == null ? fallback : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}
}
