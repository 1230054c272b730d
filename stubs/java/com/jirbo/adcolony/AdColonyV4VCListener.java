// Stand-in for the AdColony ad SDK's video-for-virtual-currency reward listener.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onV4VCResult(boolean success, String currencyName, int amount);
}
