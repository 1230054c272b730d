package com.brimevio.valor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.brimevio.amazoniap.AmazonActivity;
import com.brimevio.dungeons.Dungeons;
import com.brimevio.dungeons.GoldCellView;
import com.brimevio.valor.util.IabHelper;
import com.brimevio.valor.util.Purchase;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The gold stores: the offers from the city answer, purchases through the billing stand-ins. */
public class StoreGoldTest extends StoreScreens {

	/**
	 * Builds a purchase whose JSON carries the order id and the sku, with a signature derived from
	 * the order, so two orders differ in their JSON and signature.
	 */
	private static Purchase paid(String sku, String order) {
		return new Purchase(sku, "{\"orderId\":\"" + order + "\",\"productId\":\"" + sku + "\"}", "signature-" + order);
	}

	/** Taps the buy button of the gold offer of this name. */
	private static void buy(AppDriver phone, String offer) {
		// Only the cell's direct children are checked, and every Button among them is clicked.
		// With no such offer, row returns null and the loop throws NullPointerException.
		View cell = row(phone, GoldCellView.class, offer);
		for (int i = 0; i < ((ViewGroup) cell).getChildCount(); i++)
			if (((ViewGroup) cell).getChildAt(i) instanceof Button)
				((ViewGroup) cell).getChildAt(i).performClick();
		phone.run(100);
	}

	/** Posts to the stand-in server for this phone's player, as another service (offer wall, store) would. */
	private String post(String path, String fields) throws Exception {
		// The serial stored under "Settings" names the player; when none is stored, the server
		// gets an empty serial.
		String serial = RuntimeEnvironment.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("serial", "");
		HttpURLConnection post = (HttpURLConnection) new URL(mServer.baseUrl() + path).openConnection();
		post.setDoOutput(true);
		// The fields are pasted in as raw JSON members with no escaping, so the caller must pass
		// well-formed "name":value text.
		post.getOutputStream().write(("{\"serial\":\"" + serial + "\"," + fields + "}").getBytes("UTF-8"));
		// HttpURLConnection throws IOException here when the server answers with an error status,
		// so a refused post fails the test instead of returning text.
		return new String(post.getInputStream().readAllBytes(), "UTF-8");
	}

	private static String gold() {
		// Tests match on substrings of this text such as "gold=190", so they rely on the entry's
		// toString printing the gold as gold=N.
		return ValorApplication.getApplication().getDatalist().get("user").toString();
	}

	@Test
	public void earnGoldOpensTheOfferWallAndRefreshesTheGoldOnReturn() throws Exception {
		AppDriver phone = enterCity("Highkeep");
		phone.tap("gold_page");
		phone.runUntil(Dungeons.class, 5000);
		phone.run(300);
		// Dismisses the dialog the gold store shows on opening; in the Google test below, that
		// dialog reads "Billing service unavailable."
		phone.tap("dialog");
		phone.tap("earn_more_gold");
		phone.runUntil(ValorWebActivity.class, 5000);
		// The offer wall's server credits the player while the page shows.
		assertTrue(post("trialpay/postback", "\"sid\":\"7\",\"gold\":40").contains("credited"));
		phone.back();
		phone.runUntil(Dungeons.class, 5000);
		phone.run(300);
		// 190 is the 40 from the postback on top of 150, the gold Highkeep holds before buying in
		// the Amazon test (295 less its 145).
		assertTrue(gold(), gold().contains("gold=190"));
	}

	@Test
	public void amazonGoldStoreCreditsAReceiptAmazonKnows() throws Exception {
		// The app as built for Amazon's store.
		Application app = RuntimeEnvironment.getApplication();
		// Marks the installed package as the Amazon build through its market_type meta-data, then
		// nulls the static field so it holds no earlier market type.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("market_type", "Amazon");
		ReflectionHelpers.setStaticField(ValorApplication.class, "mMarketType", null);
		try {
			AppDriver phone = enterCity("Highkeep");
			phone.tap("gold_page");
			phone.runUntil(AmazonActivity.class, 5000);
			phone.run(300);
			assertTrue(phone.texts().toString(), phone.texts().contains("Vault of Gold"));
			buy(phone, "Purse of Gold");
			// No test purchase is set yet, so this first tap must fail.
			assertEquals("Purchase Unsuccessful", ShadowToast.getTextOfLatestToast());
			PurchasingManager.setTestPurchase("gold_02", "token-2", "amazon-user");
			// The server learns of the receipt before the second tap, so the app's check of
			// token-2 can find it.
			post("amazon/receipt", "\"purchase_token\":\"token-2\",\"sku\":\"gold_02\"");
			buy(phone, "Purse of Gold");
			phone.run(300);
			// 295 = 150 + 145, the Purse's gold as the toast states.
			assertTrue(gold(), gold().contains("gold=295"));
			assertEquals("145 gold added.", ShadowToast.getTextOfLatestToast());
		} finally {
			// Runs even when an assertion fails, so a market type cached in the static during this
			// test is not kept for later tests.
			ReflectionHelpers.setStaticField(ValorApplication.class, "mMarketType", null);
		}
	}

	@Test
	public void googleGoldStoreCreditsPaidPurchasesOnly() {
		// A purchase paid before the store opened is verified in the background; the store stays open.
		IabHelper.setTestPurchase(paid("gold_01", "order-1"));
		AppDriver phone = enterCity("Highkeep");
		phone.tap("gold_page");
		phone.runUntil(Dungeons.class, 5000);
		phone.run(500);
		// The dialog shows even though the earlier purchase is still verified: the gold below is
		// 175.
		assertTrue(phone.texts().toString(), phone.texts().contains("Billing service unavailable."));
		phone.tap("dialog");
		String shown = phone.texts().toString();
		assertTrue(shown, shown.contains("Pouch of Gold") && shown.contains("Vault of Gold") && shown.contains("Sale ends in: "));
		// 175 = 150 + 25 from the gold_01 order verified in the background.
		assertTrue(gold(), gold().contains("gold=175"));
		assertTrue(phone.top() instanceof Dungeons);

		// Unpaid: the billing stand-in answers unpaid and nothing is credited.
		buy(phone, "Purse of Gold");
		phone.run(500);
		// The test purchase still names gold_01, while the Purse is gold_02 as in the Amazon test,
		// so there is no paid record for it.
		assertTrue(gold(), gold().contains("gold=175") && phone.top() instanceof Dungeons);

		// Paid: verified, credited once, and the store closes.
		IabHelper.setTestPurchase(paid("gold_02", "order-2"));
		buy(phone, "Purse of Gold");
		// The test waits for the store to close back to the city screen; 320 = 175 + 145, so
		// gold_02 was credited once.
		phone.runUntil(GCOActivity.class, 5000);
		assertTrue(gold(), gold().contains("gold=320"));
	}
}
