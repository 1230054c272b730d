// Stand-in for the game's server, which can't be had: one player's small world, held in memory.
package com.brimevio.valor.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The world as one player (one serial) sees it, built from the seed file. Building, research and
 * item definitions stay the seed's maps; cities, queues and the player change with the requests.
 * Every answer is computed from this state when it is asked for.
 */
public class Game
{
	public static final String[] RESOURCE_KEYS = {"r_w", "r_c", "r_i"};
	private static final String[] PRODUCERS = {"b_w", "b_c", "b_i"};
	private static final int CITIES_PER_PAGE = 10;

	public static class City
	{
		public int mId, mWid, mUserId, mX, mY, mSavage, mLoyalty = 100;
		public String mName;
		public Map<String, Integer> mLevels, mResearch, mTroops;
		public double[] mResources = new double[3];
		public long mLastUpdate, mProtectionEnd;
		public List<Build> mQueue = new ArrayList<Build>();
		// City: troops in training, and whether the free rename is used.
		List<CityPaths.Training> mTraining = new ArrayList<CityPaths.Training>();
		boolean mRenamed;
		// Tutorial: instant spies on savage cities, for the quests' spy objectives.
		int mSavageSpies;
	}

	/** A building job in a city's City Hall queue. */
	public static class Build
	{
		public int mId, mLevel;
		public String mKey;
		public long mStart, mEnd;
		boolean mSpedUp; // City: a job takes one speed-up
	}

	final Map<String, Object> mSeed;
	public final Map<Integer, City> mCities = new TreeMap<Integer, City>();
	public final List<Integer> mWorlds = new ArrayList<Integer>();
	public final Map<Integer, Integer> mCurrentCity = new HashMap<Integer, Integer>();
	public int mCurrentWorld, mUserId, mGold, mTutorialComplete;
	public String mLogin, mEmail;
	public Map<String, Integer> mItems;
	// Account: worlds left, start overs by world, the email's validation, worlds noted.
	public final List<Integer> mLeftWorlds = new ArrayList<Integer>(), mNotedWorlds = new ArrayList<Integer>();
	public final Map<Integer, Long> mStartOvers = new HashMap<Integer, Long>();
	public boolean mEmailValidated;
	private int mNextId = 1, mNextAssignment = 1;
	private final Random mRandom = new Random(7);
	// Tutorial: per world, the quests collected; per city, each given quest's start (the city's levels, troops and items).
	public final Map<Integer, List<String>> mCollectedQuests = new HashMap<Integer, List<String>>();
	public final Map<String, Map<String, Integer>> mQuestStart = new HashMap<String, Map<String, Integer>>();
	// ---- Guild: the guilds of this world copy, read from the seed by GuildPaths
	GuildPaths.Guilds mGuilds;
	// City: whether the seed's training is started; when this game began (worlds close
	// counted from it). Troops on their way are Mail's marches.
	boolean mCitySeeded;
	long mStart = System.currentTimeMillis();
	// Market: research and scholar jobs, scholarships, offers and merchant trips.
	final MarketPaths.State mMarket = new MarketPaths.State();

	// Mail: reports, mail threads, support and marches, notifications; MailPaths holds their rules.
	public final List<Map<String, Object>> mReports = new ArrayList<Map<String, Object>>();
	public final List<MailPaths.Thread> mThreads = new ArrayList<MailPaths.Thread>();
	public final List<MailPaths.March> mMarches = new ArrayList<MailPaths.March>();
	public final List<Map<String, Object>> mNotifications = new ArrayList<Map<String, Object>>();
	public int mNextMailId = 1, mNotificationPoll, mReportsSeen;
	public boolean mMailSeeded;
	// Store: subscriptions by city (key -> end), free trials taken, purchases by key@day,
	// gold orders credited, Amazon's receipts (token -> sku), quests collected, Aurora's level, the
	// gold sale's start, the wheel's draws.
	public final Map<Integer, Map<String, Long>> mSubscriptions = new HashMap<Integer, Map<String, Long>>();
	public final Set<String> mTrialsUsed = new HashSet<String>(), mOrdersCredited = new HashSet<String>(), mQuestsCollected = new HashSet<String>();
	public final Map<String, Integer> mBoughtOn = new HashMap<String, Integer>();
	public final Map<String, String> mAmazonReceipts = new HashMap<String, String>();
	public int mAuroraLevel;
	public final long mSaleStart = System.currentTimeMillis();
	public final Random mWheelRandom = new Random(12);

	public Map<String, Long> subscriptions(City city)
	{
		if (!mSubscriptions.containsKey(city.mId)) mSubscriptions.put(city.mId, new HashMap<String, Long>());
		return mSubscriptions.get(city.mId);
	}

	/** Whether the city holds the store's subscription id at this time. */
	public boolean holds(City city, String id, long now)
	{
		Long end = subscriptions(city).get(id);
		return end != null && end > now;
	}

	/** Whether the city's owner holds a Truce (store item 6) in one of his cities of its world. */
	public boolean truce(City city, long now)
	{
		for (City c : mCities.values())
		{
			if (c.mUserId == city.mUserId && c.mWid == city.mWid && holds(c, "6", now)) return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public Game(Map<String, Object> seed)
	{
		mSeed = seed;
		long now = System.currentTimeMillis();
		Map<String, Object> player = map(seed, "player");
		mUserId = num(player, "user_id");
		mLogin = (String) player.get("login");
		mEmail = (String) player.get("email");
		mGold = num(player, "gold");
		mTutorialComplete = num(player, "tutorial_complete");
		mItems = (Map<String, Integer>) player.get("items");
		mCurrentWorld = num(player, "current_world");
		for (Object wid : (List<Object>) player.get("worlds"))
		{
			mWorlds.add(((Number) wid).intValue());
		}
		for (Map.Entry<String, Object> e : map(player, "current_cities").entrySet())
		{
			mCurrentCity.put(Integer.valueOf(e.getKey()), ((Number) e.getValue()).intValue());
		}
		for (Object o : (List<Object>) seed.get("cities"))
		{
			Map<String, Object> c = (Map<String, Object>) o;
			City city = newCity(c, num(c, "id"), num(c, "wid"), num(c, "user_id"), (String) c.get("name"), num(c, "x"), num(c, "y"), now);
			city.mSavage = c.get("savage") == null ? 0 : num(c, "savage");
			if (c.get("queue") != null)
			{
				for (Object q : (List<Object>) c.get("queue"))
				{
					String key = (String) ((Map<String, Object>) q).get("key");
					queueBuild(city, key, now, num((Map<String, Object>) q, "seconds_left") * 1000L);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private City newCity(Map<String, Object> c, int id, int wid, int userId, String name, int x, int y, long now)
	{
		City city = new City();
		city.mId = id;
		city.mWid = wid;
		city.mUserId = userId;
		city.mName = name;
		city.mX = x;
		city.mY = y;
		city.mLevels = new LinkedHashMap<String, Integer>((Map<String, Integer>) c.get("levels"));
		city.mResearch = new LinkedHashMap<String, Integer>((Map<String, Integer>) c.get("research"));
		city.mTroops = new LinkedHashMap<String, Integer>((Map<String, Integer>) c.get("troops"));
		List<Object> res = (List<Object>) c.get("resources");
		for (int i = 0; i < 3; i++)
		{
			city.mResources[i] = ((Number) res.get(i)).doubleValue();
		}
		city.mLastUpdate = now;
		mCities.put(id, city);
		mNextId = Math.max(mNextId, id + 1);
		return city;
	}

	// ---------------------------------------------------------------- rules

	public int level(City city, String key)
	{
		Integer level = city.mLevels.get(key);
		return level == null ? 0 : level;
	}

	/** Level a building reaches once its queued jobs are done. */
	int plannedLevel(City city, String key)
	{
		int level = level(city, key);
		for (Build b : city.mQueue)
		{
			if (b.mKey.equals(key)) level = b.mLevel;
		}
		return level;
	}

	public int production(City city, int resource)
	{
		int level = level(city, PRODUCERS[resource]);
		return level == 0 ? 5 : (int) Math.round(30 * Math.pow(1.16, level - 1));
	}

	public int capacity(City city)
	{
		return (int) Math.round(1000 * Math.pow(1.22, Math.max(level(city, "b_wh"), 1) - 1));
	}

	public int populationCap(City city)
	{
		return (int) Math.round(240 * Math.pow(1.17, Math.max(level(city, "b_f"), 1) - 1));
	}

	/** People employed by the buildings: each level of a building takes its cost's people. */
	public int population(City city)
	{
		int pop = 0;
		for (String key : city.mLevels.keySet())
		{
			pop += cost(key, 1)[3] * level(city, key);
		}
		return pop;
	}

	public int points(City city)
	{
		int points = 0;
		for (String key : city.mLevels.keySet())
		{
			points += num(building(key), "points") * level(city, key);
		}
		return points;
	}

	public int continent(City city)
	{
		return 10 * (city.mY / 100) + city.mX / 100;
	}

	/** Wood, clay, iron and people that building key costs to reach level. */
	@SuppressWarnings("unchecked")
	public int[] cost(String key, int level)
	{
		List<Object> base = (List<Object>) building(key).get("cost");
		int[] cost = new int[4];
		for (int i = 0; i < 3; i++)
		{
			cost[i] = (int) Math.round(((Number) base.get(i)).intValue() * Math.pow(1.25, level - 1));
		}
		cost[3] = ((Number) base.get(3)).intValue();
		return cost;
	}

	/** Seconds to build key to level; each City Hall level takes 4% off. */
	public long buildSeconds(City city, String key, int level)
	{
		double seconds = num(building(key), "seconds") * Math.pow(1.2, level - 1);
		return Math.max(1, Math.round(seconds * Math.pow(0.96, level(city, "b_hq"))));
	}

	@SuppressWarnings("unchecked")
	String missingPrereqs(City city, Map<String, Object> def)
	{
		StringBuilder missing = new StringBuilder();
		for (Map.Entry<String, Object> req : ((Map<String, Object>) def.get("requires")).entrySet())
		{
			if (level(city, req.getKey()) < ((Number) req.getValue()).intValue())
			{
				if (missing.length() > 0) missing.append(", ");
				missing.append(building(req.getKey()).get("name")).append(" Level ").append(req.getValue());
			}
		}
		return missing.toString();
	}

	Build queueBuild(City city, String key, long now, long millis)
	{
		Build b = new Build();
		b.mId = mNextAssignment++;
		b.mKey = key;
		b.mLevel = plannedLevel(city, key) + 1;
		b.mStart = city.mQueue.isEmpty() ? now : city.mQueue.get(city.mQueue.size() - 1).mEnd;
		b.mEnd = b.mStart + millis;
		city.mQueue.add(b);
		return b;
	}

	int nextAssignment()
	{
		return mNextAssignment++;
	}

	/**
	 * Brings a city up to now: resources grow at the rates of the time (capped by the warehouse),
	 * and every queued job whose end has passed takes effect at its end time.
	 */
	public void settle(City city, long now)
	{
		Iterator<Build> it = city.mQueue.iterator();
		while (it.hasNext())
		{
			Build b = it.next();
			if (b.mEnd > now) break;
			produce(city, b.mEnd);
			city.mLevels.put(b.mKey, b.mLevel);
			it.remove();
		}
		produce(city, now);
		MarketPaths.settle(this, now);
	}

	private void produce(City city, long until)
	{
		double hours = Math.max(0, until - city.mLastUpdate) / 3600000.0;
		for (int i = 0; i < 3; i++)
		{
			// The resource's Boon (store items 1-3) adds 25%, which the client adds to the rates it shows.
			double boost = holds(city, String.valueOf(i + 1), until) ? 1.25 : 1;
			city.mResources[i] = Math.min(capacity(city), city.mResources[i] + production(city, i) * boost * hours);
		}
		city.mLastUpdate = Math.max(city.mLastUpdate, until);
	}

	/** Founds a city for the player in world wid, in the quarter of the map given by direction. */
	public City foundCity(int wid, int direction, long now)
	{
		Map<String, Object> world = world(wid);
		int w = num(world, "width"), h = num(world, "height");
		if (direction < 0 || direction > 3) direction = mRandom.nextInt(4);
		int x, y;
		do
		{
			// nw=0, ne=1, sw=2, se=3: bit 0 picks the east half, bit 1 the south half.
			x = (direction & 1) * w / 2 + mRandom.nextInt(w / 2);
			y = (direction >> 1) * h / 2 + mRandom.nextInt(h / 2);
		}
		while (cityAt(wid, x, y) != null);
		Map<String, Object> template = map(mSeed, "new_city");
		City city = newCity(template, mNextId, wid, mUserId, String.format((String) template.get("name"), mLogin), x, y, now);
		city.mProtectionEnd = now + num(template, "protection_hours") * 3600000L;
		mWorlds.add(wid);
		mCurrentCity.put(wid, city.mId);
		return city;
	}

	private City cityAt(int wid, int x, int y)
	{
		for (City c : mCities.values())
		{
			if (c.mWid == wid && c.mX == x && c.mY == y) return c;
		}
		return null;
	}

	/** Whether another player of the world goes by this login (case aside). */
	@SuppressWarnings("unchecked")
	public boolean loginTaken(String login)
	{
		for (Object o : (List<Object>) mSeed.get("players"))
		{
			if (login.equalsIgnoreCase((String) ((Map<String, Object>) o).get("login"))) return true;
		}
		return false;
	}

	/** A player as the seed has him (login, fight figures): the player himself, or one of "players"; null if unknown. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> player(int userId)
	{
		if (userId == mUserId) return map(mSeed, "player");
		for (Object o : (List<Object>) mSeed.get("players"))
		{
			if (num((Map<String, Object>) o, "user_id") == userId) return (Map<String, Object>) o;
		}
		return null;
	}

	/** A player's login (the player's own as he last set it); null if unknown. */
	public String login(int userId)
	{
		Map<String, Object> p = userId == mUserId ? null : player(userId);
		return userId == mUserId ? mLogin : p == null ? null : (String) p.get("login");
	}

	public List<Integer> playerCities(int wid)
	{
		List<Integer> ids = new ArrayList<Integer>();
		for (City c : mCities.values())
		{
			if (c.mWid == wid && c.mUserId == mUserId) ids.add(c.mId);
		}
		return ids;
	}

	// ---------------------------------------------------------------- answers

	/** The world block of api/init (and of every city answer, so a joined world shows as joined). */
	@SuppressWarnings("unchecked")
	public Map<String, Object> worldBlock()
	{
		List<Object> in = new ArrayList<Object>(), notIn = new ArrayList<Object>();
		Map<String, Object> all = new LinkedHashMap<String, Object>(), details = new LinkedHashMap<String, Object>();
		for (Object o : (List<Object>) mSeed.get("worlds"))
		{
			Map<String, Object> world = (Map<String, Object>) o;
			int wid = num(world, "id");
			if (mLeftWorlds.contains(wid)) continue;
			if (!mWorlds.contains(wid)) notIn.add(wid);
			List<Integer> owners = new ArrayList<Integer>();
			for (City c : mCities.values())
			{
				if (c.mWid == wid && c.mUserId > 0 && !owners.contains(c.mUserId)) owners.add(c.mUserId);
			}
			List<Object> rows = new ArrayList<Object>();
			rows.add(row("Population", String.valueOf(num(world, "other_players") + owners.size())));
			rows.add(row("Size", num(world, "width") + " x " + num(world, "height")));
			rows.add(row("Your cities", String.valueOf(playerCities(wid).size())));
			all.put(String.valueOf(wid), rows);
			Map<String, Object> detail = new LinkedHashMap<String, Object>();
			detail.put("start_over_disabled", 0);
			details.put(String.valueOf(wid), detail);
		}
		// Joined worlds in joining order: the client enters the last one.
		in.addAll(mWorlds);
		Map<String, Object> block = new LinkedHashMap<String, Object>();
		block.put("worlds_in_v2", row("standard", in));
		block.put("worlds_not_in_v2", row("standard", notIn));
		block.put("worlds_not_in", new ArrayList<Object>(notIn));
		block.put("all_worlds_details", all);
		block.put("world_details", details);
		block.put("quest_categories", mSeed.get("quest_categories"));
		return block;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> config()
	{
		Map<String, Object> names = new LinkedHashMap<String, Object>();
		for (Object o : (List<Object>) mSeed.get("worlds"))
		{
			names.put(String.valueOf(num((Map<String, Object>) o, "id")), ((Map<String, Object>) o).get("name"));
		}
		return row("world_names", names);
	}

	public Map<String, Object> user()
	{
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("user_id", mUserId);
		user.put("login", mLogin);
		user.put("gold", mGold);
		// The email shows once it is validated; till then the player has none.
		user.put("email", mEmailValidated ? mEmail : null);
		user.put("email_validated", mEmailValidated ? 1 : 0);
		return user;
	}

	public Map<String, Object> village(City city)
	{
		Map<String, Object> v = new LinkedHashMap<String, Object>();
		v.put("id", city.mId);
		v.put("city_name", city.mName);
		v.put("coords", city.mX + "," + city.mY);
		v.put("continent", continent(city));
		v.put("points", points(city));
		v.put("user_id", city.mUserId);
		v.put("is_savage", city.mSavage);
		v.put("civilization_level", city.mSavage == 1 ? 0 : 1);
		v.put("is_abandoned", 0);
		return v;
	}

	/**
	 * The whole state of one of the player's cities, in the shape CityModel, the city screens and
	 * the menus read. No top-level id, coords, points, continent, user_id or city_name: the client
	 * maps those keys of the top level onto the current city too.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> cityAnswer(City city, int page, long now)
	{
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		Map<String, Object> world = world(city.mWid);
		a.put("village", village(city));
		List<Integer> villages = playerCities(city.mWid);
		a.put("villages", villages);
		Map<String, Object> overviews = new LinkedHashMap<String, Object>();
		int totalPoints = 0;
		for (int i = 0; i < villages.size(); i++)
		{
			City c = mCities.get(villages.get(i));
			totalPoints += points(c);
			if (i / CITIES_PER_PAGE == page)
			{
				overviews.put(String.valueOf(c.mId), row("village", village(c)));
			}
		}
		a.put("new_overviews", overviews);
		a.put("total_points", totalPoints);
		Map<String, Object> res = new LinkedHashMap<String, Object>(), prod = new LinkedHashMap<String, Object>();
		for (int i = 0; i < 3; i++)
		{
			res.put(RESOURCE_KEYS[i], (int) city.mResources[i]);
			prod.put(RESOURCE_KEYS[i], production(city, i));
		}
		a.put("resources", res);
		a.put("resources_production", prod);
		a.put("resources_capacity", capacity(city));
		a.put("max_population", populationCap(city));
		a.put("current_population", population(city));
		a.put("loyalty", city.mLoyalty);
		boolean protectedCity = city.mProtectionEnd > now;
		a.put("beginners_protection_on", protectedCity ? 1 : 0);
		a.put("beginners_protection_end_date", city.mProtectionEnd > 0 ? date(city.mProtectionEnd) : "");
		a.put("num_incoming_attacks_current", 0);
		a.put("num_incoming_attacks", 0);
		a.put("num_incoming_merchants", 0);
		a.put("flag_research", Math.max(1, level(city, "b_s")));
		a.put("can_demolish", level(city, "b_hq") >= 10 ? 1 : 0);
		a.put("can_revoke", 0);
		a.put("has_free_name_change", 0);

		List<Object> buildings = new ArrayList<Object>();
		Map<String, Object> details = new LinkedHashMap<String, Object>(), levels = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : map(mSeed, "buildings").entrySet())
		{
			String key = e.getKey();
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			int level = level(city, key), planned = plannedLevel(city, key), max = num(def, "max_level");
			int next = planned < max ? planned + 1 : -1;
			int[] cost = cost(key, next > 0 ? next : max);
			String missing = missingPrereqs(city, def);
			Map<String, Object> b = new LinkedHashMap<String, Object>();
			b.put("key", key);
			b.put("name", def.get("name"));
			b.put("level", level);
			b.put("next_level", next);
			b.put("r_w", cost[0]);
			b.put("r_c", cost[1]);
			b.put("r_i", cost[2]);
			b.put("p_u", cost[3]);
			b.put("time", hms(buildSeconds(city, key, next > 0 ? next : max)));
			b.put("has_prereqs", missing.length() == 0 ? 1 : 0);
			b.put("prereqs_string", missing);
			b.put("time_demolish", hms(planned > 0 ? buildSeconds(city, key, planned) / 2 : 0));
			b.put("next_level_demolish", planned > 0 ? planned - 1 : -1);
			buildings.add(b);
			levels.put(key, level);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("max_level", max);
			d.put("building_details", def.get("descr"));
			Map<String, Object> effect = effectTable(city, key, level);
			d.put("tables", effect == null ? new ArrayList<Object>() : listOf(effect));
			details.put(key, d);
		}
		a.put("buildings", buildings);
		a.put("building_details", details);
		a.put("building_levels", levels);
		a.put("academy", new LinkedHashMap<String, Object>());

		List<Object> research = new ArrayList<Object>();
		Map<String, Object> researchDetails = new LinkedHashMap<String, Object>();
		int allocated = 0;
		for (Map.Entry<String, Object> e : map(mSeed, "research").entrySet())
		{
			String key = e.getKey();
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			Integer lv = city.mResearch.get(key);
			int level = lv == null ? 0 : lv, max = num(def, "max_level");
			allocated += level;
			List<Number> base = (List<Number>) def.get("cost");
			String ref = (String) def.get("ref_key");
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			r.put("key", key);
			r.put("name", def.get("name"));
			r.put("level", level);
			r.put("next_level", level < max ? level + 1 : -1);
			r.put("max_level", level >= max ? 1 : 0);
			r.put("has_prereqs", level(city, ref) > 0 && level(city, "b_s") > 0 ? 1 : 0);
			r.put("gold", def.get("gold"));
			r.put("time", hms(num(def, "seconds") * (level + 1)));
			r.put("image_key", def.get("image_key"));
			r.put("ref_key", ref);
			for (int i = 0; i < 4; i++)
			{
				r.put(i < 3 ? RESOURCE_KEYS[i] : "p_u", base.get(i).intValue() * (level + 1));
			}
			r.put("prereqs_string", level(city, ref) > 0 ? "" : building(ref).get("name") + " Level 1");
			research.add(r);
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("max_level", max);
			d.put("research_details", def.get("descr"));
			d.put("tables", new ArrayList<Object>());
			researchDetails.put(key, d);
		}
		researchDetails.put("allocated_points", allocated);
		researchDetails.put("max_points", Math.max(1, level(city, "b_s")) * 2);
		researchDetails.put("description", "Each Forge level gives two research points.");
		a.put("research", research);
		a.put("research_details", researchDetails);

		List<Object> queue = new ArrayList<Object>();
		for (Build b : city.mQueue)
		{
			Map<String, Object> q = new LinkedHashMap<String, Object>();
			q.put("assignment_id", b.mId);
			q.put("key", b.mKey);
			q.put("name", building(b.mKey).get("name"));
			q.put("level", b.mLevel);
			q.put("is_upgrade", 1); // the queue holds building jobs only
			q.put("end_time", date(b.mEnd));
			// What is left of the running job; the full length of the jobs waiting behind it.
			q.put("duration", listOf(hms((b.mEnd - Math.max(now, b.mStart) + 999) / 1000)));
			if (queue.isEmpty())
			{
				q.put("speedup_timespan", 0);
				q.put("has_used_speedup", 0);
			}
			queue.add(q);
		}
		a.put("queue_hq", queue);
		Map<String, Object> troopQueues = new LinkedHashMap<String, Object>();
		for (String key : new String[] {"b_b", "b_st", "b_wo", "b_a"})
		{
			troopQueues.put(key, new ArrayList<Object>());
		}
		a.put("queue_troops", troopQueues);
		a.put("queue_research", new ArrayList<Object>());
		a.put("queue_market", new ArrayList<Object>());
		Map<String, Object> rally = row("ra_o", new ArrayList<Object>());
		rally.put("ra_i", new ArrayList<Object>());
		a.put("queue_rally", rally);
		a.put("troops_in_village", new LinkedHashMap<String, Object>(city.mTroops));
		a.put("troops_total", new LinkedHashMap<String, Object>(city.mTroops));
		a.put("support", new LinkedHashMap<String, Object>());

		List<Object> speedUp = new ArrayList<Object>();
		Map<String, Object> premium = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : map(mSeed, "items").entrySet())
		{
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put("name", def.get("name"));
			item.put("descr", def.get("descr"));
			item.put("image", def.get("image"));
			item.put("cost", def.get("cost"));
			Integer owned = mItems.get(e.getKey());
			item.put("num_owned", owned == null ? 0 : owned);
			if (def.get("speed_up") != null)
			{
				speedUp.add(row(e.getKey(), item));
			}
			else
			{
				item.put("purchased_today", StorePaths.bought(this, e.getKey(), now));
				item.put("daily_limit", def.get("daily_limit"));
				premium.put(e.getKey(), item);
			}
		}
		a.put("speed_up", speedUp);
		a.put("premium_items", premium);
		a.put("new_mail", 0);
		a.put("new_report", 0);
		a.put("user", user());
		a.put("tutorial_complete", mTutorialComplete);
		Map<String, Object> mapSize = new LinkedHashMap<String, Object>();
		mapSize.put("width", world.get("width"));
		mapSize.put("height", world.get("height"));
		mapSize.put("segment_width", 250);
		mapSize.put("segment_height", 250);
		mapSize.put("continent_width", 100);
		mapSize.put("continent_height", 100);
		a.put("map", mapSize);
		MapPaths.cityAnswer(this, city, a, now);
		a.put("world", worldBlock());
		a.put("config", config());
		GuildPaths.fill(this, a, now);
		StorePaths.cityBlocks(this, city, a, now);
		AccountPaths.fill(this, now);
		MarketPaths.fill(this, city, a, now);
		CityPaths.fill(this, city, a, now);
		MailPaths.fillRally(this, city, a, now);
		TutorialPaths.fillQuests(this, city, a); // keep last: the quests read the city as the fill calls above leave it
		return a;
	}

	/** What the building gives at its level, as a table whose #value token the client fills in; null if nothing. */
	private Map<String, Object> effectTable(City city, String key, int level)
	{
		String label = null, text = "#value";
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			if (PRODUCERS[i].equals(key))
			{
				label = "Per hour";
				text = "#value #boost_value";
				value = production(city, i);
			}
		}
		if ("b_wh".equals(key))
		{
			label = "Capacity";
			value = capacity(city);
		}
		else if ("b_f".equals(key))
		{
			label = "Population";
			value = populationCap(city);
		}
		if (label == null) return null;
		Map<String, Object> table = row("header", "Level " + level);
		table.put("table", listOf(row(label, text)));
		table.put("value", value);
		return table;
	}

	// ---------------------------------------------------------------- helpers

	@SuppressWarnings("unchecked")
	public Map<String, Object> world(int wid)
	{
		for (Object o : (List<Object>) mSeed.get("worlds"))
		{
			if (num((Map<String, Object>) o, "id") == wid) return (Map<String, Object>) o;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> building(String key)
	{
		return (Map<String, Object>) map(mSeed, "buildings").get(key);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Map<String, Object> m, String key)
	{
		return (Map<String, Object>) m.get(key);
	}

	static int num(Map<String, Object> m, String key)
	{
		return ((Number) m.get(key)).intValue();
	}

	static Map<String, Object> row(String key, Object value)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	static List<Object> listOf(Object o)
	{
		List<Object> l = new ArrayList<Object>();
		l.add(o);
		return l;
	}

	/** The date form the client parses: "yyyy-MM-dd HH:mm:ss z", in GMT. */
	public static String date(long millis)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(millis));
	}

	static String hms(long seconds)
	{
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
