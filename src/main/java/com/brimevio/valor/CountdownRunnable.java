/*
 * Counts down to an end time fixed at construction: each tick stores the milliseconds remaining
 * and calls the onTick hook. It reports finished once no more than one tick's delta remains, and
 * onFinish removes it from the activity's per-second timer.
 */
package com.brimevio.valor;

public class CountdownRunnable implements PerSecondTimerTask.Ticker
{
	PMActivity mContext;
	protected long mMillisecondsLeft;
	protected long mEndMilliseconds;
	private boolean mFinished;

	public CountdownRunnable(PMActivity context, long millisecondsLeft)
	{
		mContext = context;
		mEndMilliseconds = System.currentTimeMillis() + millisecondsLeft;
		mFinished = false;
	}

	@Override
	public void tick(long delta)
	{
		long time = System.currentTimeMillis();
		// finishes once less than one tick remains
		if(mEndMilliseconds - time > delta)
		{
			mMillisecondsLeft = mEndMilliseconds - time;
			onTick();
		}
		else
		{
			mFinished = true;
		}
		
	}

	@Override
	public boolean isFinished()
	{
		return mFinished;
	}

	@Override
	public void onFinish()
	{
		mContext.mPerSecondTimerTask.removeTicker(this);
		
	}

	public void onTick()
	{
		
	}

}
