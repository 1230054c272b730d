// Stand-in for the Pusher push client (Pusher): it reaches the push service that the stand-in game server plays, at the "base_server" setting, over HTTP.
package com.justinschultz.pusherclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brimevio.valor.ValorApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * connect() opens a socket on the push service (push/connect) and polls it (push/poll) for its
 * events; each event {event, channel, data} goes to the PusherListener and to the listener bound
 * to that event on its channel, on the main looper. subscribe() joins a presence channel with the
 * auth and channel data of chat/auth. The requests of one client go out one after another, in
 * the order they were asked for.
 */
public class Pusher {
	private static final long POLL_MS = 50;

	public enum EConnectionStatus {
		kNoInit,
		kConnected,
		kError
	}

	/** A subscribed channel: the listener of each bound event. */
	public class Channel {
		private final HashMap<String, ChannelListener> mBindings = new HashMap<String, ChannelListener>();

		public void bind(String event, ChannelListener listener) {
			synchronized (Pusher.this) {
				mBindings.put(event, listener);
			}
		}
	}

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final HashMap<String, Channel> mChannels = new HashMap<String, Channel>();
	private ExecutorService mRequests;
	private PusherListener mListener;
	private EConnectionStatus mStatus = EConnectionStatus.kNoInit;
	private String mSocketId;
	/** The application that connected: a client left over from an application that is gone (as when a test ends) goes quiet. */
	private ValorApplication mApp;

	public Pusher(String key) {
	}

	public synchronized void setPusherListener(PusherListener listener) {
		mListener = listener;
	}

	/**
	 * Opens a socket (this blocks: the caller runs it off the main thread). A service that can't
	 * be reached leaves kError without a callback, so the caller may try again later.
	 */
	public void connect() {
		String socketId;
		try {
			socketId = post("push/connect", new JSONObject()).getString("socket_id");
		} catch (Exception e) {
			synchronized (this) {
				mStatus = EConnectionStatus.kError;
			}
			return;
		}
		synchronized (this) {
			mApp = ValorApplication.getApplication();
			mSocketId = socketId;
			mStatus = EConnectionStatus.kConnected;
			mRequests = Executors.newSingleThreadExecutor();
			poll(socketId);
		}
		final PusherListener listener = mListener;
		mMain.post(new Runnable() {
			public void run() {
				if (listener != null && live())
					listener.onConnect(socketId);
			}
		});
	}

	private synchronized boolean live() {
		return mApp == ValorApplication.getApplication();
	}

	private synchronized void poll(final String socketId) {
		if (socketId.equals(mSocketId) && !live())
			mRequests.shutdown();
		if (!socketId.equals(mSocketId) || !live())
			return;
		mRequests.execute(new Runnable() {
			public void run() {
				JSONArray events;
				try {
					events = post("push/poll", socket(socketId)).getJSONArray("events");
				} catch (Exception e) {
					dropped(socketId);
					return;
				}
				for (int i = 0; i < events.length(); i++)
					deliver(socketId, events.optJSONObject(i));
				try {
					Thread.sleep(POLL_MS);
				} catch (InterruptedException e) {
					return;
				}
				poll(socketId);
			}
		});
	}

	private void deliver(final String socketId, final JSONObject event) {
		mMain.post(new Runnable() {
			public void run() {
				ChannelListener bound = null;
				PusherListener listener;
				synchronized (Pusher.this) {
					if (!socketId.equals(mSocketId) || !live())
						return;
					listener = mListener;
					Channel channel = mChannels.get(event.optString("channel"));
					if (channel != null)
						bound = channel.mBindings.get(event.optString("event"));
				}
				if (listener != null)
					listener.onMessage(event);
				if (bound != null)
					bound.onMessage(event);
			}
		});
	}

	/** The service lost this socket: kError, and the listener hears of it. */
	private void dropped(String socketId) {
		final PusherListener listener;
		synchronized (this) {
			if (!socketId.equals(mSocketId))
				return;
			mSocketId = null;
			mChannels.clear();
			mRequests.shutdown();
			mStatus = EConnectionStatus.kError;
			listener = mListener;
		}
		mMain.post(new Runnable() {
			public void run() {
				if (listener != null && live())
					listener.onDisconnect();
			}
		});
	}

	/** A disconnect asked for by the caller leaves kNoInit and fires no onDisconnect. */
	public synchronized void disconnect() {
		if (mSocketId != null) {
			send("push/disconnect", socket(mSocketId));
			mRequests.shutdown();
		}
		mSocketId = null;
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
		Channel channel = new Channel();
		if (mSocketId != null) {
			mChannels.put(channelName, channel);
			JSONObject body = socket(mSocketId);
			try {
				body.put("channel", channelName).put("auth", auth).put("channel_data", channelData);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			send("push/subscribe", body);
		}
		return channel;
	}

	public synchronized void unsubscribe(String channelName) {
		if (channelName != null && mChannels.remove(channelName) != null) {
			JSONObject body = socket(mSocketId);
			try {
				body.put("channel", channelName);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			send("push/unsubscribe", body);
		}
	}

	private void send(final String path, final JSONObject body) {
		if (mRequests.isShutdown())
			return;
		mRequests.execute(new Runnable() {
			public void run() {
				try {
					post(path, body);
				} catch (Exception e) {
					// a lost socket is found by the next poll
				}
			}
		});
	}

	private static JSONObject socket(String socketId) {
		JSONObject o = new JSONObject();
		try {
			o.put("socket_id", socketId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	/** POSTs the JSON body to the push service; an answer with "Error" counts as a failure. */
	private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
		String base = ValorApplication.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("base_server", "");
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			bytes.write(buf, 0, n);
		in.close();
		JSONObject answer = new JSONObject(bytes.toString("UTF-8"));
		if (answer.has("Error"))
			throw new IOException(answer.getString("Error"));
		return answer;
	}
}
