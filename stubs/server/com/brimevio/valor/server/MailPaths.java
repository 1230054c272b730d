// Stand-in for the game's server, which can't be had: reports, mail, the rally point, marches, battles, the simulator and notifications.
package com.brimevio.valor.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The paths of the inbox, the rally point, the simulator and the notifications, computed from the
 * player's {@link Game}. Marches end at their end time: an attack is fought then (with its
 * report), a support stays in the target city, a return brings troops and haul home.
 */
public class MailPaths
{
	static final String[] TROOPS = {"t_sf", "t_sw", "t_a", "t_sc", "t_lc", "t_hc", "t_r", "t_c", "t_n"};
	/** Minutes after sending during which a march can still be called back. */
	static final long CANCEL_MS = 10 * 60000L;

	/** A mail subject and its messages, shared by the players in mUsers. */
	public static class Thread
	{
		public int mId;
		public String mSubject;
		public List<Integer> mUsers = new ArrayList<Integer>();
		public List<Map<String, Object>> mMessages = new ArrayList<Map<String, Object>>();
		public Set<Integer> mRead = new HashSet<Integer>();
	}

	/** Troops on the way (a attack, s support, ra / rp returning from an attack / a support), or a support that has arrived and stays. */
	public static class March
	{
		public int mId, mFrom, mTo;
		public String mType, mCatTarget;
		public Map<String, Integer> mUnits;
		public int[] mHaul = new int[3];
		public long mStart, mEnd;
		public boolean mArrived, mRevealed;
	}

	static void register(Map<String, GameServer.Handler> h)
	{
		h.put("r/get_all_reports", (g, b, now) -> reportInfo(g, now, null));
		h.put("r/delete_report", MailPaths::deleteReport);
		h.put("r/forward_report", MailPaths::forwardReport);
		h.put("r/get_mail", MailPaths::mailList);
		h.put("r/show_mail", MailPaths::showMail);
		h.put("r/reply_mail", MailPaths::reply);
		h.put("r/send_mail", MailPaths::sendMail);
		h.put("r/delete_mail", MailPaths::deleteMail);
		h.put("village/rally", (g, b, now) -> rallyBlock(g, city(g, b), now));
		h.put("api/cancel_support", MailPaths::cancelSupport);
		h.put("api/cancel_rally", MailPaths::cancelRally);
		h.put("api/rally", MailPaths::rally);
		h.put("api/reveal_incoming", MailPaths::reveal);
		h.put("api/simulator", MailPaths::simulator);
		h.put("api/notifications", MailPaths::notifications);
	}

	// ---------------------------------------------------------------- the city answer

	/** The rally blocks of the city answer: support, troops, marches, incoming attacks, troop speeds and new notifications. */
	@SuppressWarnings("unchecked")
	static void fillRally(Game g, Game.City city, Map<String, Object> a, long now)
	{
		a.putAll(rallyBlock(g, city, now));
		int attacks = incomingAttacks(g, city.mId);
		// The portal's badges: each listed city's attacks on the way.
		for (Map.Entry<String, Object> e : Game.map(a, "new_overviews").entrySet())
		{
			((Map<String, Object>) e.getValue()).put("num_incoming_attacks_current", incomingAttacks(g, Integer.parseInt(e.getKey())));
		}
		a.put("num_incoming_attacks_current", attacks);
		a.put("num_incoming_attacks", attacks);
		a.put("new_mail", unreadMail(g));
		a.put("new_report", g.mReports.isEmpty() || Game.num(g.mReports.get(g.mReports.size() - 1), "id") <= g.mReportsSeen ? 0 : 1);
		Map<String, Object> n = notificationsSince(g, g.mNotificationPoll);
		g.mNotificationPoll = (Integer) n.get("last_notification_poll");
		a.putAll(n);
	}

	private static int incomingAttacks(Game g, int cityId)
	{
		int attacks = 0;
		for (March m : g.mMarches)
		{
			if (!m.mArrived && m.mTo == cityId && "a".equals(m.mType)) attacks++;
		}
		return attacks;
	}

	static Map<String, Object> rallyBlock(Game g, Game.City city, long now)
	{
		settle(g, now);
		Map<String, Object> a = new LinkedHashMap<String, Object>();
		List<Object> received = new ArrayList<Object>(), sent = new ArrayList<Object>(), in = new ArrayList<Object>(), out = new ArrayList<Object>();
		Map<String, Object> total = new LinkedHashMap<String, Object>(city.mTroops);
		for (March m : g.mMarches)
		{
			if (m.mArrived)
			{
				if (m.mTo == city.mId) received.add(support(m, "origin_village_data", g.village(g.mCities.get(m.mFrom))));
				if (m.mFrom == city.mId) sent.add(support(m, "target_village_data", g.village(g.mCities.get(m.mTo))));
			}
			else if (m.mFrom == city.mId && !m.mType.startsWith("r") || m.mTo == city.mId && m.mType.startsWith("r"))
			{
				out.add(queueItem(g, m, "o", now));
			}
			else if (m.mTo == city.mId)
			{
				in.add(queueItem(g, m, "i", now));
			}
			if (m.mFrom == city.mId && !m.mType.startsWith("r") || m.mTo == city.mId && m.mType.startsWith("r"))
			{
				add(total, m.mUnits, 1);
			}
		}
		a.put("support", row2("received", received, "sent", sent));
		a.put("troops_in_village", new LinkedHashMap<String, Object>(city.mTroops));
		a.put("troops_total", total);
		a.put("queue_rally", row2("ra_i", in, "ra_o", out));
		Map<String, Object> speed = new LinkedHashMap<String, Object>();
		for (String t : TROOPS)
		{
			speed.put(t, stat(g, t, "speed"));
		}
		a.put("speed", speed);
		return a;
	}

	private static Map<String, Object> support(March m, String key, Map<String, Object> village)
	{
		Map<String, Object> s = Game.row("id", m.mId);
		s.put("units", new LinkedHashMap<String, Object>(m.mUnits));
		s.put(key, village);
		return s;
	}

	private static Map<String, Object> queueItem(Game g, March m, String primary, long now)
	{
		Game.City from = g.mCities.get(m.mFrom), to = g.mCities.get(m.mTo);
		Map<String, Object> q = Game.row("primary_type", primary);
		q.put("subtype", m.mType);
		q.put("id", m.mId);
		q.put("end_time", Game.date(m.mEnd));
		// A return shows where the troops come back from.
		Game.City shown = m.mType.startsWith("r") ? from : to;
		q.put("target_name", shown.mName);
		q.put("target_coords", shown.mX + "," + shown.mY);
		q.put("origin_name", from.mName);
		q.put("origin_coords", from.mX + "," + from.mY);
		q.put("morale", morale(g, from, to));
		if ("o".equals(primary) || m.mRevealed || from.mUserId == g.mUserId)
		{
			q.put("units", new LinkedHashMap<String, Object>(m.mUnits));
		}
		if ("o".equals(primary) && !m.mType.startsWith("r") && now < m.mStart + CANCEL_MS)
		{
			q.put("cctcd", Game.date(m.mStart + CANCEL_MS));
		}
		if ("s".equals(m.mType) && to.mSavage == 1 && units(m.mUnits, "t_n") > 0)
		{
			q.put("is_convert", 1);
		}
		return q;
	}

	// ---------------------------------------------------------------- marches

	/** api/rally: troops leave the current city for the city at target_x,target_y. */
	private static Map<String, Object> rally(Game g, Map<String, Object> b, long now)
	{
		Game.City from = city(g, b), to = cityAt(g, from.mWid, b.get("target_x") + "," + b.get("target_y"));
		settle(g, now);
		String type = "s".equals(b.get("rally_key")) ? "s" : "a";
		Map<String, Integer> units = new LinkedHashMap<String, Integer>();
		for (String t : TROOPS)
		{
			int n = GameServer.intOf(b.get("rally_" + t), 0);
			if (n < 0 || n > units(from.mTroops, t))
			{
				return GameServer.error("You don't have that many troops.");
			}
			if (n > 0) units.put(t, n);
		}
		if (units.isEmpty())
		{
			return GameServer.error("Choose the troops to send.");
		}
		if (to == null || to == from)
		{
			return GameServer.error("Choose another city as the target.");
		}
		if ("a".equals(type) && to.mUserId == g.mUserId)
		{
			return GameServer.error("You can't attack your own city.");
		}
		March m = march(g, type, from, to, units, now);
		m.mCatTarget = b.get("cat_target") == null ? "b_hq" : b.get("cat_target").toString();
		add(from.mTroops, units, -1);
		Map<String, Object> a = rallyBlock(g, from, now);
		a.put("Success", ("a".equals(type) ? "Attack on " : "Support for ") + to.mName + " sent.");
		return a;
	}

	static March march(Game g, String type, Game.City from, Game.City to, Map<String, Integer> units, long now)
	{
		March m = new March();
		m.mId = g.mNextMailId++;
		m.mType = type;
		m.mFrom = from.mId;
		m.mTo = to.mId;
		m.mUnits = units;
		m.mStart = now;
		m.mEnd = now + travelMillis(g, from, to, units);
		g.mMarches.add(m);
		return m;
	}

	/** Minutes per field of the slowest troop, times the distance (wrapping at the world's edges). */
	static long travelMillis(Game g, Game.City from, Game.City to, Map<String, Integer> units)
	{
		Map<String, Object> world = g.world(from.mWid);
		double dx = Math.abs(from.mX - to.mX), dy = Math.abs(from.mY - to.mY);
		dx = Math.min(dx, Game.num(world, "width") - dx);
		dy = Math.min(dy, Game.num(world, "height") - dy);
		int speed = 0;
		for (String t : units.keySet())
		{
			if (units.get(t) > 0) speed = Math.max(speed, stat(g, t, "speed"));
		}
		return (long) Math.floor(60 * speed * Math.sqrt(dx * dx + dy * dy)) * 1000L;
	}

	/** api/cancel_rally: an outgoing march still in its cancel time turns back; the answer is the whole city. */
	private static Map<String, Object> cancelRally(Game g, Map<String, Object> b, long now)
	{
		settle(g, now);
		Game.City city = city(g, b);
		int id = GameServer.intOf(b.get("assignment_id"), -1);
		for (March m : g.mMarches)
		{
			if (m.mId == id && m.mFrom == city.mId && !m.mArrived && !m.mType.startsWith("r") && now < m.mStart + CANCEL_MS)
			{
				turnBack(m, now, now - m.mStart);
				Map<String, Object> a = g.cityAnswer(city, 0, now);
				a.put("Success", "Your troops are turning back.");
				return a;
			}
		}
		return GameServer.error("This march can no longer be called back.");
	}

	private static void turnBack(March m, long now, long millis)
	{
		int from = m.mFrom;
		m.mFrom = m.mTo;
		m.mTo = from;
		m.mType = "s".equals(m.mType) ? "rp" : "ra";
		m.mArrived = false;
		m.mStart = now;
		m.mEnd = now + millis;
	}

	/** api/cancel_support: support received ("sr") is sent back, support sent ("ss") withdrawn; both march home. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> cancelSupport(Game g, Map<String, Object> b, long now)
	{
		settle(g, now);
		Game.City city = city(g, b);
		boolean received = "sr".equals(b.get("support_type"));
		List<Object> ids = b.get("support_ids") instanceof List ? (List<Object>) b.get("support_ids") : new ArrayList<Object>();
		int n = 0;
		for (March m : g.mMarches)
		{
			if (m.mArrived && ids.contains(m.mId) && (received ? m.mTo : m.mFrom) == city.mId)
			{
				turnBack(m, now, travelMillis(g, g.mCities.get(m.mFrom), g.mCities.get(m.mTo), m.mUnits));
				n++;
			}
		}
		if (n == 0)
		{
			return GameServer.error("Choose the troops to " + (received ? "send back." : "withdraw."));
		}
		Map<String, Object> a = rallyBlock(g, city, now);
		a.put("Success", n + (n == 1 ? " troop is" : " troops are") + " on the way home.");
		return a;
	}

	/** Every march whose end has passed takes effect, in the order they end. */
	static void settle(Game g, long now)
	{
		seed(g, now);
		List<March> due = new ArrayList<March>();
		for (March m : g.mMarches)
		{
			if (!m.mArrived && m.mEnd <= now) due.add(m);
		}
		due.sort((x, y) -> Long.compare(x.mEnd, y.mEnd));
		// A battle's survivors may be home by now too: they are seen on the next round.
		if (!due.isEmpty()) settleAll(g, due, now);
	}

	private static void settleAll(Game g, List<March> due, long now)
	{
		for (March m : due)
		{
			Game.City from = g.mCities.get(m.mFrom), to = g.mCities.get(m.mTo);
			if (m.mType.startsWith("r"))
			{
				add(to.mTroops, m.mUnits, 1);
				for (int i = 0; i < 3; i++)
				{
					to.mResources[i] = Math.min(g.capacity(to), to.mResources[i] + m.mHaul[i]);
				}
				g.mMarches.remove(m);
			}
			else if ("s".equals(m.mType))
			{
				m.mArrived = true;
				Map<String, Object> r = movement(g, "re_s", "report_time", m, "units");
				report(g, "Support from " + from.mName + " arrived in " + to.mName, r, m.mEnd);
			}
			else if (g.truce(to, m.mEnd))
			{
				// Refused: no battle, the troops go home.
				turnBack(m, m.mEnd, m.mEnd - m.mStart);
			}
			else
			{
				g.mMarches.remove(m);
				attack(g, m, from, to);
			}
		}
		settle(g, now);
	}

	/** The battle at the end of an attack, its report, and the way home of who is left. */
	private static void attack(Game g, March m, Game.City from, Game.City to)
	{
		g.settle(to, m.mEnd);
		Map<String, Integer> defenders = new LinkedHashMap<String, Integer>(to.mTroops);
		int morale = morale(g, from, to), luck = new Random(m.mId).nextInt(51) - 25;
		int wall = g.level(to, "b_wa"), cat = g.level(to, m.mCatTarget);
		boolean spy = m.mUnits.size() == 1 && units(m.mUnits, "t_sc") > 0;
		Fight f = fight(g, m.mUnits, from.mResearch, defenders, morale, luck, wall, cat, spy);
		Map<String, Integer> saved = new LinkedHashMap<String, Integer>();
		if (g.holds(to, "7", m.mEnd)) f.mDeadD.forEach((t, n) -> saved.put(t, n / 10)); // Combat Medics: a tenth of the fallen defenders return
		Map<String, Object> r = Game.row("report_type", from.mUserId == g.mUserId ? "re_a" : "re_d");
		r.put("is_attacker_win", f.mWin ? 1 : 0);
		r.put("report_time", Game.date(m.mEnd));
		r.put("luck", luck);
		r.put("morale", morale);
		r.put("attacking_char", player(g, from.mUserId));
		r.put("defending_char", player(g, to.mUserId));
		r.put("attacking_village", g.village(from));
		r.put("defending_village", g.village(to));
		r.put("attacking_units", new LinkedHashMap<String, Object>(m.mUnits));
		r.put("dead_attacking_units", f.mDeadA);
		Map<String, Integer> alive = new LinkedHashMap<String, Integer>(m.mUnits);
		add(alive, f.mDeadA, -1);
		alive.values().removeIf(n -> n == 0);
		if (alive.isEmpty())
		{
			r.put("all_attacking_dead", 1);
		}
		else
		{
			r.put("defending_units", new LinkedHashMap<String, Object>(defenders));
			r.put("dead_defending_units", f.mDeadD);
			if (!saved.isEmpty()) r.put("dead_defending_units_saved", saved);
		}
		add(to.mTroops, f.mDeadD, -1);
		add(to.mTroops, saved, 1);
		if (f.mWin) conquer(g, from, to, units(alive, "t_n"));
		r.put("original_wall_level", wall);
		r.put("resulting_wall_level", f.mWall);
		if (wall > 0) to.mLevels.put("b_wa", f.mWall);
		if (units(m.mUnits, "t_c") > 0)
		{
			r.put("cat_target", m.mCatTarget);
			r.put("original_cat_target_level", cat);
			r.put("resulting_cat_target_level", f.mCat);
			if (cat > 0) to.mLevels.put(m.mCatTarget, f.mCat);
		}
		if (spy && f.mWin)
		{
			Map<String, Object> res = new LinkedHashMap<String, Object>(), buildings = new LinkedHashMap<String, Object>(to.mLevels);
			for (int i = 0; i < 3; i++)
			{
				res.put(Game.RESOURCE_KEYS[i], (int) to.mResources[i]);
			}
			r.put("spied_resources", res);
			r.put("spied_buildings", buildings);
		}
		else if (f.mWin)
		{
			int carry = 0;
			for (String t : alive.keySet())
			{
				carry += alive.get(t) * stat(g, t, "carry");
			}
			int extra = g.holds(from, "8", m.mEnd) ? carry * 15 / 100 : 0; // Loot Thirst
			Map<String, Object> haul = new LinkedHashMap<String, Object>();
			for (int i = 0; i < 3; i++)
			{
				m.mHaul[i] = (int) Math.min(to.mResources[i], (carry + extra) / 3);
				to.mResources[i] -= m.mHaul[i];
				haul.put(Game.RESOURCE_KEYS[i], m.mHaul[i]);
			}
			r.put("haul", haul);
			r.put("haul_capacity", carry);
			if (extra > 0) r.put("haul_capacity_additional", extra);
		}
		String subject = spy ? "Scouts from " + from.mName + (f.mWin ? " spy on " : " are caught at ") + to.mName
				: from.mName + (f.mWin ? " wins against " : " loses against ") + to.mName;
		report(g, subject, r, m.mEnd);
		if (!alive.isEmpty())
		{
			m.mUnits = alive;
			g.mMarches.add(m);
			turnBack(m, m.mEnd, m.mEnd - m.mStart);
		}
	}

	/** Each scholar left alive after a won attack takes this much loyalty; at 0 the attacker takes the city. */
	static final int SCHOLAR_LOYALTY = 30;

	private static void conquer(Game g, Game.City from, Game.City to, int scholars)
	{
		if (scholars == 0) return;
		to.mLoyalty -= SCHOLAR_LOYALTY * scholars;
		if (to.mLoyalty > 0) return;
		to.mUserId = from.mUserId;
		to.mLoyalty = 100;
		if (g.playerCities(to.mWid).isEmpty()) g.mWorlds.remove(Integer.valueOf(to.mWid));
	}

	/** The outcome of one battle. */
	static class Fight
	{
		boolean mWin;
		Map<String, Integer> mDeadA = new LinkedHashMap<String, Integer>(), mDeadD = new LinkedHashMap<String, Integer>();
		int mWall, mCat;
	}

	/**
	 * Attack strength (research +10% a level, then morale and luck) against defence (the wall +5% a
	 * level, plus the city's own 20): the weaker side dies, the stronger loses (weak/strong)^1.5 of
	 * its troops. Rams left alive break the wall, ballistas the target, one level for every two.
	 * Scouts alone only meet scouts: they see the city when more of them come than wait there.
	 */
	static Fight fight(Game g, Map<String, Integer> att, Map<String, Integer> research, Map<String, Integer> def, int morale, int luck, int wall, int cat, boolean spy)
	{
		Fight f = new Fight();
		f.mWall = wall;
		f.mCat = cat;
		if (spy)
		{
			int a = units(att, "t_sc"), d = units(def, "t_sc");
			f.mWin = a > d;
			f.mDeadA.put("t_sc", Math.min(a, d));
			return f;
		}
		double attack = 0, defence = 20;
		for (String t : att.keySet())
		{
			int rd = research == null ? 1 : Math.max(1, units(research, "rd_" + t.substring(2)));
			attack += att.get(t) * stat(g, t, "attack") * (1 + 0.1 * (rd - 1));
		}
		attack *= morale / 100.0 * (100 + luck) / 100.0;
		for (String t : def.keySet())
		{
			defence += def.get(t) * stat(g, t, "defence");
		}
		defence *= 1 + 0.05 * wall;
		f.mWin = attack > defence;
		double loss = Math.pow(Math.min(attack, defence) / Math.max(Math.max(attack, defence), 1), 1.5);
		for (String t : att.keySet())
		{
			f.mDeadA.put(t, f.mWin ? (int) Math.round(att.get(t) * loss) : att.get(t));
		}
		for (String t : def.keySet())
		{
			f.mDeadD.put(t, f.mWin ? def.get(t) : (int) Math.round(def.get(t) * loss));
		}
		if (f.mWin)
		{
			f.mWall = Math.max(0, wall - (units(att, "t_r") - units(f.mDeadA, "t_r")) / 2);
			f.mCat = Math.max(0, cat - (units(att, "t_c") - units(f.mDeadA, "t_c")) / 2);
		}
		return f;
	}

	/** api/simulator: the same battle from the levels and troops the player typed. */
	private static Map<String, Object> simulator(Game g, Map<String, Object> b, long now)
	{
		Map<String, Integer> att = new LinkedHashMap<String, Integer>(), def = new LinkedHashMap<String, Integer>(), research = new LinkedHashMap<String, Integer>();
		for (String t : TROOPS)
		{
			att.put(t, Math.max(0, GameServer.intOf(b.get("sim_a_" + t), 0)));
			def.put(t, Math.max(0, GameServer.intOf(b.get("sim_d_" + t), 0)));
			research.put("rd_" + t.substring(2), GameServer.intOf(b.get("sim_a_rd_" + t.substring(2)), 1));
		}
		int morale = GameServer.intOf(b.get("sim_t_morale"), 0);
		Fight f = fight(g, att, research, def, morale <= 0 ? 100 : Math.min(morale, 100), GameServer.intOf(b.get("sim_luck"), 0),
				GameServer.intOf(b.get("sim_wall"), 0), GameServer.intOf(b.get("sim_cat"), 0), false);
		Map<String, Object> a = Game.row("winner", f.mWin ? "sim_a" : "sim_d");
		a.put("dead_attacking_units", f.mDeadA);
		a.put("dead_defending_units", f.mDeadD);
		a.put("resulting_wall_level", f.mWall);
		a.put("resulting_cat_target_level", f.mCat);
		return a;
	}

	/** api/reveal_incoming: an owned item (else its gold price) shows the troops of an incoming march, as a report. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> reveal(Game g, Map<String, Object> b, long now)
	{
		settle(g, now);
		int id = GameServer.intOf(b.get("assignment_id"), -1);
		for (March m : g.mMarches)
		{
			Game.City from = g.mCities.get(m.mFrom), to = g.mCities.get(m.mTo);
			if (m.mId == id && !m.mArrived && to.mUserId == g.mUserId && from.mUserId != g.mUserId)
			{
				String key = "reveal_incoming_troops";
				int cost = Game.num((Map<String, Object>) Game.map(g.mSeed, "items").get(key), "cost");
				Integer owned = g.mItems.get(key);
				if (owned != null && owned > 0) g.mItems.put(key, owned - 1);
				else if (g.mGold >= cost) g.mGold -= cost;
				else return GameServer.error("You need " + cost + " gold.");
				m.mRevealed = true;
				Map<String, Object> r = movement(g, "re_i", "end_time", m, "incoming_units");
				report(g, "Incoming troops from " + from.mName, r, now);
				Map<String, Object> a = Game.row("Success", "Coming from " + from.mName + ": " + CityPaths.troopList(g, m.mUnits) + ".");
				a.put("user", g.user());
				return a;
			}
		}
		return GameServer.error("These troops have already arrived.");
	}

	// ---------------------------------------------------------------- reports

	/** The blob of a support arrival (re_s) or a revealed incoming march (re_i). */
	private static Map<String, Object> movement(Game g, String type, String timeKey, March m, String unitsKey)
	{
		Game.City from = g.mCities.get(m.mFrom), to = g.mCities.get(m.mTo);
		Map<String, Object> r = Game.row("report_type", type);
		r.put(timeKey, Game.date(m.mEnd));
		r.put("origin_char", player(g, from.mUserId));
		r.put("origin_village", g.village(from));
		r.put(unitsKey, new LinkedHashMap<String, Object>(m.mUnits));
		r.put("target_char", player(g, to.mUserId));
		r.put("target_village", g.village(to));
		return r;
	}

	static void report(Game g, String subject, Map<String, Object> blob, long time)
	{
		report(g, g.mUserId, subject, blob, time);
	}

	static void report(Game g, int owner, String subject, Map<String, Object> blob, long time)
	{
		Map<String, Object> r = Game.row("id", g.mNextMailId++);
		r.put("owner", owner);
		r.put("s", subject);
		r.put("d", time / 1000);
		r.put("b", blob);
		g.mReports.add(r);
	}

	/** The player's reports, newest first, in the shape MailReportAdapter reads. */
	private static Map<String, Object> reportInfo(Game g, long now, String success)
	{
		settle(g, now);
		Map<String, Object> feed = new LinkedHashMap<String, Object>();
		List<Object> order = new ArrayList<Object>();
		List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>(g.mReports);
		reports.sort((x, y) -> Long.compare(((Number) x.get("d")).longValue(), ((Number) y.get("d")).longValue()));
		for (Map<String, Object> r : reports)
		{
			if (Game.num(r, "owner") != g.mUserId) continue;
			String key = String.valueOf(r.get("id"));
			Map<String, Object> entry = Game.row("s", r.get("s"));
			entry.put("d", r.get("d"));
			entry.put("b", r.get("b"));
			feed.put(key, entry);
			order.add(0, key);
		}
		if (!g.mReports.isEmpty()) g.mReportsSeen = Game.num(g.mReports.get(g.mReports.size() - 1), "id");
		Map<String, Object> info = Game.row("newsfeed", feed);
		info.put("nf_order", order);
		info.put("num_mail_unread", unreadMail(g));
		info.put("time_offset", 0);
		Map<String, Object> a = Game.row("report_info", info);
		if (success != null) a.put("Success", success);
		return a;
	}

	private static Map<String, Object> deleteReport(Game g, Map<String, Object> b, long now)
	{
		Map<String, Object> r = findReport(g, b.get("report_id"));
		if (r == null)
		{
			return GameServer.error("This report is gone.");
		}
		g.mReports.remove(r);
		return reportInfo(g, now, "Report deleted.");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> forwardReport(Game g, Map<String, Object> b, long now)
	{
		Integer to = userId(g, b.get("recipient_login"));
		if (to == null)
		{
			return GameServer.error("There is no player named " + b.get("recipient_login") + ".");
		}
		if (!(b.get("report_body") instanceof Map))
		{
			return GameServer.error("There is no report to forward.");
		}
		report(g, to, String.valueOf(b.get("report_subject")), (Map<String, Object>) b.get("report_body"), now);
		return Game.row("Success", "Report forwarded to " + login(g, to) + ".");
	}

	private static Map<String, Object> findReport(Game g, Object id)
	{
		for (Map<String, Object> r : g.mReports)
		{
			if (String.valueOf(r.get("id")).equals(String.valueOf(id)) && Game.num(r, "owner") == g.mUserId) return r;
		}
		return null;
	}

	// ---------------------------------------------------------------- mail

	private static Map<String, Object> mailList(Game g, Map<String, Object> b, long now)
	{
		seed(g, now);
		List<Object> feed = new ArrayList<Object>();
		for (Thread t : g.mThreads)
		{
			if (!t.mUsers.contains(g.mUserId)) continue;
			Map<String, Object> first = t.mMessages.get(0), last = t.mMessages.get(t.mMessages.size() - 1);
			Map<String, Object> row = Game.row("b", Game.row("from_login", first.get("from_login")));
			for (int u : t.mUsers)
			{
				if (u != Game.num(first, "from_id")) row.put("tl", login(g, u));
			}
			row.put("s", t.mSubject);
			row.put("d", last.get("time"));
			row.put("r", t.mRead.contains(g.mUserId) ? 1 : 0);
			row.put("i", t.mId);
			feed.add(0, row);
		}
		Map<String, Object> out = Game.row("time_offset", 0);
		out.put("num_mail_unread", unreadMail(g));
		out.put("newsfeed", feed);
		return Game.row("output", out);
	}

	private static int unreadMail(Game g)
	{
		int n = 0;
		for (Thread t : g.mThreads)
		{
			if (t.mUsers.contains(g.mUserId) && !t.mRead.contains(g.mUserId)) n++;
		}
		return n;
	}

	private static Map<String, Object> showMail(Game g, Map<String, Object> b, long now)
	{
		Thread t = thread(g, b.get("subject_id"));
		if (t == null)
		{
			return GameServer.error("This mail is gone.");
		}
		t.mRead.add(g.mUserId);
		return thread(g, t);
	}

	private static Map<String, Object> thread(Game g, Thread t)
	{
		List<Object> others = new ArrayList<Object>(t.mUsers);
		others.remove((Object) g.mUserId);
		Map<String, Object> out = Game.row("time_offset", 0);
		out.put("mail", new ArrayList<Object>(t.mMessages));
		out.put("properties", Game.row("user_ids", others));
		return Game.row("output", out);
	}

	private static Map<String, Object> reply(Game g, Map<String, Object> b, long now)
	{
		Thread t = thread(g, b.get("subject_id"));
		String text = b.get("body") == null ? "" : b.get("body").toString().trim();
		if (t == null || text.isEmpty())
		{
			return GameServer.error(t == null ? "This mail is gone." : "Write a message first.");
		}
		t.mMessages.add(message(g, g.mUserId, text, now));
		t.mRead.clear();
		t.mRead.add(g.mUserId);
		// The reply reaches everyone it is sent to again, also one who deleted the subject.
		if (b.get("user_ids") instanceof List)
		{
			for (Object u : (List<?>) b.get("user_ids"))
			{
				int uid = GameServer.intOf(u, -1);
				if (login(g, uid) != null && !t.mUsers.contains(uid)) t.mUsers.add(uid);
			}
		}
		return thread(g, t);
	}

	private static Map<String, Object> sendMail(Game g, Map<String, Object> b, long now)
	{
		Integer to = userId(g, b.get("recipient_name"));
		String text = b.get("body") == null ? "" : b.get("body").toString().trim();
		if (to == null)
		{
			return GameServer.error("There is no player named " + b.get("recipient_name") + ".");
		}
		if (text.isEmpty())
		{
			return GameServer.error("Write a message first.");
		}
		String subject = b.get("subject") == null ? "" : b.get("subject").toString().trim();
		newThread(g, subject.isEmpty() ? "(no subject)" : subject, g.mUserId, to, text, now);
		return Game.row("Success", "Mail sent to " + login(g, to) + ".");
	}

	static Thread newThread(Game g, String subject, int from, int to, String text, long time)
	{
		Thread t = new Thread();
		t.mId = g.mNextMailId++;
		t.mSubject = subject;
		t.mUsers.add(from);
		if (to != from) t.mUsers.add(to);
		t.mMessages.add(message(g, from, text, time));
		t.mRead.add(from);
		g.mThreads.add(t);
		return t;
	}

	private static Map<String, Object> deleteMail(Game g, Map<String, Object> b, long now)
	{
		Thread t = thread(g, b.get("subject_id"));
		if (t == null)
		{
			return GameServer.error("This mail is gone.");
		}
		t.mUsers.remove((Object) g.mUserId);
		return Game.row("Success", "Mail deleted.");
	}

	private static Map<String, Object> message(Game g, int from, String text, long time)
	{
		Map<String, Object> m = Game.row("from_id", from);
		m.put("from_login", login(g, from));
		m.put("msg", text);
		m.put("time", time / 1000);
		return m;
	}

	private static Thread thread(Game g, Object id)
	{
		for (Thread t : g.mThreads)
		{
			if (String.valueOf(t.mId).equals(String.valueOf(id)) && t.mUsers.contains(g.mUserId)) return t;
		}
		return null;
	}

	// ---------------------------------------------------------------- notifications

	private static Map<String, Object> notifications(Game g, Map<String, Object> b, long now)
	{
		seed(g, now);
		return notificationsSince(g, GameServer.intOf(b.get("last_notification_poll"), 0));
	}

	private static Map<String, Object> notificationsSince(Game g, int since)
	{
		List<Object> list = new ArrayList<Object>();
		int poll = since;
		for (Map<String, Object> n : g.mNotifications)
		{
			int at = Game.num(n, "created_at");
			if (at > since) list.add(n);
			poll = Math.max(poll, at);
		}
		Map<String, Object> a = Game.row("last_notification_poll", poll);
		a.put("notifications", list);
		a.put("notifications_delete", new ArrayList<Object>());
		return a;
	}

	// ---------------------------------------------------------------- the seed and helpers

	/** Adds the seed's mail, reports, support, marches and notifications the first time they are asked for. */
	@SuppressWarnings("unchecked")
	static void seed(Game g, long now)
	{
		if (g.mMailSeeded) return;
		g.mMailSeeded = true;
		Map<String, Object> s = Game.map(g.mSeed, "mail");
		for (Object o : (List<Object>) s.get("threads"))
		{
			Map<String, Object> t = (Map<String, Object>) o;
			List<Object> msgs = (List<Object>) t.get("messages");
			Thread thread = null;
			for (Object mo : msgs)
			{
				Map<String, Object> m = (Map<String, Object>) mo;
				long at = now - Game.num(m, "minutes_ago") * 60000L;
				if (thread == null) thread = newThread(g, (String) t.get("subject"), Game.num(m, "from"), Game.num(t, "to"), (String) m.get("msg"), at);
				else thread.mMessages.add(message(g, Game.num(m, "from"), (String) m.get("msg"), at));
			}
			if (t.get("read") != null) thread.mRead.add(g.mUserId);
		}
		for (Object o : (List<Object>) s.get("reports"))
		{
			Map<String, Object> r = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			long at = now - Game.num(r, "minutes_ago") * 60000L;
			Map<String, Object> blob = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) r.get("b")).entrySet())
			{
				// Numbers name players (keys ending in _char) or cities (_village); the rest is kept.
				Object v = e.getValue();
				if (v instanceof Number && e.getKey().endsWith("_char")) v = player(g, ((Number) v).intValue());
				else if (e.getKey().endsWith("_char")) ((Map<String, Object>) v).put("login", login(g, Game.num((Map<String, Object>) v, "user_id")));
				else if (e.getKey().endsWith("_village")) v = g.village(g.mCities.get(((Number) v).intValue()));
				blob.put(e.getKey(), v);
			}
			blob.put("report_time", Game.date(at));
			report(g, (String) r.get("s"), blob, at);
		}
		for (Map.Entry<String, Object> e : Game.map(s, "troops").entrySet())
		{
			add(g.mCities.get(Integer.valueOf(e.getKey())).mTroops, (Map<String, Integer>) e.getValue(), 1);
		}
		for (Object o : (List<Object>) s.get("marches"))
		{
			Map<String, Object> m = (Map<String, Object>) o;
			Game.City from = g.mCities.get(Game.num(m, "from")), to = g.mCities.get(Game.num(m, "to"));
			March march = march(g, (String) m.get("type"), from, to, new LinkedHashMap<String, Integer>((Map<String, Integer>) m.get("units")), now);
			march.mArrived = m.get("minutes_left") == null;
			if (!march.mArrived)
			{
				march.mEnd = now + Game.num(m, "minutes_left") * 60000L;
				march.mStart = march.mEnd - travelMillis(g, from, to, march.mUnits);
			}
		}
		for (Object o : (List<Object>) s.get("notifications"))
		{
			Map<String, Object> n = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			n.put("created_at", (int) (now / 1000) - Game.num(n, "minutes_ago") * 60);
			n.remove("minutes_ago");
			g.mNotifications.add(n);
		}
	}

	/** The player's city named by vid, else the current one of the current world. */
	static Game.City city(Game g, Map<String, Object> b)
	{
		Game.City c = g.mCities.get(GameServer.intOf(b.get("vid"), -1));
		return c != null && c.mUserId == g.mUserId ? c : g.mCities.get(g.mCurrentCity.get(g.mCurrentWorld));
	}

	private static Game.City cityAt(Game g, int wid, String coords)
	{
		for (Game.City c : g.mCities.values())
		{
			if (c.mWid == wid && coords.replace(" ", "").equals(c.mX + "," + c.mY)) return c;
		}
		return null;
	}

	/** Morale: full against savages and stronger cities, down to 30% against much smaller ones. */
	static int morale(Game g, Game.City from, Game.City to)
	{
		if (to.mSavage == 1 || to.mUserId == from.mUserId) return 100;
		return (int) Math.min(100, Math.round(30 + 70.0 * g.points(to) / Math.max(1, g.points(from))));
	}

	@SuppressWarnings("unchecked")
	static int stat(Game g, String troop, String key)
	{
		return Game.num((Map<String, Object>) Game.map(g.mSeed, "troop_stats").get(troop), key);
	}

	static int units(Map<String, Integer> m, String key)
	{
		Object n = m == null ? null : m.get(key);
		return n == null ? 0 : ((Number) n).intValue();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void add(Map into, Map<String, Integer> units, int sign)
	{
		for (Map.Entry<String, Integer> e : units.entrySet())
		{
			into.put(e.getKey(), units(into, e.getKey()) + sign * e.getValue());
		}
	}

	private static Map<String, Object> row2(String k1, Object v1, String k2, Object v2)
	{
		Map<String, Object> m = Game.row(k1, v1);
		m.put(k2, v2);
		return m;
	}

	/** A player as reports show one: id and login. */
	static Map<String, Object> player(Game g, int uid)
	{
		Map<String, Object> p = Game.row("user_id", uid);
		p.put("login", login(g, uid));
		return p;
	}

	/** Logins: the game's players, and "Savages" for the savage cities' owner. */
	static String login(Game g, int uid)
	{
		return uid == 0 ? "Savages" : g.login(uid);
	}

	static Integer userId(Game g, Object login)
	{
		String name = login == null ? "" : login.toString().trim();
		for (int uid = 1; uid < 100; uid++)
		{
			if (name.equalsIgnoreCase(login(g, uid))) return uid;
		}
		return null;
	}
}
