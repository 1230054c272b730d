package com.brimevio.valor;

import java.util.LinkedList;

/*
 * Registers Ticker classes. 
 * When a ticker is registered, run tick() every second.
 * After a ticker is done, onFinish().
 */

public class PerSecondTimerTask implements Runnable {

	/**
	 * Contract for tickers. tick runs once per timer run, then isFinished is checked. onFinish
	 * runs once, and the ticker is then unregistered.
	 */
	public interface Ticker {
		/**
		 * @param interval: interval after last call
		 */
		public void tick(long interval); 
		
		public boolean isFinished();
	
		public void onFinish();
	}

	private PMActivity mContext;
	private LinkedList<Ticker> mRegistered;
	private LinkedList<Ticker> mFinished;
	private boolean mSilent;

	public PerSecondTimerTask(PMActivity c) {
		mContext = c;
		mRegistered = new LinkedList<Ticker>();
		mFinished = new LinkedList<Ticker>();
		mSilent = false;
	}

	protected void executeAll() {
		if (mFinished.isEmpty() == false) {
			mFinished.clear();
		}
		// While silent, ticks are dropped, not queued, so no catch-up happens on resume.
		if (!mSilent) {
			synchronized (mRegistered) {
				for (Ticker t : mRegistered) {
					if (t != null) {
						// The interval is always 1000, whatever time actually elapsed since the
						// last run.
						t.tick(1000);
						if (t.isFinished()) {
							mFinished.add(t);
						}
					}
				}
				// Finished tickers are removed after the loop. Removing inside the for-each would
				// throw ConcurrentModificationException.
				for (Ticker t : mFinished) {
					t.onFinish();
					mRegistered.remove(t);
				}
			}
			if (mFinished.isEmpty() == false) {
				mFinished.clear();
			}
		}
	}

	// Ticks are executed on the UI thread.
	@Override
	public void run() {
		// Callers may invoke run from any thread, but tick and onFinish always run on the UI
		// thread.
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				executeAll();
			}
		});
	}

	public void addTicker(Ticker r) {
		synchronized (mRegistered) {
			mRegistered.add(r);
		}
	}

	public void removeTicker(Ticker r) {
		synchronized (mRegistered) {
			mRegistered.remove(r);
		}
	}

	public boolean isSilent() {
		return mSilent;
	}
	
	/**
	 * Allows the user to suspend clock ticks.
	 * @param silent	If <code>true</code>, ticks will be ignored.
	 *                  If <code>false</code>, ticks will be reported.
	 *                  Not thread safe.
	 */
	public void setSilent(boolean silent) {
		mSilent = silent;
	}
	
}
