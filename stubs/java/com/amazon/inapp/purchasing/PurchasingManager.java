// Stand-in for the Amazon in-app purchasing SDK (PurchasingManager): no store, every purchase request fails unless a test set a purchase for its sku.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public final class PurchasingManager {
	private static BasePurchasingObserver sObserver;
	/** Purchases a test has set, keyed by sku: {purchase token, user id}. Empty unless a test fills it. */
	private static final HashMap<String, String[]> sTestPurchases = new HashMap<String, String[]>();

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		sObserver = observer;
	}

	/**
	 * Answers on the main thread, as the store does: FAILED, unless a test called setTestPurchase
	 * for this sku, in which case that purchase is answered once as SUCCESSFUL.
	 */
	public static synchronized void initiatePurchaseRequest(final String sku) {
		final BasePurchasingObserver observer = sObserver;
		final String[] testPurchase = sTestPurchases.remove(sku);
		if (observer != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (testPurchase != null) {
						observer.onPurchaseResponse(new PurchaseResponse(testPurchase[1],
								new Receipt(sku, testPurchase[0]), PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL));
					} else {
						observer.onPurchaseResponse(new PurchaseResponse(null, null,
								PurchaseResponse.PurchaseRequestStatus.FAILED));
					}
				}
			});
		}
	}

	/** For tests only: makes the next purchase request for sku succeed with this token and user id. */
	public static synchronized void setTestPurchase(String sku, String purchaseToken, String userId) {
		sTestPurchases.put(sku, new String[] { purchaseToken, userId });
	}
}
