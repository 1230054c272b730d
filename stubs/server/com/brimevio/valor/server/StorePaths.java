// Stand-in for the game's server, which can't be had: the store, the gold offers, the quests and the wheel of fortune.
package com.brimevio.valor.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The store's catalogue (seed key "store") and what the player buys with gold: subscriptions of
 * the current city, resource packs, items and amulets. Gold itself comes from verified purchases.
 * Quests and Aurora's quest are measured on the current city; the wheel draws one of its sixteen
 * cells.
 */
class StorePaths
{
	private static final long DAY = 24L * 3600000L;

	static void register(Map<String, GameServer.Handler> handlers)
	{
		handlers.put("village/store_subscriptions", StorePaths::city);
		handlers.put("village/wheel", StorePaths::city);
		handlers.put("api/buy_subscription", StorePaths::buySubscription);
		handlers.put("api/cancel_subscription", StorePaths::cancelSubscription);
		handlers.put("api/buy_consumable", StorePaths::buyConsumable);
		handlers.put("api/buy_mass_consumables", StorePaths::buyMass);
		handlers.put("api/page_impression", StorePaths::user);
		handlers.put("api/user_output", StorePaths::user);
		handlers.put("api/android_iap", StorePaths::androidPurchase);
		handlers.put("trialpay/postback", StorePaths::offerPostback);
		handlers.put("amazon/receipt", StorePaths::amazonReceipt);
		handlers.put("api/amazon_iap", StorePaths::amazonPurchase);
		handlers.put("village/quests", StorePaths::quests);
		handlers.put("api/quest_collect", StorePaths::collectQuest);
		handlers.put("api/aurora_quest_collect", StorePaths::collectAurora);
		handlers.put("api/tutorial_client_complete", (game, body, now) -> Game.row("tutorial_complete", game.mTutorialComplete = 1));
		handlers.put("api/spin_wheel", StorePaths::spin);
	}

	/** The store's blocks of the city answer: catalogue, subscriptions, amulets, gold offers, wheel cells and quests. */
	@SuppressWarnings("unchecked")
	static void cityBlocks(Game game, Game.City city, Map<String, Object> a, long now)
	{
		Map<String, Object> store = store(game);
		a.put("store_order", Game.row("buy_resources", store.get("buy_resources_order")));
		a.put("subscriptions_order", store.get("subscriptions_order"));
		Map<String, Object> packs = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : Game.map(store, "buy_resources").entrySet())
		{
			Map<String, Object> pack = new LinkedHashMap<String, Object>((Map<String, Object>) e.getValue());
			pack.put("purchased_today", bought(game, e.getKey(), now));
			pack.put("num_owned", 0);
			packs.put(e.getKey(), pack);
		}
		a.put("buy_resources", packs);
		Map<String, Object> subscriptions = new LinkedHashMap<String, Object>();
		List<Object> active = new ArrayList<Object>();
		Map<String, Long> ends = game.subscriptions(city);
		for (Map.Entry<String, Object> e : Game.map(store, "subscriptions").entrySet())
		{
			Map<String, Object> sub = new LinkedHashMap<String, Object>((Map<String, Object>) e.getValue());
			Long end = ends.get(e.getKey());
			boolean on = end != null && end > now;
			sub.put("expire_time", on ? Game.date(end) : null);
			if (sub.containsKey("free_trial"))
			{
				sub.put("free_trial", game.mTrialsUsed.contains(e.getKey()) ? 0 : 1);
			}
			if (on)
			{
				active.add(sub.get("type"));
			}
			subscriptions.put(e.getKey(), sub);
		}
		a.put("subscriptions", subscriptions);
		a.put("active_subscriptions", active);
		Map<String, Object> amulet = new LinkedHashMap<String, Object>(Game.map(store, "amulet"));
		amulet.put("num_owned", owned(game, "amulet"));
		amulet.put("purchased_today", bought(game, "amulet", now));
		amulet.put("purchased_yday", bought(game, "amulet", now - DAY));
		a.put("amulet", amulet);
		Map<String, Object> goldStore = Game.map(store, "gold");
		Map<String, Object> gold = new LinkedHashMap<String, Object>();
		long saleEnd = game.mSaleStart + Game.num(goldStore, "sale_hours") * 3600000L;
		gold.put("sale_start", Game.date(game.mSaleStart));
		gold.put("sale_end", Game.date(saleEnd));
		gold.put("order", goldStore.get("order"));
		Map<String, Object> offers = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : Game.map(goldStore, "offers").entrySet())
		{
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			Map<String, Object> offer = new LinkedHashMap<String, Object>();
			offer.put("title", def.get("title"));
			offer.put("price", def.get("price"));
			offer.put("gold", String.valueOf(goldOf(game, e.getKey(), now)));
			offer.put("image", def.get("chest") != null ? "gold_iap_chest.png" : "gold_iap_coins.png");
			for (String key : new String[] {"base", "bonus", "sale"})
			{
				offer.put(key, String.valueOf(def.get(key)));
			}
			offers.put(e.getKey(), offer);
		}
		gold.put("data", offers);
		a.put("sale_start", gold.get("sale_start"));
		a.put("sale_end", gold.get("sale_end"));
		a.put("android_google_gold", gold);
		a.put("android_gold", gold);
		a.put("offerwall", goldStore.get("offerwall"));
		Map<String, Object> wheel = new LinkedHashMap<String, Object>();
		List<Object> cells = (List<Object>) store.get("wheel");
		for (int i = 0; i < cells.size(); i++)
		{
			Map<String, Object> cell = new LinkedHashMap<String, Object>((Map<String, Object>) cells.get(i));
			String what = prizeName(game, cell);
			cell.put("descr", "You won " + what + "!");
			cell.put("popup_title", what);
			cell.put("popup_descr", "Spin the wheel with an amulet to win " + what + ".");
			wheel.put(String.valueOf(i), cell);
		}
		a.put("wheel", wheel);
		questBlocks(game, city, a);
	}

	// ---------------------------------------------------------------- store

	private static Map<String, Object> city(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		return game.cityAnswer(city, 0, now);
	}

	private static Map<String, Object> user(Game game, Map<String, Object> body, long now)
	{
		Map<String, Object> answer = Game.row("user", game.user());
		answer.put("offerwall", Game.map(store(game), "gold").get("offerwall"));
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> buySubscription(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		String id = String.valueOf(body.get("sub_id"));
		Map<String, Object> sub = (Map<String, Object>) Game.map(store(game), "subscriptions").get(id);
		if (sub == null)
		{
			return GameServer.error("There is no such offer.");
		}
		boolean trial = sub.containsKey("free_trial") && !game.mTrialsUsed.contains(id);
		int cost = trial ? 0 : Game.num(sub, "cost");
		if (cost > game.mGold)
		{
			return GameServer.error(notEnoughGold(cost));
		}
		game.mGold -= cost;
		if (trial)
		{
			game.mTrialsUsed.add(id);
		}
		Map<String, Long> ends = game.subscriptions(city);
		Long end = ends.get(id);
		ends.put(id, Math.max(now, end == null ? 0 : end) + Game.num(sub, "days") * DAY);
		return success(game, city, now, sub.get("name") + " is active until " + Game.date(ends.get(id)) + ".");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cancelSubscription(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		String id = String.valueOf(body.get("sub_id"));
		Map<String, Object> sub = (Map<String, Object>) Game.map(store(game), "subscriptions").get(id);
		Long end = game.subscriptions(city).get(id);
		if (sub == null || end == null || end <= now)
		{
			return GameServer.error("That subscription is not active.");
		}
		if (sub.get("can_cancel") == null)
		{
			return GameServer.error(sub.get("name") + " cannot be cancelled.");
		}
		game.subscriptions(city).remove(id);
		return success(game, city, now, sub.get("name") + " is cancelled.");
	}

	private static Map<String, Object> buyConsumable(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		Map<String, Object> order = Game.row(String.valueOf(body.get("item_key")), body.get("amount"));
		String refused = buy(game, city, order, now);
		return refused != null ? GameServer.error(refused) : success(game, city, now, "Bought.");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> buyMass(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		Object order = body.get("consumables");
		String refused = order instanceof Map ? buy(game, city, (Map<String, Object>) order, now) : "Nothing to buy.";
		return refused != null ? GameServer.error(refused) : success(game, city, now, "The resources have arrived.");
	}

	/**
	 * Buys every key of the order in its amount: resource packs (delivered to the city, up to the
	 * warehouse), items and amulets. All or nothing; the reason when refused, else null.
	 */
	@SuppressWarnings("unchecked")
	private static String buy(Game game, Game.City city, Map<String, Object> order, long now)
	{
		Map<String, Object> store = store(game), packs = Game.map(store, "buy_resources"), items = Game.map(game.mSeed, "items");
		int total = 0;
		for (Map.Entry<String, Object> e : order.entrySet())
		{
			String key = e.getKey();
			int amount = GameServer.intOf(e.getValue(), 0);
			Map<String, Object> def = (Map<String, Object>) ("amulet".equals(key) ? store.get("amulet") : packs.containsKey(key) ? packs.get(key) : items.get(key));
			if (def == null || amount < 1)
			{
				return "There is no such offer.";
			}
			int limit = def.get("daily_limit") == null ? 0 : Game.num(def, "daily_limit");
			if (limit > 0 && bought(game, key, now) + amount > limit)
			{
				return "You can buy only " + limit + " of " + def.get("name") + " a day.";
			}
			total += Game.num(def, "cost") * amount;
		}
		if (total > game.mGold)
		{
			return notEnoughGold(total);
		}
		game.mGold -= total;
		for (Map.Entry<String, Object> e : order.entrySet())
		{
			String key = e.getKey();
			int amount = GameServer.intOf(e.getValue(), 0);
			Map<String, Object> pack = (Map<String, Object>) packs.get(key);
			if (pack != null)
			{
				String resource = (String) pack.get("resource_key");
				for (int i = 0; i < 3; i++)
				{
					if (resource.equals(Game.RESOURCE_KEYS[i]) || "r_all".equals(resource))
					{
						add(game, city, i, Game.num(pack, "resource_amt") * amount);
					}
				}
			}
			else
			{
				game.mItems.put(key, owned(game, key) + amount);
			}
			String day = key + "@" + now / DAY;
			Integer before = game.mBoughtOn.get(day);
			game.mBoughtOn.put(day, (before == null ? 0 : before) + amount);
		}
		return null;
	}

	/**
	 * api/android_iap: a purchase the store signed. Its order is credited once with the offer's
	 * gold; the answer names the product so that the phone consumes it.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> androidPurchase(Game game, Map<String, Object> body, long now)
	{
		Map<String, Object> purchase;
		try
		{
			purchase = new ObjectMapper().readValue(String.valueOf(body.get("signed_data")), Map.class);
		}
		catch (Exception e)
		{
			return GameServer.error("The purchase could not be read.");
		}
		Object sku = purchase.get("productId"), orderId = purchase.get("orderId");
		Object signature = body.get("signature");
		if (sku == null || orderId == null || signature == null || signature.toString().length() == 0
				|| !Game.map(Game.map(store(game), "gold"), "offers").containsKey(sku))
		{
			return GameServer.error("The purchase could not be verified.");
		}
		String text = "Your gold has already been added.";
		if (game.mOrdersCredited.add(orderId.toString()))
		{
			int gold = goldOf(game, sku.toString(), now);
			game.mGold += gold;
			text = gold + " gold added.";
		}
		Map<String, Object> answer = Game.row("Success", text);
		answer.put("product_id", sku);
		answer.put("user", game.user());
		return answer;
	}

	/** Amazon's store recording a purchase (its receipt service answers for the token later); a test stands in for it. */
	private static Map<String, Object> amazonReceipt(Game game, Map<String, Object> body, long now)
	{
		game.mAmazonReceipts.put(String.valueOf(body.get("purchase_token")), String.valueOf(body.get("sku")));
		return Game.row("recorded", body.get("purchase_token"));
	}

	/** api/amazon_iap: a receipt Amazon knows is credited once with its offer's gold; any answer means processed. */
	private static Map<String, Object> amazonPurchase(Game game, Map<String, Object> body, long now)
	{
		String token = String.valueOf(body.get("purchase_token"));
		String sku = game.mAmazonReceipts.get(token);
		Map<String, Object> answer = GameServer.error("The purchase could not be verified.");
		if (sku != null)
		{
			answer = Game.row("Success", "Your gold has already been added.");
			if (game.mOrdersCredited.add("amazon:" + token))
			{
				int gold = goldOf(game, sku, now);
				game.mGold += gold;
				answer.put("Success", gold + " gold added.");
			}
			answer.put("user", game.user());
		}
		answer.put("is_processed", true);
		return answer;
	}

	/**
	 * The offer wall's own server telling the game that the player (sid) earned gold with an offer;
	 * it is not the phone that posts this, and a test stands in for the offer wall.
	 */
	private static Map<String, Object> offerPostback(Game game, Map<String, Object> body, long now)
	{
		int gold = GameServer.intOf(body.get("gold"), 0);
		if (GameServer.intOf(body.get("sid"), -1) != game.mUserId || gold < 1)
		{
			return GameServer.error("Unknown player or amount.");
		}
		game.mGold += gold;
		return Game.row("credited", gold);
	}

	// ---------------------------------------------------------------- quests

	private static Map<String, Object> quests(Game game, Map<String, Object> body, long now)
	{
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		questBlocks(game, CityPaths.city(game, body, now), answer);
		return answer;
	}

	/** The quests not yet collected and Aurora's quest, measured on the city. */
	@SuppressWarnings("unchecked")
	private static void questBlocks(Game game, Game.City city, Map<String, Object> answer)
	{
		Map<String, Object> quests = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : Game.map(store(game), "quests").entrySet())
		{
			Map<String, Object> def = (Map<String, Object>) e.getValue();
			if (game.mQuestsCollected.contains(def.get("type")))
			{
				continue;
			}
			Map<String, Object> quest = new LinkedHashMap<String, Object>();
			for (String key : new String[] {"name", "level", "obj", "descr", "type", "award"})
			{
				quest.put(key, def.get(key));
			}
			quest.put("id", Integer.valueOf(e.getKey()));
			quest.put("gid", "1");
			quest.put("done", questDone(game, city, def) ? 1 : 0);
			quests.put(e.getKey(), quest);
		}
		answer.put("quests", quests);
		answer.put("aurora_quests", aurora(game, city));
	}

	@SuppressWarnings("unchecked")
	private static boolean questDone(Game game, Game.City city, Map<String, Object> def)
	{
		for (Map.Entry<String, Object> need : Game.map(def, "needs").entrySet())
		{
			Integer troops = city.mTroops.get(need.getKey());
			int have = need.getKey().startsWith("t_") ? (troops == null ? 0 : troops) : game.level(city, need.getKey());
			if (have < ((Number) need.getValue()).intValue())
			{
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> collectQuest(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		Object type = body.get("quest_type");
		for (Object o : Game.map(store(game), "quests").values())
		{
			Map<String, Object> def = (Map<String, Object>) o;
			if (def.get("type").equals(type) && !game.mQuestsCollected.contains(type))
			{
				if (!questDone(game, city, def))
				{
					return GameServer.error("This quest is not finished yet.");
				}
				game.mQuestsCollected.add(type.toString());
				award(game, city, Game.map(def, "award"));
				return success(game, city, now, "Reward collected.");
			}
		}
		return GameServer.error("There is no such quest to collect.");
	}

	/** The Aurora level the player is on, measured on the city; all_done once every level is collected. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> aurora(Game game, Game.City city)
	{
		List<Object> levels = (List<Object>) store(game).get("aurora");
		if (game.mAuroraLevel >= levels.size())
		{
			return Game.row("all_done", 1);
		}
		Map<String, Object> def = (Map<String, Object>) levels.get(game.mAuroraLevel);
		List<Object> objectives = new ArrayList<Object>();
		boolean done = true;
		for (Object o : (List<Object>) def.get("objectives"))
		{
			Map<String, Object> od = (Map<String, Object>) o;
			String building = (String) (od.get("key") != null ? od.get("key") : od.get("ref_key"));
			int needs = Game.num(od, "needs"), have = Math.min(needs, game.level(city, building));
			Map<String, Object> objective = new LinkedHashMap<String, Object>();
			for (String key : new String[] {"name", "descr", "obj", "ref_key"})
			{
				objective.put(key, od.get(key));
			}
			objective.put("type", "aurora_objective");
			objective.put("done", have >= needs ? 1 : 0);
			Map<String, Object> progress = Game.row("is_progress", 1);
			progress.put("numerator", have);
			progress.put("denominator", needs);
			objective.put("award", progress);
			objectives.add(objective);
			done &= have >= needs;
		}
		Map<String, Object> quest = Game.row("all_done", 0);
		quest.put("done", done ? 1 : 0);
		quest.put("level", game.mAuroraLevel + 1);
		quest.put("descr", def.get("descr"));
		quest.put("type", def.get("type"));
		quest.put("award", def.get("award"));
		quest.put("objectives", objectives);
		return quest;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> collectAurora(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		Map<String, Object> quest = aurora(game, city);
		if (quest.get("type") == null || !quest.get("type").equals(body.get("quest_type")))
		{
			return GameServer.error("There is no such quest to collect.");
		}
		if (Game.num(quest, "done") == 0)
		{
			return GameServer.error("Aurora's objectives are not all met yet.");
		}
		game.mAuroraLevel++;
		award(game, city, (Map<String, Object>) quest.get("award"));
		return success(game, city, now, "Aurora thanks you.");
	}

	/** Resources go to the city (up to the warehouse); anything else is an item the player owns. */
	private static void award(Game game, Game.City city, Map<String, Object> award)
	{
		for (Map.Entry<String, Object> e : award.entrySet())
		{
			int amount = ((Number) e.getValue()).intValue();
			int resource = java.util.Arrays.asList(Game.RESOURCE_KEYS).indexOf(e.getKey());
			if (resource >= 0)
			{
				add(game, city, resource, amount);
			}
			else
			{
				game.mItems.put(e.getKey(), owned(game, e.getKey()) + amount);
			}
		}
	}

	// ---------------------------------------------------------------- wheel

	/** api/spin_wheel: one amulet for a prize drawn from the sixteen cells; savage cities may not play. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> spin(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		if (city.mSavage == 1)
		{
			return GameServer.error("A savage city cannot use the Wheel of Fortune.");
		}
		if (owned(game, "amulet") < 1)
		{
			return GameServer.error("You have no amulets left.");
		}
		game.mItems.put("amulet", owned(game, "amulet") - 1);
		List<Object> cells = (List<Object>) store(game).get("wheel");
		int id = game.mWheelRandom.nextInt(cells.size());
		award(game, city, Game.row((String) ((Map<String, Object>) cells.get(id)).get("type"), ((Map<String, Object>) cells.get(id)).get("amount")));
		Map<String, Object> answer = success(game, city, now, "");
		answer.put("reward_id", id);
		return answer;
	}

	@SuppressWarnings("unchecked")
	private static String prizeName(Game game, Map<String, Object> cell)
	{
		String type = (String) cell.get("type");
		int resource = java.util.Arrays.asList(Game.RESOURCE_KEYS).indexOf(type);
		String name = resource >= 0 ? new String[] {"Wood", "Clay", "Iron"}[resource]
				: "amulet".equals(type) ? "Amulet" : (String) ((Map<String, Object>) Game.map(game.mSeed, "items").get(type)).get("name");
		return cell.get("amount") + " " + name;
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> store(Game game)
	{
		return Game.map(game.mSeed, "store");
	}

	private static Map<String, Object> success(Game game, Game.City city, long now, String text)
	{
		Map<String, Object> answer = game.cityAnswer(city, 0, now);
		answer.put("Success", text);
		return answer;
	}

	private static String notEnoughGold(int cost)
	{
		return "You need " + cost + " gold for this.";
	}

	private static void add(Game game, Game.City city, int resource, int amount)
	{
		city.mResources[resource] = Math.min(game.capacity(city), city.mResources[resource] + amount);
	}

	private static int owned(Game game, String key)
	{
		Integer n = game.mItems.get(key);
		return n == null ? 0 : n;
	}

	static int bought(Game game, String key, long when)
	{
		Integer n = game.mBoughtOn.get(key + "@" + when / DAY);
		return n == null ? 0 : n;
	}

	/** The gold an offer gives: base and bonus, and the sale's extra while the sale lasts. */
	@SuppressWarnings("unchecked")
	private static int goldOf(Game game, String sku, long now)
	{
		Map<String, Object> gold = Game.map(store(game), "gold");
		Map<String, Object> offer = (Map<String, Object>) Game.map(gold, "offers").get(sku);
		boolean sale = now < game.mSaleStart + Game.num(gold, "sale_hours") * 3600000L;
		return Game.num(offer, "base") + Game.num(offer, "bonus") + (sale ? Game.num(offer, "sale") : 0);
	}
}
