// Stand-in for the game's server, which can't be had: the city's paths (City Hall, speed-ups, renames, recruiting, instant items, the rim).
package com.brimevio.valor.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The paths that the city screen and what hangs off it post to. Each one brings the asked city
 * up to now, checks the request against the city's state (costs, population, queue slots,
 * prerequisites, gold, owned items), changes that state and answers with the whole city, the
 * way village/get does.
 */
class CityPaths
{
	/** Jobs the City Hall queue holds at once; with Royal Architect (store item 4) five. */
	static final int QUEUE_SLOTS = 2, ARCHITECT_SLOTS = 5;

	/** A batch of troops in training in one of the city's troop buildings. */
	static class Training
	{
		int mId, mCount;
		String mBuilding, mKey;
		long mStart, mEnd;
	}

	static void register(Map<String, GameServer.Handler> handlers)
	{
		handlers.put("village", CityPaths::village);
		handlers.put("village/speed_up", CityPaths::village);
		handlers.put("village/troops", CityPaths::village);
		handlers.put("api/expand", CityPaths::expand);
		handlers.put("api/demolish", CityPaths::demolish);
		handlers.put("api/cancel_expand", CityPaths::cancelExpand);
		handlers.put("api/speed_up", (game, body, now) -> speedUp(game, body, now, false));
		handlers.put("api/buy_and_apply", (game, body, now) -> speedUp(game, body, now, true));
		handlers.put("api/change_village_name", CityPaths::rename);
		handlers.put("api/recruit", CityPaths::recruit);
		handlers.put("api/cancel_recruit", CityPaths::cancelRecruit);
		handlers.put("api/instant_spy", CityPaths::instantSpy);
	}

	/** The player's city named by the body's vid, else the current city of the current world; settled to now. */
	static Game.City city(Game game, Map<String, Object> body, long now)
	{
		Game.City city = MailPaths.city(game, body);
		game.settle(city, now);
		return city;
	}

	private static Map<String, Object> village(Game game, Map<String, Object> body, long now)
	{
		return game.cityAnswer(city(game, body, now), 0, now);
	}

	// ---------------------------------------------------------------- City Hall

	private static Map<String, Object> expand(Game game, Map<String, Object> body, long now)
	{
		Game.City city = city(game, body, now);
		String key = String.valueOf(body.get("key"));
		Map<String, Object> def = game.building(key);
		if (def == null) return GameServer.error("There is no such building.");
		int next = game.plannedLevel(city, key) + 1;
		if (next > Game.num(def, "max_level")) return GameServer.error(def.get("name") + " has reached its maximum level.");
		String missing = game.missingPrereqs(city, def);
		if (missing.length() > 0) return GameServer.error("First build " + missing + ".");
		Map<String, Object> full = queueFull(game, city, now);
		if (full != null) return full;
		int[] cost = game.cost(key, next);
		if (game.population(city) + trainingPeople(game, city) + cost[3] > game.populationCap(city))
		{
			return GameServer.error("Not enough free people. Upgrade your Farm.");
		}
		for (int i = 0; i < 3; i++)
		{
			if (city.mResources[i] < cost[i]) return GameServer.error("Not enough resources.");
		}
		for (int i = 0; i < 3; i++)
		{
			city.mResources[i] -= cost[i];
		}
		game.queueBuild(city, key, now, game.buildSeconds(city, key, next) * 1000L);
		return game.cityAnswer(city, 0, now);
	}

	private static Map<String, Object> demolish(Game game, Map<String, Object> body, long now)
	{
		Game.City city = city(game, body, now);
		String key = String.valueOf(body.get("key"));
		int planned = game.plannedLevel(city, key);
		if (!canDemolish(game, city)) return GameServer.error("Demolishing needs City Hall level " + DEMOLISH_HQ + ".");
		if (game.building(key) == null || planned <= 0) return GameServer.error("There is nothing to demolish.");
		Map<String, Object> full = queueFull(game, city, now);
		if (full != null) return full;
		Game.Build b = game.queueBuild(city, key, now, game.buildSeconds(city, key, planned) * 500L);
		b.mLevel = planned - 1;
		return game.cityAnswer(city, 0, now);
	}

	static final int DEMOLISH_HQ = 5;

	static boolean canDemolish(Game game, Game.City city)
	{
		return game.level(city, "b_hq") >= DEMOLISH_HQ;
	}

	private static Map<String, Object> queueFull(Game game, Game.City city, long now)
	{
		if (city.mQueue.size() < (game.holds(city, "4", now) ? ARCHITECT_SLOTS : QUEUE_SLOTS)) return null;
		Map<String, Object> error = GameServer.error("The building queue is full.");
		error.put("reached_queue_limit", 1);
		return error;
	}

	/** Drops a queued job and every job of the same building queued after it; upgrades give their resources back. */
	private static Map<String, Object> cancelExpand(Game game, Map<String, Object> body, long now)
	{
		Game.City city = city(game, body, now);
		int id = GameServer.intOf(body.get("assignment_id"), -1);
		String key = null;
		int at = -1;
		for (int i = 0; i < city.mQueue.size(); i++)
		{
			if (city.mQueue.get(i).mId == id) { key = city.mQueue.get(i).mKey; at = i; }
		}
		if (key == null) return GameServer.error("That job is no longer in the queue.");
		long start = Math.max(now, city.mQueue.get(at).mStart);
		List<Game.Build> kept = new ArrayList<Game.Build>();
		for (int i = 0; i < city.mQueue.size(); i++)
		{
			Game.Build b = city.mQueue.get(i);
			if (i < at || !b.mKey.equals(key))
			{
				kept.add(b);
				continue;
			}
			if (b.mLevel > levelBefore(game, city, i))
			{
				int[] cost = game.cost(key, b.mLevel);
				for (int r = 0; r < 3; r++)
				{
					city.mResources[r] = Math.min(game.capacity(city), city.mResources[r] + cost[r]);
				}
			}
		}
		// The jobs behind the dropped ones move up.
		for (Game.Build b : kept)
		{
			if (b.mStart < start) continue;
			long length = b.mEnd - b.mStart;
			b.mStart = start;
			b.mEnd = start + length;
			start = b.mEnd;
		}
		city.mQueue.clear();
		city.mQueue.addAll(kept);
		return game.cityAnswer(city, 0, now);
	}

	/** The level of the building of queue entry i before that entry runs. */
	private static int levelBefore(Game game, Game.City city, int i)
	{
		String key = city.mQueue.get(i).mKey;
		int level = game.level(city, key);
		for (int j = 0; j < i; j++)
		{
			if (city.mQueue.get(j).mKey.equals(key)) level = city.mQueue.get(j).mLevel;
		}
		return level;
	}

	/**
	 * api/speed_up (an owned item) and api/buy_and_apply (bought with gold): takes the item's
	 * minutes off a queued job, once per job; the jobs behind it move up.
	 */
	private static Map<String, Object> speedUp(Game game, Map<String, Object> body, long now, boolean buy)
	{
		Game.City city = city(game, body, now);
		String item = String.valueOf(body.get("item_key"));
		Map<String, Object> def = Game.map(Game.map(game.mSeed, "items"), item);
		if (def == null || def.get("speed_up") == null) return GameServer.error("That is not a speed-up.");
		int at = -1;
		for (int i = 0; i < city.mQueue.size(); i++)
		{
			if (city.mQueue.get(i).mId == GameServer.intOf(body.get("assignment_id"), -1)) at = i;
		}
		if (at < 0) return GameServer.error("That job is no longer in the queue.");
		Game.Build build = city.mQueue.get(at);
		if (build.mSpedUp) return GameServer.error("You can only apply one Speed Up per assignment.");
		String paid = buy ? pay(game, Game.num(def, "cost")) : useItem(game, item);
		if (paid != null) return GameServer.error(paid);
		build.mSpedUp = true;
		long cut = Game.num(Game.map(Game.map(game.mSeed, "city_rules"), "speed_up_minutes"), item) * 60000L;
		build.mEnd = Math.max(Math.max(now, build.mStart), build.mEnd - cut);
		for (int i = at + 1; i < city.mQueue.size(); i++)
		{
			Game.Build b = city.mQueue.get(i);
			long length = b.mEnd - b.mStart;
			b.mStart = city.mQueue.get(i - 1).mEnd;
			b.mEnd = b.mStart + length;
		}
		game.settle(city, now);
		Map<String, Object> answer = game.cityAnswer(city, 0, now);
		answer.put("Success", def.get("name") + " applied.");
		return answer;
	}

	/** Takes gold from the player; the error text, or null. */
	private static String pay(Game game, int cost)
	{
		if (game.mGold < cost) return "You need " + cost + " gold.";
		game.mGold -= cost;
		return null;
	}

	/** The first rename is free; each later one costs the gold the answer's city_name block names. */
	private static Map<String, Object> rename(Game game, Map<String, Object> body, long now)
	{
		Game.City city = city(game, body, now);
		String name = body.get("name") == null ? "" : body.get("name").toString().trim();
		if (name.length() < 3 || name.length() > 20) return GameServer.error("A city name has 3 to 20 letters.");
		for (Game.City c : game.mCities.values())
		{
			if (c != city && c.mWid == city.mWid && c.mName.equalsIgnoreCase(name)) return GameServer.error("Another city is called " + name + ".");
		}
		if (city.mRenamed)
		{
			String paid = pay(game, renameCost(game));
			if (paid != null) return GameServer.error(paid);
		}
		city.mRenamed = true;
		city.mName = name;
		Map<String, Object> answer = game.cityAnswer(city, 0, now);
		answer.put("Success", "Your city is now called " + name + ".");
		return answer;
	}

	static int renameCost(Game game)
	{
		return Game.num(Game.map(game.mSeed, "city_rules"), "rename_cost");
	}

	// ---------------------------------------------------------------- recruiting

	private static Map<String, Object> troop(Game game, String key)
	{
		return Game.map(Game.map(game.mSeed, "troop_types"), key);
	}

	/** People that the troops at home and in training take. */
	static int trainingPeople(Game game, Game.City city)
	{
		int people = 0;
		for (Map.Entry<String, Integer> e : city.mTroops.entrySet())
		{
			if (troop(game, e.getKey()) != null) people += e.getValue() * cost(game, e.getKey())[3];
		}
		for (Training t : city.mTraining)
		{
			people += t.mCount * cost(game, t.mKey)[3];
		}
		return people;
	}

	@SuppressWarnings("unchecked")
	static int[] cost(Game game, String key)
	{
		List<Number> c = (List<Number>) troop(game, key).get("cost");
		return new int[] {c.get(0).intValue(), c.get(1).intValue(), c.get(2).intValue(), c.get(3).intValue()};
	}

	/** Seconds one unit takes; each level of its building takes 5% off. */
	static long unitSeconds(Game game, Game.City city, String key)
	{
		Map<String, Object> def = troop(game, key);
		return Math.max(1, Math.round(Game.num(def, "seconds") * Math.pow(0.95, game.level(city, (String) def.get("building")))));
	}

	/** What the troop still needs to be trained here ("" when nothing). */
	@SuppressWarnings("unchecked")
	static String troopPrereqs(Game game, Game.City city, String key)
	{
		StringBuilder missing = new StringBuilder();
		for (Map.Entry<String, Object> req : ((Map<String, Object>) troop(game, key).get("requires")).entrySet())
		{
			if (game.level(city, req.getKey()) < ((Number) req.getValue()).intValue())
			{
				if (missing.length() > 0) missing.append(", ");
				missing.append(game.building(req.getKey()).get("name")).append(" Level ").append(req.getValue());
			}
		}
		return missing.toString();
	}

	/** api/recruit: recruit_<vid>_<troop> amounts for one troop building, queued behind its running batches. */
	private static Map<String, Object> recruit(Game game, Map<String, Object> body, long now)
	{
		Game.City city = city(game, body, now);
		String building = String.valueOf(body.get("troop_building_key"));
		if (game.level(city, building) <= 0) return GameServer.error("Build the " + game.building(building).get("name") + " first.");
		String prefix = "recruit_" + city.mId + "_";
		List<Training> batches = new ArrayList<Training>();
		int[] total = new int[4];
		for (Map.Entry<String, Object> e : body.entrySet())
		{
			if (!e.getKey().startsWith(prefix)) continue;
			String key = e.getKey().substring(prefix.length());
			int count = GameServer.intOf(e.getValue(), 0);
			if (count <= 0) continue;
			if (troop(game, key) == null || !building.equals(troop(game, key).get("building"))) return GameServer.error("That troop is not trained here.");
			String missing = troopPrereqs(game, city, key);
			if (missing.length() > 0) return GameServer.error("First build " + missing + ".");
			int[] c = cost(game, key);
			for (int i = 0; i < 4; i++)
			{
				total[i] += c[i] * count;
			}
			Training t = new Training();
			t.mBuilding = building;
			t.mKey = key;
			t.mCount = count;
			batches.add(t);
		}
		if (batches.isEmpty()) return GameServer.error("Choose the troops to recruit.");
		for (int i = 0; i < 3; i++)
		{
			if (city.mResources[i] < total[i]) return GameServer.error("Not enough resources.");
		}
		if (game.population(city) + trainingPeople(game, city) + total[3] > game.populationCap(city))
		{
			return GameServer.error("Not enough free people. Upgrade your Farm.");
		}
		for (int i = 0; i < 3; i++)
		{
			city.mResources[i] -= total[i];
		}
		for (Training t : batches)
		{
			queueTraining(game, city, t, now);
		}
		return game.cityAnswer(city, 0, now);
	}

	static void queueTraining(Game game, Game.City city, Training t, long now)
	{
		t.mId = game.nextAssignment();
		t.mStart = now;
		for (Training other : city.mTraining)
		{
			if (other.mBuilding.equals(t.mBuilding)) t.mStart = Math.max(t.mStart, other.mEnd);
		}
		t.mEnd = t.mStart + t.mCount * unitSeconds(game, city, t.mKey) * 1000L;
		city.mTraining.add(t);
	}

	/** Drops a batch, gives its resources back, and moves up the batches behind it in that building. */
	private static Map<String, Object> cancelRecruit(Game game, Map<String, Object> body, long now)
	{
		Game.City city = city(game, body, now);
		Training gone = null;
		for (Training t : city.mTraining)
		{
			if (t.mId == GameServer.intOf(body.get("assignment_id"), -1)) gone = t;
		}
		if (gone == null) return GameServer.error("Those troops are no longer in training.");
		city.mTraining.remove(gone);
		int[] c = cost(game, gone.mKey);
		for (int i = 0; i < 3; i++)
		{
			city.mResources[i] = Math.min(game.capacity(city), city.mResources[i] + c[i] * gone.mCount);
		}
		long start = Math.max(now, gone.mStart);
		for (Training t : city.mTraining)
		{
			if (!t.mBuilding.equals(gone.mBuilding) || t.mStart < gone.mStart) continue;
			long length = t.mEnd - t.mStart;
			t.mStart = start;
			t.mEnd = start + length;
			start = t.mEnd;
		}
		return game.cityAnswer(city, 0, now);
	}

	/** Troops whose training has ended join the city. */
	static void settleTraining(Game.City city, long now)
	{
		Iterator<Training> it = city.mTraining.iterator();
		while (it.hasNext())
		{
			Training t = it.next();
			if (t.mEnd > now) continue;
			Integer home = city.mTroops.get(t.mKey);
			city.mTroops.put(t.mKey, (home == null ? 0 : home) + t.mCount);
			it.remove();
		}
	}

	// ---------------------------------------------------------------- instant items

	private static String useItem(Game game, String item)
	{
		Integer owned = game.mItems.get(item);
		if (owned == null || owned <= 0) return "You have no " + Game.map(Game.map(game.mSeed, "items"), item).get("name") + ".";
		game.mItems.put(item, owned - 1);
		return null;
	}

	/** api/instant_spy: what another city holds now, also as a report (re_is); a spy on a savage city counts for the tutorial quests. */
	private static Map<String, Object> instantSpy(Game game, Map<String, Object> body, long now)
	{
		Game.City target = game.mCities.get(GameServer.intOf(body.get("target_vid"), -1));
		if (target == null || target.mUserId == game.mUserId) return GameServer.error("Choose another player's city.");
		String used = useItem(game, String.valueOf(body.get("item_key")));
		if (used != null) return GameServer.error(used);
		game.settle(target, now);
		Game.City city = city(game, body, now);
		Map<String, Object> report = Game.row("report_type", "re_is"), resources = new LinkedHashMap<String, Object>();
		report.put("attacking_char", MailPaths.player(game, game.mUserId));
		report.put("defending_char", MailPaths.player(game, target.mUserId));
		report.put("defending_village", game.village(target));
		report.put("defending_units", new LinkedHashMap<String, Object>(target.mTroops));
		for (int i = 0; i < 3; i++)
		{
			resources.put(Game.RESOURCE_KEYS[i], (int) target.mResources[i]);
		}
		report.put("spied_resources", resources);
		report.put("spied_buildings", new LinkedHashMap<String, Object>(target.mLevels));
		MailPaths.report(game, "Instant spy on " + target.mName, report, now);
		if (target.mSavage == 1) city.mSavageSpies++;
		Map<String, Object> answer = game.cityAnswer(city, 0, now);
		answer.put("Success", target.mName + ": " + troopList(game, target.mTroops) + "; wood " + (int) target.mResources[0]
				+ ", clay " + (int) target.mResources[1] + ", iron " + (int) target.mResources[2] + ".");
		return answer;
	}

	static String troopList(Game game, Map<String, Integer> troops)
	{
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Integer> e : troops.entrySet())
		{
			if (s.length() > 0) s.append(", ");
			Map<String, Object> def = troop(game, e.getKey());
			s.append(e.getValue()).append(' ').append(def == null ? e.getKey() : def.get("name"));
		}
		return s.length() == 0 ? "no troops" : s.toString();
	}

	// ---------------------------------------------------------------- the city answer

	/** The seed's troops in training ("city_training": {vid: [{key, count, seconds_left}]}), as of the first answer. */
	@SuppressWarnings("unchecked")
	private static void seed(Game game, long now)
	{
		game.mCitySeeded = true;
		for (Map.Entry<String, Object> e : Game.map(game.mSeed, "city_training").entrySet())
		{
			Game.City city = game.mCities.get(Integer.valueOf(e.getKey()));
			for (Object o : (List<Object>) e.getValue())
			{
				Map<String, Object> m = (Map<String, Object>) o;
				Training t = new Training();
				t.mKey = (String) m.get("key");
				t.mBuilding = (String) troop(game, t.mKey).get("building");
				t.mCount = Game.num(m, "count");
				queueTraining(game, city, t, now);
				t.mEnd = t.mStart + Game.num(m, "seconds_left") * 1000L;
			}
		}
	}

	/** Fills the city's blocks of a city answer: troop queues, influence, the rename price; the rally blocks are Mail's. */
	@SuppressWarnings("unchecked")
	static void fill(Game game, Game.City city, Map<String, Object> a, long now)
	{
		if (!game.mCitySeeded) seed(game, now);
		settleTraining(city, now);
		// Marches that have arrived are fought first: they may take the city.
		MailPaths.settle(game, now);
		// A city taken from the player (0 = conquered), or a world that has ended: the client opens the rim.
		if (city.mUserId != game.mUserId) a.put("is_rimmed", 0);
		Object closes = Game.map(Game.map(game.mSeed, "city_rules"), "world_close_hours").get(String.valueOf(city.mWid));
		if (closes != null)
		{
			long close = game.mStart + ((Number) closes).longValue() * 3600000L;
			Game.map(Game.map((Map<String, Object>) a.get("world"), "world_details"), String.valueOf(city.mWid)).put("close", Game.date(close));
			if (now >= close) a.put("is_closed", "true");
		}
		a.put("current_population", game.population(city) + trainingPeople(game, city));
		a.put("can_demolish", canDemolish(game, city) ? 1 : 0);
		a.put("has_free_name_change", city.mRenamed ? 1 : 0);
		a.put("city_name", Game.row("cost", renameCost(game)));
		((Map<String, Object>) a.get("city_name")).put("name", "City Name");

		List<Object> queue = (List<Object>) a.get("queue_hq");
		for (int i = 0; i < queue.size(); i++)
		{
			Map<String, Object> q = (Map<String, Object>) queue.get(i);
			Game.Build b = city.mQueue.get(i);
			q.put("is_upgrade", b.mLevel > levelBefore(game, city, i) ? 1 : 0);
			if (i == 0) q.put("has_used_speedup", b.mSpedUp ? 1 : 0);
		}

		Map<String, Object> troops = new LinkedHashMap<String, Object>(), queues = (Map<String, Object>) a.get("queue_troops");
		for (String building : new String[] {"b_b", "b_st", "b_wo"})
		{
			troops.put(building, new ArrayList<Object>());
		}
		for (Map.Entry<String, Object> e : Game.map(game.mSeed, "troop_types").entrySet())
		{
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			List<Object> list = (List<Object>) troops.get(def.get("building"));
			if (list == null) continue;
			int[] c = cost(game, e.getKey());
			Map<String, Object> t = Game.row("key", e.getKey());
			t.put("name", def.get("name"));
			t.put("r_w", c[0]);
			t.put("r_c", c[1]);
			t.put("r_i", c[2]);
			t.put("p_u", c[3]);
			t.put("time", Game.hms(unitSeconds(game, city, e.getKey())));
			String missing = troopPrereqs(game, city, e.getKey());
			t.put("prereqs_string", missing);
			if (missing.length() == 0) t.put("has_prereqs", 1);
			list.add(t);
		}
		a.put("troops", troops);
		for (Training t : city.mTraining)
		{
			List<Object> list = (List<Object>) queues.get(t.mBuilding);
			Map<String, Object> q = Game.row("id", t.mId);
			q.put("num_units", t.mCount);
			q.put("primary_type", t.mKey);
			q.put("end_time", Game.date(t.mEnd));
			q.put("duration", Game.hms((t.mEnd - Math.max(now, t.mStart) + 999) / 1000));
			list.add(q);
		}

		// Influence over a savage city: its loyalty, held by no player yet.
		Map<String, Object> influence = Game.row("base_influence", city.mSavage == 1 ? city.mLoyalty : 0);
		influence.put("personal_influence", 0);
		influence.put("num_influence_contenders", 0);
		influence.put("num_competitors", 0);
		influence.put("competitors", new ArrayList<Object>());
		a.put("influence", influence);
	}
}
