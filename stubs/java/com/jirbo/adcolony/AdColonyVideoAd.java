// Stand-in for the AdColony ad SDK's video ad: no ad is ever available, so offering one shows nothing.
package com.jirbo.adcolony;

public class AdColonyVideoAd {
	public AdColonyVideoAd(String zoneId) {
	}

	/**
	 * No video is available: nothing is shown and the listener, if any, gets an unsuccessful result.
	 */
	public void offerV4VC(AdColonyV4VCListener listener, boolean showPostPopup) {
		if (listener != null) {
			listener.onV4VCResult(false, null, 0);
		}
	}
}
