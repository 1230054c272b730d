package com.brimevio.valor;

/**
 * Offer-wall providers. mCode is the text the server uses for each in "offerwall" (datalist)
 * and that village/get sends back when a new wall is needed.
 */
public enum EOfferWallProvider {
	kNone("none"),
	kTrialPay("trialpay"),
	kAdColony("adcolony"),
	kAarki("aarki"),
	kHookMobile("hookmobile");

	/**
	 * Set after an offer wall was opened (OfferWallActivity) and cleared once village/get has
	 * asked for a new one (Connection). True at start, so the first village/get asks.
	 */
	public static boolean sNeedsNewOfferWall = true;

	public final String mCode;

	EOfferWallProvider(String code) {
		mCode = code;
	}
}
