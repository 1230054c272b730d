package com.brimevio.valor;

import static org.junit.Assert.assertTrue;


import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.Predicate;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The city's tests: a stand-in server of their own, and the start command's city reached as a player does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CityTestBase extends ServerTest {

	/** The player's Highkeep, reached from the launcher through the worlds screen and the portal. */
	AppDriver toCity() {
		return enterCity("Highkeep");
	}

	/** Taps a building of the graphical city. */
	static void open(AppDriver phone, String key) {
		((GCOActivity) phone.top()).mBuildingViews.get(key).mHitBox.performClick();
		phone.run(500);
	}

	static BuildingCell cell(CityHallActivity hall, String key) {
		for (BuildingCell c : hall.getCells())
			if (key.equals(c.getKey()))
				return c;
		throw new AssertionError("no cell " + key);
	}

	static CityHallActivity toCityHall(AppDriver phone) {
		open(phone, "b_hq");
		return phone.runUntil(CityHallActivity.class, 5000);
	}

	/** The first view under root, depth first, that the test accepts. */
	static View find(View root, Predicate<View> test) {
		if (test.test(root))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The text shown right after the given one. */
	static String after(AppDriver phone, String text) {
		List<String> texts = phone.texts();
		int at = texts.indexOf(text);
		assertTrue(text + " in " + texts, at >= 0 && at + 1 < texts.size());
		return texts.get(at + 1);
	}
}
