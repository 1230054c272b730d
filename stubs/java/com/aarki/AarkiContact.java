// Stand-in for the Aarki offer-wall SDK's user registration (AarkiContact): sends nothing.
package com.aarki;

public final class AarkiContact {
	private AarkiContact() {
	}

	public static void setUserId(String userId) {
	}
}
