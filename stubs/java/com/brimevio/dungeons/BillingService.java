// Stand-in for the Android Market billing v2 service (BillingService): there is no Market service here, so billing is not supported.
package com.brimevio.dungeons;

import android.content.Context;

public class BillingService {
	/** A purchase request; this stand-in never sends one. */
	public static class RequestPurchase {
		public String mProductId;
	}

	/** A restore-transactions request; this stand-in never sends one. */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public void unbind() {
	}
}
