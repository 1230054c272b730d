package com.brimevio.valor;

import static org.junit.Assert.assertTrue;


import org.junit.Test;

/** The store from the bottom menu: its catalogue, an item's page, buying with gold on the server. */
public class StoreTest extends StoreScreens {

	private AppDriver openStore() {
		AppDriver phone = enterCity("Highkeep");
		phone.tap("store_page");
		phone.runUntil(StoreActivity.class, 5000);
		phone.run(500);
		return phone;
	}

	@Test
	public void storeSellsPacksAndSubscriptionsForTheServersGold() {
		AppDriver phone = openStore();
		String shown = phone.texts().toString();
		assertTrue(shown, shown.contains("1000 Wood") && shown.contains("Royal Architect") && shown.contains("Quick Hands") && shown.contains("Spy Scroll"));
		// 150 is the gold before any purchase.
		assertTrue(shown, phone.texts().contains("150"));
		phone.tap("store_item", "1000 Wood");
		phone.runUntil(StoreDetailActivity.class, 5000);
		phone.run(300);
		phone.tap("increment");
		// The button reads 20 after the increment raised the count.
		phone.tap("purchase", "Buy For 20 Gold");
		phone.run(500);
		// 150 - 20 = 130.
		assertTrue(phone.texts().toString(), phone.texts().contains("130"));

		// A free trial costs nothing; a subscription is paid, extended, refused for want of gold, cancelled.
		phone.back();
		phone.runUntil(StoreActivity.class, 5000);
		phone.tap("store_item", "Lumberjack's Boon");
		phone.runUntil(StoreDetailActivity.class, 5000);
		phone.tap("subscribe", "Accept Lumberjack's Boon");
		phone.run(300);
		// Still 130: the trial took no gold, and the button now offers an extension.
		assertTrue(phone.texts().toString(), phone.texts().contains("130") && phone.texts().contains("Extend For 30 Gold"));
		phone.back();
		phone.runUntil(StoreActivity.class, 5000);
		phone.tap("store_item", "Royal Architect");
		phone.runUntil(StoreDetailActivity.class, 5000);
		phone.tap("subscribe", "Buy For 50 Gold");
		phone.run(300);
		phone.tap("subscribe", "Extend For 50 Gold");
		phone.run(300);
		// 130 - 50 to buy - 50 to extend = 30.
		assertTrue(phone.texts().toString(), phone.texts().contains("30"));
		phone.tap("subscribe", "Extend For 50 Gold");
		phone.run(300);
		// With 30 left, a third 50-gold extension is refused with a dialog.
		assertTrue(phone.texts().toString(), phone.dialog() != null && phone.texts().contains("You need 50 gold for this."));
		phone.tap("dialog");
		phone.tap("cancel");
		phone.run(300);
		// After cancelling, the item is offered for purchase again.
		assertTrue(phone.texts().toString(), phone.texts().contains("Buy For 50 Gold"));
	}

	@Test
	public void instantResourcesBuyWhatCityHallLacks() {
		AppDriver phone = enterCity("Wildmoor");
		tapBuilding(phone, "b_hq");
		CityHallActivity cityHall = phone.runUntil(CityHallActivity.class, 5000);
		phone.run(300);
		for (BuildingCell cell : cityHall.getCells())
			if ("b_hq".equals(cell.getKey()))
				cell.performClick();
		phone.run(100);
		phone.tap("add_resources_for_b_hq");
		phone.runUntil(InstantResourceStoreActivity.class, 5000);
		phone.run(300);
		phone.tap("INSTANT_RESOURCES_BUY");
		phone.runUntil(CityHallActivity.class, 5000);
		phone.run(300);
		int[] resources = (int[]) ValorApplication.getApplication().getCityModel().getProperty("mResources");
		// Each of the first three resources must reach at least 1020 once the missing amounts are
		// bought.
		assertTrue(resources[0] + " " + resources[1] + " " + resources[2], resources[0] >= 1020 && resources[1] >= 1020 && resources[2] >= 1020);
		assertTrue(ValorApplication.getApplication().getDatalist().get("user").toString(), ValorApplication.getApplication().getDatalist().get("user").toString().contains("gold=120"));
	}
}
