// Stand-in for the Amazon in-app purchasing SDK's purchase answer.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	/**
	 * Unlike Amazon's SDK, there are no INVALID_SKU or ALREADY_ENTITLED states.
	 */
	public enum PurchaseRequestStatus {
		SUCCESSFUL,
		FAILED
	}

	private final String mUserId;
	private final Receipt mReceipt;
	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(String userId, Receipt receipt, PurchaseRequestStatus status) {
		mUserId = userId;
		mReceipt = receipt;
		mStatus = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}

	public String getUserId() {
		return mUserId;
	}
}
