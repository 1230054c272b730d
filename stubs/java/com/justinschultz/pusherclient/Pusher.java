// Stand-in for the Pusher push client (Pusher): no push service is reached yet, so connecting fails quietly and no event arrives.
package com.justinschultz.pusherclient;

import java.util.HashMap;

public class Pusher {
	public enum EConnectionStatus {
		kNoInit,
		kConnected,
		kError
	}

	/** A subscribed channel and the listeners bound to its events. */
	public class Channel {
		private final String mName;
		private final HashMap<String, ChannelListener> mBindings = new HashMap<String, ChannelListener>();

		Channel(String name) {
			mName = name;
		}

		public void bind(String event, ChannelListener listener) {
			synchronized (mBindings) {
				mBindings.put(event, listener);
			}
		}
	}

	private final String mKey;
	private PusherListener mListener;
	private EConnectionStatus mStatus = EConnectionStatus.kNoInit;
	private final HashMap<String, Channel> mChannels = new HashMap<String, Channel>();

	public Pusher(String key) {
		mKey = key;
	}

	public void setPusherListener(PusherListener listener) {
		mListener = listener;
	}

	/**
	 * There is no push service to reach: the attempt ends in kError without a callback, so the
	 * caller may try again later.
	 */
	public synchronized void connect() {
		mStatus = EConnectionStatus.kError;
	}

	/** A disconnect asked for by the caller leaves kNoInit and fires no onDisconnect. */
	public synchronized void disconnect() {
		mChannels.clear();
		mStatus = EConnectionStatus.kNoInit;
	}

	public synchronized EConnectionStatus getConnectionStatus() {
		return mStatus;
	}

	public synchronized boolean isConnected() {
		return mStatus == EConnectionStatus.kConnected;
	}

	public synchronized boolean isSubscribed(String channelName) {
		return channelName != null && mChannels.containsKey(channelName);
	}

	public synchronized Channel subscribe(String channelName, String auth, String channelData) {
		Channel channel = new Channel(channelName);
		mChannels.put(channelName, channel);
		return channel;
	}

	public synchronized void unsubscribe(String channelName) {
		if (channelName != null) {
			mChannels.remove(channelName);
		}
	}
}
