// Stand-in for the Hook Mobile AGE SDK's event tracker (Discoverer): sends nothing.
package com.hookmobile.age;

public final class Discoverer {
	private static final Discoverer sInstance = new Discoverer();

	private Discoverer() {
	}

	public static Discoverer getInstance() {
		return sInstance;
	}

	public void trackEvent(String name, String value) {
	}
}
