// Stand-in for the Google Play billing v3 helper (IabHelper): no store, so billing is unavailable and nothing is owned unless a test set a purchase.
package com.brimevio.valor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Setup answers on the main thread a moment later, the rest at once on the calling thread. Setup
 * and purchases fail with "billing unavailable"; only purchases that a test hands to
 * setTestPurchase are owned and can be bought and consumed.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Purchases a test has set, keyed by sku. Empty unless a test fills it. */
	private static final HashMap<String, Purchase> sTestPurchases = new HashMap<String, Purchase>();

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the store then owns this purchase, and a purchase flow for its sku returns it. */
	public static void setTestPurchase(Purchase purchase) {
		synchronized (sTestPurchases) {
			sTestPurchases.put(purchase.getSku(), purchase);
		}
	}

	private static IabResult unavailable() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store on this device.");
	}

	/** Succeeds only when a test has set a purchase; answers once the billing service would be bound. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		final boolean available;
		synchronized (sTestPurchases) {
			available = !sTestPurchases.isEmpty();
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(available ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Store ready.") : unavailable());
			}
		}, 200);
	}

	public boolean isAsyncInProgress() {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory;
		synchronized (sTestPurchases) {
			inventory = new Inventory(sTestPurchases);
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchases read."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		Purchase purchase;
		synchronized (sTestPurchases) {
			purchase = sTestPurchases.get(sku);
		}
		if (purchase != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else {
			listener.onIabPurchaseFinished(unavailable(), null);
		}
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		boolean owned;
		synchronized (sTestPurchases) {
			owned = sTestPurchases.remove(purchase.getSku()) != null;
		}
		listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed: " + purchase.getSku())
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Item not owned: " + purchase.getSku()));
	}

	/** No purchase screen is ever started, so no activity result belongs to the helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
