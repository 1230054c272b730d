package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brimevio.valor.server.GameServer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wheel of fortune from the city's fortune building, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WheelTest {

	private GameServer mServer;

	@Before
	public void startServer() throws Exception {
		mServer = new GameServer(0);
		mServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	/** Taps the graphical city's building of this key. */
	static void tapBuilding(AppDriver phone, String key) {
		View building = find(phone.top().getWindow().getDecorView(), key);
		assertTrue("no building " + key, building != null);
		building.performClick();
	}

	private static View find(View v, String key) {
		if (v.getTag() instanceof BuildingUtils.BuildingViewInfo && key.equals(((BuildingUtils.BuildingViewInfo) v.getTag()).mKey))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), key);
				if (found != null)
					return found;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void wheelShowsAPrizeByItsIdAndStopsOnTheServersDraw() {
		// A prize won before the screen was left comes back by its cell id, not by list position.
		RuntimeEnvironment.getApplication().getSharedPreferences("WheelPersistence", Context.MODE_PRIVATE).edit().putInt("rewardID", 13).commit();
		AppDriver phone = StoreTest.enterCity(mServer, "Highkeep");
		tapBuilding(phone, "fortune");
		WheelOfFortuneActivity wheel = phone.runUntil(WheelOfFortuneActivity.class, 5000);
		phone.run(300);
		assertEquals(16, wheel.mRewards.size());
		assertEquals("2100", prizeAmount(wheel));

		phone.tap(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_PLAY);
		for (int i = 0; i < 120 && wheel.mState != WheelOfFortuneActivity.EState.kIdle; i++)
			phone.run(500);
		HashMap<String, Object> datalist = ValorApplication.getApplication().getDatalist();
		String drawn = datalist.get("reward_id").toString();
		HashMap<String, Object> cell = (HashMap<String, Object>) ((HashMap<String, Object>) datalist.get("wheel")).get(drawn);
		assertTrue(phone.texts().toString(), phone.texts().contains(cell.get("descr")));
		assertEquals(cell.get("amount").toString(), prizeAmount(wheel));
		assertEquals(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_ADD_MORE_AMULETS, wheel.mActionButton.getTag());
	}

	private static String prizeAmount(Activity wheel) {
		return ((TextView) ((WheelOfFortuneActivity) wheel).mPrize.findViewWithTag(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_REWARD_QUANTITY)).getText().toString();
	}
}
