// Stand-in for the AdColony ad SDK (AdColony): no ad network; listeners are kept but no video ever plays, so no reward arrives.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;

public final class AdColony {
	private static final ArrayList<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();

	private AdColony() {
	}

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
	}

	public static void setDeviceID(String deviceId) {
	}

	public static void addV4VCListener(AdColonyV4VCListener listener) {
		synchronized (sV4VCListeners) {
			sV4VCListeners.add(listener);
		}
	}
}
