package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

/**
 * Base adapter that routes connection results to the activity that created it.
 */
public class Adapter {

	// this will be the activity level object, e.g. - MyHomeActivity
	PMActivity mCallingActivity;

	/** Constructor */
	public Adapter(Context context) {
		// The context must be a PMActivity, or this cast throws ClassCastException.
		mCallingActivity = (PMActivity) context;
	}

	/**
	 * Used to supply an adapter with returned data from a connection and pass
	 * it on to the calling activity
	 * 
	 * @param data
	 * @param fromThread
	 */
	public void updateData(HashMap<String, Object> data, boolean fromThread) {
		PMActivity anActivity = ValorApplication.getApplication().currentActivity;

		if (mCallingActivity != null) {
			// Thread results go to the application first. The activity is told only if it is still
			// the current one.
			if (fromThread) {
				ValorApplication.getApplication().connectionAction(data);
				if (mCallingActivity == anActivity) {
					mCallingActivity.connectionAction(data, fromThread);
				}
			} else {
				mCallingActivity.requestAction(data);
			}
		}
	}

	public void onConnectionFinished(Connection conn) {

	}
}
