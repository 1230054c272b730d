// Stand-in for the AdColony ad SDK (AdColony): no ad network; no video ever plays, so no listener gets a reward.
package com.jirbo.adcolony;

import android.app.Activity;

public final class AdColony {
	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
	}

	public static void setDeviceID(String deviceId) {
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
	}
}
