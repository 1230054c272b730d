// Stand-in for the Apsalar analytics SDK (Apsalar): sends nothing.
package com.apsalar.sdk;

public final class Apsalar {
	private Apsalar() {
	}

	public static void event(String eventName) {
	}
}
