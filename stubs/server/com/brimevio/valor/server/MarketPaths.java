// Stand-in for the game's server, which can't be had: the forge, academy, market, rankings and player paths.
package com.brimevio.valor.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Research and scholar jobs, scholarships, market offers and merchant trips of one {@link Game},
 * and the answers of the paths that read and change them. Other players and their fighting
 * figures are the game's players, their guilds {@link GuildPaths}' guilds.
 */
public class MarketPaths
{
	static final int FIELD_SECONDS = 60; // a merchant walks one field a minute
	static final int MERCHANT_LOAD = 1000;
	static final int RESEARCH_QUEUE = 2;
	static final int RANK_PAGE = 5;
	static final int[] SCHOLARSHIP_COST = {8000, 9000, 7500};
	static final int[] SCHOLAR_COST = {4000, 5000, 4000, 100};
	static final int SCHOLAR_SECONDS = 1800;
	static final String CAN_EDUCATE = "= Number of scholars you can educate";

	/** A research level (or its revoking) or a scholar being educated. */
	public static class Job
	{
		int mId, mCity, mLevel;
		String mKey;
		boolean mRevoke;
		int[] mCost;
		long mStart, mEnd;
	}

	public static class Offer
	{
		int mId, mCity, mOfferAmount, mForAmount, mNum, mRadius;
		String mOfferType, mForType;
	}

	/** Merchants on their way: sent resources ("s"), or both halves of an accepted offer ("t"). */
	public static class Trip
	{
		int mId, mFrom, mTo, mMerchants;
		int[] mOut = new int[3], mIn = new int[3];
		boolean mTrade, mArrived;
		long mArrive, mBack;
	}

	/** Research and scholar jobs, scholarships, market offers and merchant trips of one Game. */
	public static class State
	{
		final List<Job> mResearch = new ArrayList<Job>(), mScholars = new ArrayList<Job>();
		final Map<Integer, Integer> mScholarships = new HashMap<Integer, Integer>();
		final List<Offer> mOffers = new ArrayList<Offer>();
		final List<Trip> mTrips = new ArrayList<Trip>();
		boolean mSeeded;
		int mNextId = 1;
	}

	static void register(Map<String, GameServer.Handler> handlers)
	{
		handlers.put("village/rd", MarketPaths::city);
		handlers.put("api/research", MarketPaths::research);
		handlers.put("api/revoke", MarketPaths::revoke);
		handlers.put("api/cancel_research", MarketPaths::cancelResearch);
		handlers.put("village/academy", MarketPaths::city);
		handlers.put("api/create_scholarship", MarketPaths::createScholarship);
		handlers.put("api/educate_scholar", MarketPaths::educateScholar);
		final GameServer.Handler recruit = handlers.get("api/cancel_recruit");
		handlers.put("api/cancel_recruit", (game, body, now) -> "b_a".equals(body.get("troop_building_key")) || recruit == null ? cancelScholar(game, body, now) : recruit.handle(game, body, now));
		handlers.put("api/create_mass_scholarships", MarketPaths::massScholarships);
		handlers.put("village/market", MarketPaths::city);
		handlers.put("village/market_other", MarketPaths::marketOther);
		handlers.put("api/send_resources", MarketPaths::sendResources);
		handlers.put("api/create_offer", MarketPaths::createOffer);
		handlers.put("api/cancel_offer", MarketPaths::cancelOffer);
		handlers.put("api/accept_offer", MarketPaths::acceptOffer);
		handlers.put("rankings/show", MarketPaths::rankings);
		handlers.put("maps/user", MarketPaths::user);
	}

	// ---------------------------------------------------------------- state

	@SuppressWarnings("unchecked")
	static State state(Game g)
	{
		State s = g.mMarket;
		if (!s.mSeeded)
		{
			s.mSeeded = true;
			for (Object o : (List<Object>) Game.map(g.mSeed, "market").get("offers"))
			{
				Map<String, Object> m = (Map<String, Object>) o;
				Offer offer = new Offer();
				offer.mId = s.mNextId++;
				offer.mCity = Game.num(m, "city");
				offer.mOfferType = (String) m.get("offer_type");
				offer.mOfferAmount = Game.num(m, "offer_amount");
				offer.mForType = (String) m.get("for_type");
				offer.mForAmount = Game.num(m, "for_amount");
				offer.mNum = Game.num(m, "num_offers");
				offer.mRadius = Game.num(m, "trade_radius");
				s.mOffers.add(offer);
			}
		}
		return s;
	}

	/** Every job and trip whose time has come takes effect, at its end. */
	static void settle(Game g, long now)
	{
		State s = state(g);
		for (Iterator<Job> it = s.mResearch.iterator(); it.hasNext();)
		{
			Job j = it.next();
			if (j.mEnd > now) continue;
			g.mCities.get(j.mCity).mResearch.put(j.mKey, j.mLevel);
			it.remove();
		}
		for (Iterator<Job> it = s.mScholars.iterator(); it.hasNext();)
		{
			Job j = it.next();
			if (j.mEnd > now) continue;
			Map<String, Integer> troops = g.mCities.get(j.mCity).mTroops;
			troops.put("t_n", count(troops, "t_n") + 1);
			it.remove();
		}
		for (Iterator<Trip> it = s.mTrips.iterator(); it.hasNext();)
		{
			Trip t = it.next();
			if (!t.mArrived && t.mArrive <= now)
			{
				t.mArrived = true;
				add(g, g.mCities.get(t.mTo), t.mOut);
				add(g, g.mCities.get(t.mFrom), t.mIn);
			}
			if (t.mBack <= now) it.remove();
		}
	}

	private static void add(Game g, Game.City city, int[] res)
	{
		for (int i = 0; i < 3; i++)
		{
			city.mResources[i] = Math.min(g.capacity(city), city.mResources[i] + res[i]);
		}
	}

	private static int count(Map<String, Integer> m, String key)
	{
		Integer n = m.get(key);
		return n == null ? 0 : n;
	}

	private static Map<String, Object> answer(Game g, Game.City city, Map<String, Object> body, long now)
	{
		return g.cityAnswer(city, GameServer.intOf(body.get("overviews_page"), 0), now);
	}

	private static Map<String, Object> error(String text, String flag)
	{
		Map<String, Object> e = GameServer.error(text);
		if (flag != null) e.put(flag, 1);
		return e;
	}

	private static boolean pay(Game.City city, int[] cost, int times)
	{
		for (int i = 0; i < 3; i++)
		{
			if (city.mResources[i] < (long) cost[i] * times) return false;
		}
		for (int i = 0; i < 3; i++)
		{
			city.mResources[i] -= (long) cost[i] * times;
		}
		return true;
	}

	private static int[] refund(int[] cost, int times)
	{
		int[] r = new int[3];
		for (int i = 0; i < 3; i++)
		{
			r[i] = cost[i] * times;
		}
		return r;
	}

	private static int resource(Object key)
	{
		for (int i = 0; i < 3; i++)
		{
			if (Game.RESOURCE_KEYS[i].equals(key)) return i;
		}
		return -1;
	}

	/** The answer of the refresh paths (village/rd, village/academy, village/market): the city. */
	static Map<String, Object> city(Game g, Map<String, Object> body, long now)
	{
		return answer(g, CityPaths.city(g, body, now), body, now);
	}

	// ---------------------------------------------------------------- forge

	static boolean canRevoke(Game g, Game.City city)
	{
		return g.level(city, "b_s") >= 3;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> research(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		String key = (String) body.get("key");
		Map<String, Object> def = (Map<String, Object>) Game.map(g.mSeed, "research").get(key);
		if (def == null) return GameServer.error("There is no such research.");
		State s = state(g);
		int queued = 0, allocated = 0;
		for (Job j : s.mResearch)
		{
			if (j.mCity != city.mId) continue;
			queued++;
			if (j.mKey.equals(key)) return GameServer.error(def.get("name") + " is being researched already.");
			if (!j.mRevoke) allocated++;
		}
		for (int level : city.mResearch.values())
		{
			allocated += level;
		}
		int level = count(city.mResearch, key);
		if (level >= Game.num(def, "max_level")) return GameServer.error(def.get("name") + " is fully researched.");
		if (g.level(city, "b_s") == 0 || g.level(city, (String) def.get("ref_key")) == 0) return GameServer.error("The prerequisites are not met.");
		if (queued >= RESEARCH_QUEUE) return error("The research queue is full.", "reached_queue_limit");
		if (allocated >= Math.max(1, g.level(city, "b_s")) * 2) return GameServer.error("All research points are allocated.");
		List<Number> base = (List<Number>) def.get("cost");
		int[] cost = new int[3];
		for (int i = 0; i < 3; i++)
		{
			cost[i] = base.get(i).intValue() * (level + 1);
		}
		if (!pay(city, cost, 1)) return GameServer.error("Not enough resources.");
		queueResearch(g, city, key, level + 1, false, cost, Game.num(def, "seconds") * (level + 1), now);
		return answer(g, city, body, now);
	}

	private static void queueResearch(Game g, Game.City city, String key, int level, boolean revoke, int[] cost, long seconds, long now)
	{
		State s = state(g);
		Job j = new Job();
		j.mId = s.mNextId++;
		j.mCity = city.mId;
		j.mKey = key;
		j.mLevel = level;
		j.mRevoke = revoke;
		j.mCost = cost;
		j.mStart = now;
		for (Job other : s.mResearch)
		{
			if (other.mCity == city.mId) j.mStart = Math.max(j.mStart, other.mEnd);
		}
		j.mEnd = j.mStart + seconds * 1000;
		s.mResearch.add(j);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> revoke(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		String key = (String) body.get("key");
		Map<String, Object> def = (Map<String, Object>) Game.map(g.mSeed, "research").get(key);
		int level = count(city.mResearch, key);
		if (def == null || level == 0) return GameServer.error("There is nothing to revoke.");
		if (!canRevoke(g, city)) return GameServer.error("Revoking needs a Forge of level 3.");
		for (Job j : state(g).mResearch)
		{
			if (j.mCity == city.mId && j.mKey.equals(key)) return GameServer.error(def.get("name") + " is being researched already.");
		}
		queueResearch(g, city, key, level - 1, true, new int[3], Game.num(def, "seconds") * level / 2, now);
		return answer(g, city, body, now);
	}

	/** Cancels a queued research job of the city; its cost comes back and the jobs behind it move up. */
	static Map<String, Object> cancelResearch(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		int id = GameServer.intOf(body.get("assignment_id"), -1);
		State s = state(g);
		Job cancelled = null;
		for (Job j : s.mResearch)
		{
			if (cancelled != null && j.mCity == city.mId)
			{
				long length = j.mEnd - j.mStart;
				j.mStart = Math.max(now, j.mStart - (cancelled.mEnd - Math.max(now, cancelled.mStart)));
				j.mEnd = j.mStart + length;
			}
			if (j.mId == id && j.mCity == city.mId) cancelled = j;
		}
		if (cancelled == null) return GameServer.error("There is no such research in the queue.");
		s.mResearch.remove(cancelled);
		add(g, city, cancelled.mCost);
		return answer(g, city, body, now);
	}

	// ---------------------------------------------------------------- academy

	static Map<String, Object> createScholarship(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		int quantity = GameServer.intOf(body.get("quantity"), 0);
		if (g.level(city, "b_a") == 0) return GameServer.error("This city has no Academy.");
		if (quantity <= 0) return GameServer.error("Choose how many scholarships to buy.");
		if (!pay(city, SCHOLARSHIP_COST, quantity)) return GameServer.error("Not enough resources.");
		State s = state(g);
		s.mScholarships.put(city.mId, scholarships(s, city) + quantity);
		return answer(g, city, body, now);
	}

	private static int scholarships(State s, Game.City city)
	{
		Integer n = s.mScholarships.get(city.mId);
		return n == null ? 0 : n;
	}

	static Map<String, Object> educateScholar(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		State s = state(g);
		if (g.level(city, "b_a") == 0) return GameServer.error("This city has no Academy.");
		if (scholarships(s, city) < 1) return GameServer.error("Additional scholarships required.");
		if (g.population(city) + SCHOLAR_COST[3] * (1 + scholarsQueued(s, city)) > g.populationCap(city)) return GameServer.error("Not enough population space.");
		if (!pay(city, SCHOLAR_COST, 1)) return GameServer.error("Not enough resources.");
		s.mScholarships.put(city.mId, scholarships(s, city) - 1);
		Job j = new Job();
		j.mId = s.mNextId++;
		j.mCity = city.mId;
		j.mKey = "t_n";
		j.mCost = SCHOLAR_COST;
		j.mStart = now;
		for (Job other : s.mScholars)
		{
			if (other.mCity == city.mId) j.mStart = Math.max(j.mStart, other.mEnd);
		}
		j.mEnd = j.mStart + SCHOLAR_SECONDS * 1000L;
		s.mScholars.add(j);
		return answer(g, city, body, now);
	}

	private static int scholarsQueued(State s, Game.City city)
	{
		int n = 0;
		for (Job j : s.mScholars)
		{
			if (j.mCity == city.mId) n++;
		}
		return n;
	}

	/** api/cancel_recruit for the academy (troop_building_key b_a): cost and scholarship come back. */
	static Map<String, Object> cancelScholar(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		State s = state(g);
		int id = GameServer.intOf(body.get("assignment_id"), -1);
		for (Job j : s.mScholars)
		{
			if (j.mId == id && j.mCity == city.mId)
			{
				s.mScholars.remove(j);
				long shift = j.mEnd - Math.max(now, j.mStart);
				for (Job other : s.mScholars)
				{
					if (other.mCity == city.mId && other.mStart >= j.mEnd)
					{
						other.mStart -= shift;
						other.mEnd -= shift;
					}
				}
				add(g, city, j.mCost);
				s.mScholarships.put(city.mId, scholarships(s, city) + 1);
				return answer(g, city, body, now);
			}
		}
		return GameServer.error("There is no such scholar in the queue.");
	}

	/**
	 * Buys as many scholarships as each chosen city of the world affords: all of them, the listed
	 * ones, or keeping a buffer of resources. The last two are a premium service (store item 10,
	 * held by the asking city): without it the answer carries the flag that offers it.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> massScholarships(Game g, Map<String, Object> body, long now)
	{
		Game.City current = CityPaths.city(g, body, now);
		State s = state(g);
		String type = String.valueOf(body.get("purchase_type"));
		if (!"max_all".equals(type) && !g.holds(current, "10", now)) return error("The scholarship farm and buffer are a premium service.", "mass_scholar_unsubscribed");
		List<Object> chosen = (List<Object>) body.get("village_list");
		Map<String, Object> buffer = (Map<String, Object>) body.get("resource_buffer");
		int bought = 0;
		for (int vid : g.playerCities(current.mWid))
		{
			Game.City city = g.mCities.get(vid);
			if (g.level(city, "b_a") == 0) continue;
			if ("max_selected".equals(type) && (chosen == null || !chosen.contains(vid))) continue;
			g.settle(city, now);
			int n = Integer.MAX_VALUE;
			for (int i = 0; i < 3; i++)
			{
				int keep = "max_to_buffer".equals(type) && buffer != null ? GameServer.intOf(buffer.get(Game.RESOURCE_KEYS[i]), 0) : 0;
				n = Math.min(n, (int) Math.max(0, city.mResources[i] - keep) / SCHOLARSHIP_COST[i]);
			}
			pay(city, SCHOLARSHIP_COST, n);
			s.mScholarships.put(city.mId, scholarships(s, city) + n);
			bought += n;
		}
		Map<String, Object> a = answer(g, current, body, now);
		a.put("Success", bought + " scholarships bought.");
		return a;
	}

	// ---------------------------------------------------------------- market

	static int totalMerchants(Game g, Game.City city)
	{
		return 3 * g.level(city, "b_m");
	}

	static int merchantsOut(Game g, Game.City city)
	{
		int out = 0;
		State s = state(g);
		for (Trip t : s.mTrips)
		{
			if (t.mFrom == city.mId) out += t.mMerchants;
		}
		for (Offer o : s.mOffers)
		{
			if (o.mCity == city.mId) out += merchants(o.mOfferAmount) * o.mNum;
		}
		return out;
	}

	static int merchants(int amount)
	{
		return (amount + MERCHANT_LOAD - 1) / MERCHANT_LOAD;
	}

	static long travelSeconds(Game.City a, Game.City b)
	{
		return Math.max(1, Math.round(Math.hypot(a.mX - b.mX, a.mY - b.mY) * FIELD_SECONDS));
	}

	static Map<String, Object> sendResources(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		int x = GameServer.intOf(body.get("target_x"), -1), y = GameServer.intOf(body.get("target_y"), -1);
		Game.City target = null;
		for (Game.City c : g.mCities.values())
		{
			if (c.mWid == city.mWid && c.mX == x && c.mY == y) target = c;
		}
		if (target == null) return GameServer.error("There is no city at " + x + "," + y + ".");
		if (target == city) return GameServer.error("Choose another city than this one.");
		int[] out = new int[3];
		int total = 0;
		for (int i = 0; i < 3; i++)
		{
			out[i] = Math.max(0, GameServer.intOf(body.get(Game.RESOURCE_KEYS[i]), 0));
			total += out[i];
		}
		if (total == 0) return GameServer.error("Choose the resources to send.");
		int needed = merchants(total);
		if (needed > totalMerchants(g, city) - merchantsOut(g, city)) return GameServer.error("Not enough merchants.");
		if (!pay(city, out, 1)) return GameServer.error("Not enough resources.");
		Trip t = trip(g, city, target, needed, now);
		t.mOut = out;
		return answer(g, city, body, now);
	}

	private static Trip trip(Game g, Game.City from, Game.City to, int merchants, long now)
	{
		State s = state(g);
		Trip t = new Trip();
		t.mId = s.mNextId++;
		t.mFrom = from.mId;
		t.mTo = to.mId;
		t.mMerchants = merchants;
		t.mArrive = now + travelSeconds(from, to) * 1000;
		t.mBack = t.mArrive + travelSeconds(from, to) * 1000;
		s.mTrips.add(t);
		return t;
	}

	static Map<String, Object> createOffer(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		int from = resource(body.get("offer_type")), to = resource(body.get("for_type"));
		int amount = GameServer.intOf(body.get("offer_amount"), 0), forAmount = GameServer.intOf(body.get("for_amount"), 0);
		int num = GameServer.intOf(body.get("num_offers"), 0), radius = GameServer.intOf(body.get("trade_radius"), 0);
		if (from < 0 || to < 0 || from == to) return GameServer.error("Offer one resource for another.");
		if (amount <= 0 || forAmount <= 0 || num <= 0 || radius <= 0) return GameServer.error("Fill in every amount of the offer.");
		if (merchants(amount) * num > totalMerchants(g, city) - merchantsOut(g, city)) return GameServer.error("Not enough merchants.");
		int[] cost = new int[3];
		cost[from] = amount;
		if (!pay(city, cost, num)) return GameServer.error("Not enough resources.");
		State s = state(g);
		Offer o = new Offer();
		o.mId = s.mNextId++;
		o.mCity = city.mId;
		o.mOfferType = Game.RESOURCE_KEYS[from];
		o.mOfferAmount = amount;
		o.mForType = Game.RESOURCE_KEYS[to];
		o.mForAmount = forAmount;
		o.mNum = num;
		o.mRadius = radius;
		s.mOffers.add(o);
		return answer(g, city, body, now);
	}

	private static Offer offer(Game g, Object id)
	{
		for (Offer o : state(g).mOffers)
		{
			if (String.valueOf(o.mId).equals(String.valueOf(id))) return o;
		}
		return null;
	}

	static Map<String, Object> cancelOffer(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		Offer o = offer(g, body.get("offer_id"));
		if (o == null || o.mCity != city.mId) return GameServer.error("This offer is no longer open.");
		state(g).mOffers.remove(o);
		int[] back = new int[3];
		back[resource(o.mOfferType)] = o.mOfferAmount * o.mNum;
		add(g, city, back);
		return answer(g, city, body, now);
	}

	/** The offers of other players of the world that this city may take: in both radii, of the asked kinds. */
	static Map<String, Object> marketOther(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		Object offerType = body.get("offer_type"), searchType = body.get("search_type");
		int radius = GameServer.intOf(body.get("trade_radius"), Integer.MAX_VALUE);
		List<Object> offers = new ArrayList<Object>();
		for (Offer o : state(g).mOffers)
		{
			Game.City from = g.mCities.get(o.mCity);
			long hours = (travelSeconds(city, from) + 3599) / 3600;
			if (from.mUserId == g.mUserId || from.mWid != city.mWid || hours > o.mRadius || hours > radius) continue;
			if (offerType != null && !offerType.equals(o.mOfferType) || searchType != null && !searchType.equals(o.mForType)) continue;
			Map<String, Object> row = offerRow(o, from);
			row.put("duration_string", Game.hms(travelSeconds(city, from)));
			offers.add(row);
		}
		Map<String, Object> a = answer(g, city, body, now);
		Game.map(a, "market_info").put("offers", offers);
		return a;
	}

	private static Map<String, Object> offerRow(Offer o, Game.City from)
	{
		Map<String, Object> row = Game.row("id", o.mId);
		row.put("offer_type", o.mOfferType);
		row.put("offer_amount", o.mOfferAmount);
		row.put("for_type", o.mForType);
		row.put("for_amount", o.mForAmount);
		row.put("num_offers", o.mNum);
		row.put("trade_radius", o.mRadius);
		row.put("coords", from.mX + "," + from.mY);
		return row;
	}

	static Map<String, Object> acceptOffer(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		Offer o = offer(g, body.get("offer_id"));
		int num = Math.max(1, GameServer.intOf(body.get("num_offers"), 1));
		if (o == null || o.mNum < num) return GameServer.error("This offer has already been taken.");
		Game.City seller = g.mCities.get(o.mCity);
		if (seller.mUserId == g.mUserId) return GameServer.error("This offer is your own.");
		if (merchants(o.mForAmount) * num > totalMerchants(g, city) - merchantsOut(g, city)) return GameServer.error("Not enough merchants.");
		int[] price = new int[3];
		price[resource(o.mForType)] = o.mForAmount;
		if (!pay(city, price, num)) return GameServer.error("Not enough resources.");
		Trip t = trip(g, city, seller, merchants(o.mForAmount) * num, now);
		t.mTrade = true;
		t.mOut[resource(o.mForType)] = o.mForAmount * num;
		t.mIn[resource(o.mOfferType)] = o.mOfferAmount * num;
		o.mNum -= num;
		if (o.mNum == 0) state(g).mOffers.remove(o);
		Map<String, Object> a = answer(g, city, body, now);
		a.put("Success", "The offer is accepted; the merchants are on their way.");
		return a;
	}

	private static Map<String, Object> resources(int[] res)
	{
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < 3; i++)
		{
			if (res[i] > 0) m.put(Game.RESOURCE_KEYS[i], res[i]);
		}
		return m;
	}

	// ---------------------------------------------------------------- the city answer

	/** Fills the academy, market_info, queue_research, queue_market and can_revoke of a city answer. */
	@SuppressWarnings("unchecked")
	static void fill(Game g, Game.City city, Map<String, Object> a, long now)
	{
		State s = state(g);
		boolean revoke = canRevoke(g, city);
		a.put("can_revoke", revoke ? 1 : 0);
		Map<String, Object> researchDefs = Game.map(g.mSeed, "research");
		for (Object o : (List<Object>) a.get("research"))
		{
			Map<String, Object> r = (Map<String, Object>) o;
			int level = Game.num(r, "level");
			r.put("next_level_revoke", level > 0 ? level - 1 : -1);
			r.put("time_revoke", Game.hms(Game.num(Game.map(researchDefs, (String) r.get("key")), "seconds") * level / 2));
			r.put("prereqs_string_revoke", revoke ? "" : "Forge Level 3");
		}
		List<Object> research = new ArrayList<Object>();
		for (Job j : s.mResearch)
		{
			if (j.mCity != city.mId) continue;
			Map<String, Object> q = Game.row("assignment_id", j.mId);
			q.put("key", j.mKey);
			q.put("name", Game.map(researchDefs, j.mKey).get("name"));
			q.put("level", j.mLevel);
			q.put("is_upgrade", j.mRevoke ? 0 : 1);
			q.put("end_time", Game.date(j.mEnd));
			q.put("duration", Game.listOf(Game.hms((j.mEnd - Math.max(now, j.mStart) + 999) / 1000)));
			if (research.isEmpty()) q.put("speedup_timespan", 0);
			research.add(q);
		}
		a.put("queue_research", research);

		Map<String, Object> academy = new LinkedHashMap<String, Object>();
		academy.put("scholarship_cost", resources(SCHOLARSHIP_COST));
		int scholarships = scholarships(s, city), scholars = count(city.mTroops, "t_n");
		academy.put("scholarships", scholarships);
		academy.put("scholars_total", scholars);
		Map<String, Object> scholarCost = resources(SCHOLAR_COST);
		scholarCost.put("p_u", SCHOLAR_COST[3]);
		scholarCost.put("time", Game.hms(SCHOLAR_SECONDS));
		academy.put("scholar_cost", scholarCost);
		List<Object> content = new ArrayList<Object>();
		content.add(detail("Scholarships", scholarships));
		content.add(detail("Scholars in the city", scholars));
		content.add(detail("Scholars being educated", scholarsQueued(s, city)));
		content.add(detail(CAN_EDUCATE, g.level(city, "b_a") > 0 ? scholarships : 0));
		Map<String, Object> table = Game.row("header", "Scholars");
		table.put("content", content);
		academy.put("details", Game.listOf(table));
		a.put("academy", academy);
		List<Object> educating = new ArrayList<Object>();
		for (Job j : s.mScholars)
		{
			if (j.mCity != city.mId) continue;
			Map<String, Object> q = Game.row("id", j.mId);
			q.put("num_units", 1);
			q.put("primary_type", "t_n");
			q.put("end_time", Game.date(j.mEnd));
			q.put("duration", Game.hms((j.mEnd - Math.max(now, j.mStart) + 999) / 1000));
			educating.add(q);
		}
		Game.map(a, "queue_troops").put("b_a", educating);

		Map<String, Object> info = new LinkedHashMap<String, Object>();
		int total = totalMerchants(g, city);
		info.put("max_transport_amount", MERCHANT_LOAD);
		info.put("resources_min", 100);
		info.put("resources_interval", 100);
		info.put("total_merchants", total);
		info.put("available_merchants", Math.max(0, total - merchantsOut(g, city)));
		for (int i = 0; i < 3; i++)
		{
			info.put("max_" + "wci".charAt(i), (int) city.mResources[i]);
		}
		info.put("max_trade_radius", 24);
		List<Object> mine = new ArrayList<Object>();
		for (Offer o : s.mOffers)
		{
			if (o.mCity == city.mId) mine.add(offerRow(o, city));
		}
		info.put("your_offers", mine);
		a.put("market_info", info);
		List<Object> moves = new ArrayList<Object>();
		for (Trip t : s.mTrips)
		{
			if (t.mFrom == city.mId || t.mTo == city.mId && !t.mArrived) moves.add(tripRow(g, t, city, now));
		}
		a.put("queue_market", moves);
	}

	private static Map<String, Object> detail(String key, int value)
	{
		Map<String, Object> m = Game.row("key", key);
		m.put("value", String.valueOf(value));
		return m;
	}

	private static Map<String, Object> tripRow(Game g, Trip t, Game.City city, long now)
	{
		Game.City from = g.mCities.get(t.mFrom), to = g.mCities.get(t.mTo);
		boolean mine = t.mFrom == city.mId;
		long end = t.mArrived ? t.mBack : t.mArrive;
		Map<String, Object> row = Game.row("id", t.mId);
		row.put("primary_type", t.mArrived ? "r" : t.mTrade && mine ? "t" : "s");
		row.put("end_time", Game.date(end));
		row.put("duration", Game.hms((end - now + 999) / 1000));
		row.put("out_resources", resources(t.mOut));
		row.put("in_resources", resources(t.mIn));
		row.put("out_merchants", mine ? t.mMerchants : 0);
		row.put("origin_name", t.mTrade ? to.mName : from.mName);
		row.put("origin_coords", from.mX + "," + from.mY);
		row.put("target_name", to.mName);
		row.put("target_coords", to.mX + "," + to.mY);
		return row;
	}

	// ---------------------------------------------------------------- players and rankings

	static int gid(Game g, int uid)
	{
		GuildPaths.Guild guild = GuildPaths.guildOf(g, uid);
		return guild == null ? 0 : guild.mId;
	}

	static String guildName(Game g, int gid)
	{
		return GuildPaths.guilds(g).mAll.get(gid).mName;
	}

	/** A player's points in a world (on one continent when it is not -1). */
	static int points(Game g, int uid, int wid, int continent)
	{
		int points = 0;
		for (Game.City c : g.mCities.values())
		{
			if (c.mUserId == uid && c.mWid == wid && (continent < 0 || g.continent(c) == continent)) points += g.points(c);
		}
		return points;
	}

	static int figure(Game g, int uid, String info, int wid, int continent)
	{
		Map<String, Object> p = g.player(uid);
		if ("score".equals(info)) return points(g, uid, wid, continent);
		int ksa = p == null || p.get("ksa") == null ? 0 : Game.num(p, "ksa"), ksd = p == null || p.get("ksd") == null ? 0 : Game.num(p, "ksd");
		return "ksa".equals(info) ? ksa : "ksd".equals(info) ? ksd : ksa + ksd;
	}

	/** rankings/show: players or guilds of the world (or of the current city's continent), best first, a page at a time. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> rankings(Game g, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(g, body, now);
		final String info = String.valueOf(body.get("lb_info"));
		boolean guilds = "guild".equals(body.get("lb_class"));
		int continent = "continent".equals(body.get("lb_type")) ? g.continent(city) : -1;
		final Map<Integer, Integer> score = new HashMap<Integer, Integer>(), cities = new HashMap<Integer, Integer>(), members = new HashMap<Integer, Integer>();
		for (Game.City c : g.mCities.values())
		{
			if (c.mUserId <= 0 || c.mWid != city.mWid || continent >= 0 && g.continent(c) != continent) continue;
			int id = guilds ? gid(g, c.mUserId) : c.mUserId;
			if (id == 0) continue;
			cities.put(c.mUserId, cities.containsKey(c.mUserId) ? cities.get(c.mUserId) + 1 : 1);
			if (cities.get(c.mUserId) > 1) continue;
			score.put(id, (score.containsKey(id) ? score.get(id) : 0) + figure(g, c.mUserId, info, city.mWid, continent));
			members.put(id, (members.containsKey(id) ? members.get(id) : 0) + 1);
		}
		List<Integer> order = new ArrayList<Integer>(score.keySet());
		Collections.sort(order, new Comparator<Integer>()
		{
			public int compare(Integer a, Integer b)
			{
				int d = score.get(b) - score.get(a);
				return d != 0 ? d : a - b;
			}
		});
		int own = guilds ? gid(g, g.mUserId) : g.mUserId, rank = order.indexOf(own) + 1;
		int pages = Math.max(1, (order.size() + RANK_PAGE - 1) / RANK_PAGE);
		int page = GameServer.intOf(body.get("page_num"), 0);
		if (page <= 0) page = rank > 0 ? (rank - 1) / RANK_PAGE + 1 : 1;
		page = Math.min(page, pages);
		List<Object> results = new ArrayList<Object>();
		for (int i = (page - 1) * RANK_PAGE; i < Math.min(order.size(), page * RANK_PAGE); i++)
		{
			int id = order.get(i);
			Map<String, Object> row = Game.row("rank", i + 1);
			row.put("user_id", id);
			row.put("score", score.get(id));
			Map<String, Object> user = new LinkedHashMap<String, Object>();
			if (guilds)
			{
				user.put("gname", guildName(g, id));
				user.put("num_members", members.get(id));
			}
			else
			{
				user.put("login", g.login(id));
				user.put("num_villages", cities.get(id));
			}
			row.put("user_info", user);
			results.add(row);
		}
		List<Object> columns = new ArrayList<Object>();
		columns.add(Game.row("rank", "Rank"));
		columns.add(Game.row(guilds ? "gname" : "login", guilds ? "Guild" : "Player"));
		columns.add(Game.row(info, "score".equals(info) ? "Points" : "Kills"));
		columns.add(Game.row(guilds ? "num_members" : "num_villages", guilds ? "Members" : "Cities"));
		Map<String, Object> output = Game.row("column_ids", columns);
		output.put("page_num", page);
		output.put("total_pages", pages);
		output.put("rank", rank);
		output.put("results", results);
		return Game.row("output", output);
	}

	/** maps/user: a player's cities in the current world, his scores and ranks and his guild; asked by number, or by login as the BB button's links give him. */
	static Map<String, Object> user(Game g, Map<String, Object> body, long now)
	{
		Integer named = MailPaths.userId(g, body.get("target_uid"));
		int uid = GameServer.intOf(body.get("target_uid"), named == null ? -1 : named);
		if (g.login(uid) == null) return GameServer.error("There is no such player.");
		int wid = g.mCurrentWorld;
		List<Object> villages = new ArrayList<Object>();
		for (Game.City c : g.mCities.values())
		{
			if (c.mUserId != uid || c.mWid != wid) continue;
			g.settle(c, now);
			villages.add(g.village(c));
		}
		Map<String, Object> character = Game.row("login", g.login(uid));
		character.put("user_id", uid);
		character.put("villages", villages);
		List<Integer> players = new ArrayList<Integer>();
		for (Game.City c : g.mCities.values())
		{
			if (c.mUserId > 0 && c.mWid == wid && !players.contains(c.mUserId)) players.add(c.mUserId);
		}
		List<Object> scores = new ArrayList<Object>();
		for (String[] kind : new String[][] {{"score", "Points"}, {"ksa", "Attack kills"}, {"ksd", "Defence kills"}})
		{
			int mine = figure(g, uid, kind[0], wid, -1), rank = 1;
			for (int other : players)
			{
				int theirs = figure(g, other, kind[0], wid, -1);
				if (theirs > mine || theirs == mine && other < uid) rank++;
			}
			scores.add(Game.row(kind[1], String.valueOf(mine)));
			scores.add(Game.row(kind[1] + " rank", String.valueOf(rank)));
		}
		int gid = gid(g, uid);
		if (gid != 0)
		{
			character.put("gid", gid);
			character.put("guild_info", Game.row("name", guildName(g, gid)));
		}
		character.put("scores_and_ranks", scores);
		// Keyed as asked: the client reads the details under the target_uid it sent.
		return Game.row("player_details", Game.row(String.valueOf(body.get("target_uid")), Game.row("target_char", character)));
	}
}
