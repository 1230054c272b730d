// Stand-in for the Android Market billing v2 sample's observer base class (PurchaseObserver).
package com.brimevio.dungeons;

import android.app.Activity;
import android.os.Handler;

import com.brimevio.dungeons.BillingService.RequestPurchase;
import com.brimevio.dungeons.BillingService.RestoreTransactions;
import com.brimevio.dungeons.Consts.PurchaseState;
import com.brimevio.dungeons.Consts.ResponseCode;

public abstract class PurchaseObserver {
	/**
	 * Both arguments are ignored; the billing sample keeps them to post callbacks.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			String orderId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);
}
