package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;


import com.brimevio.valor_utils.Translator;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The wheel of fortune from the city's fortune building, against the stand-in server. */
public class WheelTest extends StoreScreens {

	@SuppressWarnings("unchecked")
	@Test
	public void wheelShowsAPrizeByItsIdAndStopsOnTheServersDraw() {
		// A prize won before the screen was left comes back by its cell id, not by list position.
		RuntimeEnvironment.getApplication().getSharedPreferences("WheelPersistence", Context.MODE_PRIVATE).edit().putInt("rewardID", 13).commit();
		AppDriver phone = enterCity("Highkeep");
		tapBuilding(phone, "fortune");
		WheelOfFortuneActivity wheel = phone.runUntil(WheelOfFortuneActivity.class, 5000);
		phone.run(300);
		assertEquals(16, wheel.mRewards.size());
		assertEquals("2100", prizeAmount(wheel));

		phone.tap(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_PLAY);
		// The spin starts once the server has drawn the prize.
		for (int i = 0; i < 50 && wheel.mState == WheelOfFortuneActivity.EState.kIdle; i++)
			phone.run(100);
		// The wheel turns on a java.util.Timer, in real time (20 ms ticks), not in the frames' time: braking
		// and hopping on to the drawn cell take up to about 16 s of the clock on the wall.
		for (long end = System.currentTimeMillis() + 30000; wheel.mState != WheelOfFortuneActivity.EState.kIdle && System.currentTimeMillis() < end; )
			phone.run(500);
		HashMap<String, Object> datalist = ValorApplication.getApplication().getDatalist();
		String drawn = String.valueOf(wheel.mAdapter.mRewardID);
		HashMap<String, Object> cell = (HashMap<String, Object>) ((HashMap<String, Object>) datalist.get("wheel")).get(drawn);
		assertTrue(phone.texts().toString(), phone.texts().contains(cell.get("descr")));
		assertEquals(cell.get("amount").toString(), prizeAmount(wheel));
		assertEquals(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_ADD_MORE_AMULETS, wheel.mActionButton.getTag());

		// With no amulet left the button leads to the store's amulet page; the purchase brings the player back to play.
		phone.tap(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_ADD_MORE_AMULETS);
		phone.runUntil(StoreDetailActivity.class, 5000);
		phone.tap("purchase", "Buy For 5 Gold");
		phone.runUntil(WheelOfFortuneActivity.class, 5000);
		phone.run(300);
		assertEquals(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_PLAY, wheel.mActionButton.getTag());
	}

	@Test
	public void aSavageCityMayNotSpin() {
		AppDriver phone = enterCity("Highkeep");
		tapBuilding(phone, "fortune");
		WheelOfFortuneActivity wheel = phone.runUntil(WheelOfFortuneActivity.class, 5000);
		phone.run(300);
		// The player switches from the wheel to his savage city, not yet fetched (the arrow steps through his cities).
		for (int i = 0; i < 10 && !phone.texts().contains("Wildmoor"); i++) {
			phone.tap("top_bar_left_btn");
			phone.run(300);
		}
		assertTrue(phone.texts().toString(), phone.texts().contains("Wildmoor"));
		phone.tap(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_PLAY);
		assertTrue(phone.texts().toString(), phone.dialog() != null && phone.texts().contains(Translator.translate("wheel_error_savage_city")));
		assertEquals(WheelOfFortuneActivity.EState.kIdle, wheel.mState);
	}

	private static String prizeAmount(Activity wheel) {
		return ((TextView) ((WheelOfFortuneActivity) wheel).mPrize.findViewWithTag(WheelOfFortuneActivity.WHEEL_OF_FORTUNE_REWARD_QUANTITY)).getText().toString();
	}
}
