// Stand-in for the Aarki offer-wall SDK's offer screen: there are no offers, so it closes at once with RESULT_CANCELED.
package com.aarki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class AarkiOfferActivity extends Activity {
	public static Intent intentForPlacement(Activity activity, String placementId, HashMap<String, String> options) {
		return new Intent(activity, AarkiOfferActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
