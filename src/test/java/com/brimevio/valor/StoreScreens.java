package com.brimevio.valor;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the store's tests share: the stand-in server, entering a city, finding rows and buildings. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreScreens extends ServerTest {

	/** Taps the graphical city's building of this key. */
	static void tapBuilding(AppDriver phone, final String key) {
		tap(phone, find(phone.top().getWindow().getDecorView(), new Match() {
			public boolean is(View v) {
				return v.getTag() instanceof BuildingUtils.BuildingViewInfo && key.equals(((BuildingUtils.BuildingViewInfo) v.getTag()).mKey);
			}
		}), key);
	}

	/** Taps the row, found by its tag's kind or its own, that shows this text. */
	static void tapRow(AppDriver phone, Class<?> kind, String shown) {
		tap(phone, row(phone, kind, shown), shown);
	}

	static View row(AppDriver phone, final Class<?> kind, final String shown) {
		return find(phone.top().getWindow().getDecorView(), new Match() {
			public boolean is(View v) {
				return (kind.isInstance(v.getTag()) || kind.isInstance(v)) && shows(v, shown);
			}
		});
	}

	private static void tap(AppDriver phone, View v, String what) {
		assertTrue("no " + what + ": " + phone.texts(), v != null);
		v.performClick();
		phone.run(100);
	}

	interface Match {
		boolean is(View v);
	}

	static View find(View v, Match match) {
		if (match.is(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), match);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean shows(View v, final String text) {
		return find(v, new Match() {
			public boolean is(View t) {
				return t instanceof TextView && text.equals(((TextView) t).getText().toString());
			}
		}) != null;
	}
}
