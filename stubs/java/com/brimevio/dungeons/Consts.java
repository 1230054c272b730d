// Stand-in for the Android Market billing v2 sample's constants (Consts): the purchase states and response codes the store code reads.
package com.brimevio.dungeons;

public class Consts {
	/** Stored in the purchase table as ordinals, so the order stays fixed. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED
	}
}
