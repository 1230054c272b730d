// Stand-in for the game's server, which can't be had: the world map's paths (map images, chunks, city details).
package com.brimevio.valor.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The map of a world as the client reads it. A new map (any world not 500 x 500) comes as two
 * GETs that carry only wid, my_x and my_y: {@code terrain} (a grey PNG of the whole world, the
 * terrain code per pixel, 0xFF for none) and {@code mapsv2} (one segment, 8 bytes a coordinate:
 * city bits and owner id, both little-endian). They are answered from the world that all the
 * players share. An old map comes as {@code maps} chunks of 6 x 6 tiles in JSON. The city
 * details ({@code village_info}, {@code maps/village}) come from the same world; their players
 * and guilds are the game's (its players, {@link GuildPaths}' guilds).
 */
public class MapPaths
{
	static final int SEGMENT = 250;
	/** Points a city needs to pass to reach each tier; sent as village_point_mapping. */
	static final int[] TIER_POINTS = {0, 150, 400, 1000, 4000};

	static void register(Map<String, GameServer.Handler> handlers, final Collection<Game> games)
	{
		handlers.put("terrain", (game, body, now) -> terrain(game, body));
		handlers.put("mapsv2", (game, body, now) -> segment(game, games, world(game, games, false), body, now));
		handlers.put("maps", (game, body, now) -> chunk(game, world(game, games, true), body, now));
		handlers.put("village_info", (game, body, now) -> cityDetails(game, world(game, games, true), body, now, false));
		handlers.put("maps/village", (game, body, now) -> cityDetails(game, world(game, games, true), body, now, true));
	}

	/**
	 * The cities of the world all the players share, one per place: the asking player's copy
	 * first, then the others'. A GET names no player; it gets a fresh copy of the seed, which
	 * counts only when no player plays yet.
	 */
	private static List<Game.City> world(Game game, Collection<Game> games, boolean asking)
	{
		Map<String, Game.City> places = new LinkedHashMap<String, Game.City>();
		List<Game> all = new ArrayList<Game>(games);
		all.remove(game);
		if (asking || all.isEmpty()) all.add(0, game);
		for (Game g : all)
		{
			for (Game.City c : g.mCities.values())
			{
				String key = c.mWid + ":" + c.mX + "," + c.mY;
				if (!places.containsKey(key)) places.put(key, c);
			}
		}
		return new ArrayList<Game.City>(places.values());
	}

	private static Map<String, Object> terrain(Game game, Map<String, Object> body)
	{
		int wid = GameServer.intOf(body.get("wid"), -1);
		Map<String, Object> size = game.world(wid);
		if (size == null) return GameServer.error("There is no such world.");
		int w = Game.num(size, "width"), h = Game.num(size, "height");
		byte[] pixels = new byte[w * h];
		java.util.Arrays.fill(pixels, (byte) 0xFF);
		for (Map<String, Object> t : terrainOf(game, wid))
		{
			pixels[Game.num(t, "y") * w + Game.num(t, "x")] = (byte) Game.num(t, "type");
		}
		return Game.row(GameServer.PNG, png(w, h, pixels));
	}

	private static Map<String, Object> segment(Game game, Collection<Game> games, List<Game.City> world, Map<String, Object> body, long now)
	{
		int wid = GameServer.intOf(body.get("wid"), -1);
		int x0 = GameServer.intOf(body.get("my_x"), -1), y0 = GameServer.intOf(body.get("my_y"), -1);
		if (game.world(wid) == null || x0 < 0 || y0 < 0) return GameServer.error("There is no such segment.");
		byte[] pixels = new byte[SEGMENT * SEGMENT * 8];
		for (Game.City c : world)
		{
			if (c.mWid != wid || c.mX < x0 || c.mX >= x0 + SEGMENT || c.mY < y0 || c.mY >= y0 + SEGMENT) continue;
			int at = ((c.mY - y0) * SEGMENT + c.mX - x0) * 8;
			// The bits come from the game that holds the city: its owner's store items count there.
			Game holder = game;
			for (Game g : games)
			{
				if (g.mCities.get(c.mId) == c) holder = g;
			}
			putInt(pixels, at, cityBits(holder, c, now));
			putInt(pixels, at + 4, c.mUserId);
		}
		return Game.row(GameServer.PNG, png(SEGMENT * 8, SEGMENT, pixels));
	}

	/**
	 * Bits 0-3 the tier, 4-25 the owner's guild, 26 beginner protection, 27 the owner's truce,
	 * 28 set for a lord's city and clear for a savage one.
	 */
	static int cityBits(Game game, Game.City c, long now)
	{
		int bits = tier(game.points(c)) | guildOf(game, c.mUserId) << 4;
		if (c.mProtectionEnd > now) bits |= 1 << 26;
		if (game.truce(c, now)) bits |= 1 << 27;
		if (c.mSavage == 0) bits |= 1 << 28;
		return bits;
	}

	static int tier(int points)
	{
		int tier = 1;
		for (int i = 0; i < TIER_POINTS.length; i++)
		{
			if (points > TIER_POINTS[i]) tier = i + 1;
		}
		return tier;
	}

	private static void putInt(byte[] b, int at, int v)
	{
		for (int i = 0; i < 4; i++)
		{
			b[at + i] = (byte) (v >> (8 * i));
		}
	}

	/** maps: the chunk of the old map at my_x, my_y: cities as objects, terrain as its code. */
	private static Map<String, Object> chunk(Game game, List<Game.City> world, Map<String, Object> body, long now)
	{
		int wid = GameServer.intOf(body.get("wid"), game.mCurrentWorld);
		int x0 = GameServer.intOf(body.get("my_x"), -1), y0 = GameServer.intOf(body.get("my_y"), -1);
		Map<String, Object> size = game.world(wid);
		if (size == null || x0 < 0 || y0 < 0) return GameServer.error("There is no such place.");
		int w = Math.min(6, Game.num(size, "width") - x0), h = Math.min(6, Game.num(size, "height") - y0);
		Map<String, Object> tiles = new LinkedHashMap<String, Object>();
		for (Map<String, Object> t : terrainOf(game, wid))
		{
			int x = Game.num(t, "x"), y = Game.num(t, "y");
			if (x >= x0 && x < x0 + w && y >= y0 && y < y0 + h) tiles.put(x + "," + y, t.get("type"));
		}
		for (Game.City c : world)
		{
			if (c.mWid == wid && c.mX >= x0 && c.mX < x0 + w && c.mY >= y0 && c.mY < y0 + h)
			{
				Map<String, Object> village = village(game, c);
				village.put("is_barbarian", c.mSavage == 1 && c.mUserId == 0 ? 1 : 0);
				Map<String, Object> tile = Game.row("village", village);
				tile.put("character", character(game, world, c, now));
				tiles.put(c.mX + "," + c.mY, tile);
			}
		}
		return Game.row("chunk", tiles);
	}

	/** The map keys of a city answer: the points of the tiers. */
	@SuppressWarnings("unchecked")
	static void cityAnswer(Game game, Game.City city, Map<String, Object> answer, long now)
	{
		Map<String, Object> tiers = new LinkedHashMap<String, Object>();
		for (int i = 0; i < TIER_POINTS.length; i++)
		{
			tiers.put(String.valueOf(i + 1), TIER_POINTS[i]);
		}
		((Map<String, Object>) answer.get("map")).put("village_point_mapping", tiers);
	}

	/**
	 * village_info and maps/village: the city at coords, its morale against the asking city (vid,
	 * else the current one) and its owner; the rally point's target check (rally_key) also gets
	 * the marches of the asking city. For an empty place the map (village_info) gets no details,
	 * and learns that no city is there; the details screen and the rally point get an Error.
	 */
	private static Map<String, Object> cityDetails(Game game, List<Game.City> world, Map<String, Object> body, long now, boolean screen)
	{
		String coords = String.valueOf(body.get("coords"));
		int wid = GameServer.intOf(body.get("wid"), game.mCurrentWorld);
		for (Game.City c : world)
		{
			if (c.mWid == wid && coords.equals(c.mX + "," + c.mY))
			{
				game.settle(c, now);
				Game.City from = MailPaths.city(game, body);
				Map<String, Object> v = village(game, c);
				v.put("morale", MailPaths.morale(game, from, c));
				Map<String, Object> details = Game.row("target_village", v);
				details.put("target_char", character(game, world, c, now));
				Map<String, Object> answer = Game.row("city_details", Game.row(coords, details));
				if (body.get("rally_key") != null) answer.putAll(MailPaths.rallyBlock(game, from, now));
				return answer;
			}
		}
		return screen ? GameServer.error("There is no city at " + coords + ".") : new LinkedHashMap<String, Object>();
	}

	private static Map<String, Object> village(Game game, Game.City c)
	{
		Map<String, Object> v = game.village(c);
		v.remove("user_id");
		return v;
	}

	/** The owner as the map reads it; no login for a city without one. */
	private static Map<String, Object> character(Game game, List<Game.City> world, Game.City c, long now)
	{
		Map<String, Object> ch = Game.row("user_id", c.mUserId);
		if (c.mUserId == 0) return ch;
		int points = 0, gid = guildOf(game, c.mUserId);
		String login = game.login(c.mUserId);
		for (Game.City o : world)
		{
			if (o.mWid == c.mWid && o.mUserId == c.mUserId) points += game.points(o);
		}
		ch.put("login", login == null ? "" : login);
		ch.put("total_points", points);
		ch.put("gid", gid);
		ch.put("bp", c.mProtectionEnd > now ? 1 : 0);
		ch.put("truce_enabled", game.truce(c, now) ? 1 : 0);
		Map<String, Object> guild = new LinkedHashMap<String, Object>();
		if (gid > 0)
		{
			GuildPaths.Guild g = GuildPaths.guilds(game).mAll.get(gid);
			int guildPoints = 0;
			for (Game.City m : world)
			{
				if (m.mWid == c.mWid && m.mUserId > 0 && guildOf(game, m.mUserId) == gid) guildPoints += game.points(m);
			}
			guild.put("name", g.mName);
			guild.put("tag", g.mTag);
			guild.put("total_points", guildPoints);
		}
		ch.put("guild_info", guild);
		return ch;
	}

	/** The guild of a player, 0 for none. */
	static int guildOf(Game game, int userId)
	{
		GuildPaths.Guild g = GuildPaths.guildOf(game, userId);
		return g == null ? 0 : g.mId;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> terrainOf(Game game, int wid)
	{
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Object o : list(game, "terrain"))
		{
			if (Game.num((Map<String, Object>) o, "wid") == wid) out.add((Map<String, Object>) o);
		}
		return out;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Game game, String key)
	{
		Map<String, Object> map = Game.map(game.mSeed, "map");
		return map == null || map.get(key) == null ? new ArrayList<Object>() : (List<Object>) map.get(key);
	}

	/** An 8-bit grey PNG, rows unfiltered. */
	public static byte[] png(int width, int height, byte[] pixels)
	{
		try
		{
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
			for (int y = 0; y < height; y++)
			{
				deflate.write(0);
				deflate.write(pixels, y * width, width);
			}
			deflate.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 137, 'P', 'N', 'G', '\r', '\n', 26, '\n'});
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream h = new DataOutputStream(header);
			h.writeInt(width);
			h.writeInt(height);
			h.write(new byte[] {8, 0, 0, 0, 0});
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
