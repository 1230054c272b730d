// Stand-in for the Pusher client library's connection listener (PusherListener).
package com.justinschultz.pusherclient;

import org.json.JSONObject;

public interface PusherListener {
	void onConnect(String socketId);

	void onMessage(JSONObject message);

	void onDisconnect();
}
