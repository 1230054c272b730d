/*
 * Opens a city's Quests tab and checks the quests listed, collecting one, the login quest's link,
 * and Aurora's quest with its objectives. A separate test checks how Quest orders a quest's award
 * into keys and amounts. openQuests first asserts that the tab badge is visible, since Highkeep
 * has a done quest. Every screen change is waited for with runUntil before the next tap. The award
 * and quest helpers build the raw maps a Quest is made from, so the ordering test needs no server.
 */
package com.brimevio.valor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import android.view.View;

import java.util.HashMap;

import org.junit.Test;

/** The Quests tab: quests by category, a quest's page and its reward, Aurora's quest. */
public class StoreQuestsTest extends StoreScreens {

	private AppDriver openQuests(String city) {
		AppDriver phone = enterCity(city);
		// A done quest shows the tab's badge.
		assertEquals(View.VISIBLE, ((PMActivity) phone.top()).bottomMenu.mBadges.get(BottomMenu.EMenuChoices.kQuests.ordinal()).getVisibility());
		phone.tap("quest_page");
		phone.runUntil(QuestsActivity.class, 5000);
		phone.run(500);
		return phone;
	}

	@Test
	public void questsListByCategoryAndADoneQuestPaysItsReward() {
		AppDriver phone = openQuests("Highkeep");
		String shown = phone.texts().toString();
		assertTrue(shown, shown.contains("Builder") && shown.contains("Timber!") && shown.contains("Stone on Stone") && shown.contains("Warlord"));
		tapRow(phone, Quest.class, "Timber!");
		phone.runUntil(QuestCollectActivity.class, 5000);
		phone.run(300);
		phone.tap("COLLECT_REWARD");
		// The wood would overflow the warehouse: the player is warned first.
		assertTrue(phone.dialog() != null);
		phone.tap("dialog");
		phone.runUntil(QuestsActivity.class, 5000);
		phone.run(500);
		// Once collected, the quest leaves the list.
		assertFalse(phone.texts().toString(), phone.texts().contains("Timber!"));
		// The login quest leads to the login screen.
		tapRow(phone, Quest.class, "A Name of Your Own");
		phone.runUntil(QuestCollectActivity.class, 5000);
		phone.run(300);
		phone.tap("COLLECT_REWARD", "Set Login");
		phone.runUntil(EditAliasActivity.class, 5000);
	}

	@Test
	public void questAwardsTakeTheirSlotsWithAndWithoutResources() {
		Quest mixed = new Quest(quest(award("speed_1", 1, "r_c", 300)));
		// Resource keys come before other awards whatever the map's order: {speed_1:1, r_c:300}
		// gives keys r_c, speed_1 and amounts 300, 1.
		assertArrayEquals(new String[] {"r_c", "speed_1"}, mixed.getAwardKeys());
		assertArrayEquals(new int[] {300, 1}, mixed.getAward());
		Quest one = new Quest(quest(award("r_i", 500)));
		assertArrayEquals(new String[] {"r_i"}, one.getAwardKeys());
		Quest all = new Quest(quest(award("amulet", 2, "r_i", 3, "r_w", 1, "r_c", 2)));
		// Resources take the fixed order r_w, r_c, r_i ahead of amulet, and the amounts follow the
		// keys: r_w 1, r_c 2, r_i 3, amulet 2.
		assertArrayEquals(new String[] {"r_w", "r_c", "r_i", "amulet"}, all.getAwardKeys());
		assertArrayEquals(new int[] {1, 2, 3, 2}, all.getAward());
	}

	/**
	 * Reads the arguments as key, value, key, value. An odd count throws
	 * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
	 * key keeps its last value.
	 */
	private static HashMap<String, Object> award(Object... pairs) {
		HashMap<String, Object> award = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2)
			award.put((String) pairs[i], pairs[i + 1]);
		return award;
	}

	private static HashMap<String, Object> quest(HashMap<String, Object> award) {
		// Reuses award to fill the other fields a quest map holds with fixed values, then nests
		// the award map under "award".
		HashMap<String, Object> quest = award("name", "Q", "level", 1, "done", 0, "gid", "1", "obj", "o", "descr", "d", "id", 1, "type", "q");
		quest.put("award", award);
		return quest;
	}

	@Test
	public void auroraShowsItsObjectivesWithTheirLinksAndPaysWhenAllAreMet() {
		AppDriver phone = openQuests("Highkeep");
		phone.tap("auroras_quest");
		phone.runUntil(AurorasQuestCollectActivity.class, 5000);
		phone.run(300);
		String shown = phone.texts().toString();
		assertTrue(shown, shown.contains("Warehouse") && shown.contains("Market") && shown.contains("Forge"));
		// Collecting returns the player to the list; reopening Aurora's quest then shows the next
		// level's objectives.
		phone.tap("AURORAS_QUEST_COLLECT_REWARD");
		phone.runUntil(QuestsActivity.class, 5000);
		phone.run(500);
		phone.tap("auroras_quest");
		phone.runUntil(AurorasQuestCollectActivity.class, 5000);
		phone.run(300);
		// The next level is not met: its objective shows its progress and leads to City Hall.
		tapRow(phone, AurorasQuest.Objective.class, "City Hall");
		phone.runUntil(QuestCollectActivity.class, 5000);
		phone.run(300);
		assertTrue(phone.texts().toString(), phone.texts().contains("Raise City Hall to level 15."));
		phone.tap("GO_TO_LINK");
		phone.runUntil(CityHallActivity.class, 5000);
		// An objective that tracks no progress still leads to its task.
		phone.back();
		// The two backs leave City Hall and then the objective's page, returning to Aurora's
		// quest.
		phone.back();
		phone.runUntil(AurorasQuestCollectActivity.class, 5000);
		((AurorasQuest.Objective) row(phone, AurorasQuest.Objective.class, "City Hall").getTag()).mAwardCondition.remove("is_progress");
		tapRow(phone, AurorasQuest.Objective.class, "City Hall");
		phone.runUntil(QuestCollectActivity.class, 5000);
		phone.run(300);
		phone.tap("GO_TO_LINK");
		phone.runUntil(CityHallActivity.class, 5000);
	}
}
