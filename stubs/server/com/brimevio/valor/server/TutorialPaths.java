// Stand-in for the game's server, which can't be had: the tutorial quests and the path that collects their rewards.
package com.brimevio.valor.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tutorial quests of the seed ("tutorial_quests"), given in each world to the player until he
 * collects them. Every city answer lists the open quests of the city's world under
 * "tutorial_quests", keyed by tutorial key, with the done flags computed from the city as it is
 * now; api/tutorial_quest_collect pays a done quest's awards and drops it.
 */
final class TutorialPaths
{
	private TutorialPaths()
	{
	}

	static void register(Map<String, GameServer.Handler> handlers)
	{
		handlers.put("api/tutorial_quest_collect", TutorialPaths::collect);
	}

	/** Puts the open quests of the city's world into a city answer. */
	static void fillQuests(Game game, Game.City city, Map<String, Object> answer)
	{
		Map<String, Object> quests = new LinkedHashMap<String, Object>();
		for (Map<String, Object> def : definitions(game))
		{
			String key = (String) def.get("key");
			if (!collected(game, city.mWid).contains(key))
			{
				quests.put(key, quest(game, city, def));
			}
		}
		answer.put("tutorial_quests", quests);
	}

	/** api/tutorial_quest_collect: quest_category names the quest of the world of the city vid; its awards go to that city and the player. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> collect(Game game, Map<String, Object> body, long now)
	{
		Game.City city = CityPaths.city(game, body, now);
		String key = String.valueOf(body.get("quest_category"));
		Map<String, Object> def = null;
		for (Map<String, Object> d : definitions(game))
		{
			if (d.get("key").equals(key)) def = d;
		}
		if (def == null || collected(game, city.mWid).contains(key))
		{
			return GameServer.error("There is no such quest to collect.");
		}
		if (((Number) quest(game, city, def).get("done")).intValue() == 0)
		{
			return GameServer.error("This quest is not done yet.");
		}
		for (Object o : (List<Object>) def.get("award"))
		{
			Map<String, Object> award = (Map<String, Object>) o;
			String type = (String) award.get("type");
			int quantity = Game.num(award, "quantity");
			int resource = List.of("wood", "clay", "iron").indexOf(type);
			if ("gold".equals(type))
			{
				game.mGold += quantity;
			}
			else if ("speedup".equals(type))
			{
				game.mItems.merge("speed_1", quantity, Integer::sum);
			}
			else if (resource >= 0)
			{
				city.mResources[resource] = Math.min(game.capacity(city), city.mResources[resource] + quantity);
			}
			else
			{
				city.mTroops.merge(type, quantity, Integer::sum);
			}
		}
		collected(game, city.mWid).add(key);
		Map<String, Object> answer = game.cityAnswer(city, 0, now);
		answer.put("Success", "Reward collected!");
		return answer;
	}

	/** One quest in the shape TutorialQuestModel reads; the first answer for the city that lists it fixes its start there (levels, troops, items). */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> quest(Game game, Game.City city, Map<String, Object> def)
	{
		String startKey = city.mId + ":" + def.get("key");
		Map<String, Integer> start = game.mQuestStart.get(startKey);
		if (start == null)
		{
			start = new LinkedHashMap<String, Integer>();
			for (Map.Entry<String, Integer> e : city.mLevels.entrySet())
			{
				start.put(e.getKey(), game.plannedLevel(city, e.getKey()));
			}
			start.putAll(city.mTroops);
			start.putAll(game.mItems);
			game.mQuestStart.put(startKey, start);
		}
		List<Object> objectives = new ArrayList<Object>();
		boolean anyDone = false, allDone = true;
		for (Object o : (List<Object>) def.get("objectives"))
		{
			Map<String, Object> d = (Map<String, Object>) o;
			String type = (String) d.get("type"), key = (String) d.get("key");
			boolean done = false;
			if ("build".equals(type) || "troops".equals(type))
			{
				int have = "build".equals(type) ? game.plannedLevel(city, key) : city.mTroops.getOrDefault(key, 0);
				int want = d.containsKey("more") ? start.getOrDefault(key, 0) + Game.num(d, "more")
						: Game.num(d, "build".equals(type) ? "level" : "count");
				done = have >= want;
			}
			else if ("use".equals(type))
			{
				done = game.mItems.getOrDefault(key, 0) < start.getOrDefault(key, 0);
			}
			else if ("spy".equals(type))
			{
				done = city.mSavageSpies > 0;
			}
			anyDone |= done;
			Map<String, Object> objective = new LinkedHashMap<String, Object>();
			objective.put("type", type);
			objective.put("id", d.get("id"));
			objective.put("obj", d.get("obj"));
			objective.put("is_progress", 1);
			objective.put("done", done ? 1 : 0);
			objectives.add(objective);
		}
		for (Object o : objectives)
		{
			Map<String, Object> objective = (Map<String, Object>) o;
			if ("view".equals(objective.get("type")) && anyDone) objective.put("done", 1);
			allDone &= ((Number) objective.get("done")).intValue() == 1;
		}
		Map<String, Object> quest = new LinkedHashMap<String, Object>();
		quest.put("name", def.get("name"));
		quest.put("desc", def.get("desc"));
		quest.put("level", def.get("level"));
		quest.put("done", allDone ? 1 : 0);
		quest.put("award", def.get("award"));
		quest.put("objectives", objectives);
		return quest;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> definitions(Game game)
	{
		return (List<Map<String, Object>>) game.mSeed.get("tutorial_quests");
	}

	private static List<String> collected(Game game, int wid)
	{
		return game.mCollectedQuests.computeIfAbsent(wid, w -> new ArrayList<String>());
	}
}
