// Stand-in for the Android Market billing v2 sample's response dispatcher (ResponseHandler): keeps the observer, but no Market answer ever arrives.
package com.brimevio.dungeons;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}
}
