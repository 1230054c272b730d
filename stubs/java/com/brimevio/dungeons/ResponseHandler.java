// Stand-in for the Android Market billing v2 sample's response dispatcher (ResponseHandler): no Market answer ever arrives, so no observer is called.
package com.brimevio.dungeons;

public class ResponseHandler {
	public static void register(PurchaseObserver observer) {
	}

	public static void unregister(PurchaseObserver observer) {
	}
}
