// Stand-in for the Hook Mobile AGE SDK's invitation screen (InvitationUI): the service is not available, so it shows nothing.
package com.hookmobile.ageui;

import android.app.Activity;

public class InvitationUI {
	public InvitationUI(Activity activity, String appKey, String title, boolean useVirtualNumber, String userId) {
	}

	public void showView() {
	}

	public void cleanup() {
	}
}
