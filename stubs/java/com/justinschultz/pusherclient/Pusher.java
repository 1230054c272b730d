// Stand-in for the Pusher push client (Pusher): no push service is reached yet, so connecting fails quietly and no event arrives.
package com.justinschultz.pusherclient;

import java.util.HashSet;

public class Pusher {
	public enum EConnectionStatus {
		kNoInit,
		kConnected,
		kError
	}

	/** A subscribed channel; no event ever arrives on it, so its listeners are not kept. */
	public class Channel {
		public void bind(String event, ChannelListener listener) {
		}
	}

	private EConnectionStatus mStatus = EConnectionStatus.kNoInit;
	private final HashSet<String> mChannels = new HashSet<String>();

	public Pusher(String key) {
	}

	public void setPusherListener(PusherListener listener) {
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
		return channelName != null && mChannels.contains(channelName);
	}

	public synchronized Channel subscribe(String channelName, String auth, String channelData) {
		mChannels.add(channelName);
		return new Channel();
	}

	public synchronized void unsubscribe(String channelName) {
		if (channelName != null) {
			mChannels.remove(channelName);
		}
	}
}
