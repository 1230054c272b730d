/*
 * Extends Adapter to read the email validation flag from incoming data before the base class
 * handles the data. SettingsActivity reads and clears mValidated.
 */
package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

public class SettingsAdapter extends Adapter {

	boolean mValidated = false;
	
	public SettingsAdapter (Context ctx) {
		super(ctx);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public void updateData(HashMap<String,Object> data,boolean isConnection) {

		if (data.containsKey("user")) {
			HashMap<String,Object> user = (HashMap<String, Object>) data.get("user");
			Object validated = user.get("email_validated");
			// "email_validated" must be present and parse as an integer; 1 sets true and any other
			// number sets false.
			mValidated = Integer.parseInt(validated.toString()) == 1 ? true : false;
		}
		
		super.updateData(data,isConnection);
	}
}
