// Stand-in for the AppsFlyer install-tracking SDK (AppsFlyerLib): sends nothing.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
	private AppsFlyerLib() {
	}

	public static void sendTracking(Context context, String devKey) {
	}

	public static void sendTrackingWithEvent(Context context, String devKey, String eventName, String eventValue) {
	}
}
