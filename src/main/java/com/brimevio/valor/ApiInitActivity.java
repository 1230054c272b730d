package com.brimevio.valor;

import android.os.Bundle;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Starter screen that shows placeholder text and sends the api/init request.
 */
public class ApiInitActivity extends PMActivity {
	Adapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
        tv.setText("This Is the Starter Class");
        setContentView(tv);
		
		// Sent to the intro for want of data: it posts nothing (the spinner needs a current screen).
		if (mStartingIntro) {
			return;
		}

		// ConnectionManager starts the spinner from the current screen, which is this one, not
		// the screen that started it (that one would never close the spinner).
		onResumeUpdateDelegate();

		/** Setup our Adapter for use */
		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;

		HashMap<String, Object> hash = new HashMap<String, Object>();
		hash.put("new_intent", GCOActivity.class);

		// The api/init result comes back through mAdapter to this activity.
		Connection conn = new Connection(mAdapter, "base_server", "api/init", hash);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY,
				conn);
	}
}
