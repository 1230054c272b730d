/*
 * Copies the "referrer" string from a received broadcast's extras into the private "Settings"
 * preferences under the key "referrer_id", using the application context rather than the
 * receiver's context.
 */
package com.brimevio.adNetworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brimevio.valor.ValorApplication;

public class ValorBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String referrerString = extras.getString("referrer");
		Context ourContext = ValorApplication.getApplication();
		SharedPreferences preferences = ourContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("referrer_id", referrerString);
		// commit writes synchronously, so the value is stored before onReceive returns.
		editor.commit();
	}
	
}
