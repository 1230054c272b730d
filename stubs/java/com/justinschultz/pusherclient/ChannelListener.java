// Stand-in for the Pusher client library's channel event listener (ChannelListener); it gets the whole event {event, channel, data}.
package com.justinschultz.pusherclient;

import org.json.JSONObject;

public interface ChannelListener {
	void onMessage(JSONObject message);
}
