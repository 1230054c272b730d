/*
 * Holds one Queue row: main text plus either right-hand text, an end Date or a duration in
 * milliseconds, depending on the constructor used. The cancel button flag, clickable flag, ID,
 * icon and info map are set directly by Queue after construction.
 */
package com.brimevio.valor;

import java.util.Date;
import java.util.HashMap;

public class QueueEntry {
	String mText;
	long mTimeToCompletion;
	String mRightText;
	public HashMap<String, Object> queueInfo;
	protected Object queueID;
	Date mEndTime;
	int mIcon;
	/**
	 * Stays 0 unless the three-argument Date constructor is used.
	 */
	private int mSpeedUpTime = 0;
	protected boolean showCancelButton = false;
	protected boolean clickable = false;
	
	public QueueEntry(String text) {
		mText = text;
	}
	
	public QueueEntry(String text, long timeInMillisToComplete) {
		mText = text;
		mTimeToCompletion = timeInMillisToComplete;
	}
	
	public QueueEntry(String text, String rightText) {
		mText = text;
		mRightText = rightText;
	}
	
	public QueueEntry(String text, Date endTime) {
		mText = text;
		mEndTime = endTime;
	}
	
	public QueueEntry(String text, Date endTime, int speedUpTime) {
		mText = text;
		mEndTime = endTime;
		mSpeedUpTime = speedUpTime;
	}

	@Override
	public String toString() {
		
		// Leaves out the time fields, right text and icon; only the text, cancel flag, ID and info
		// map appear.
		return String.format("Text:%s\nCancel:%b\nQueueID:%s\nQueueInfo:%s",
				mText, showCancelButton, queueID, queueInfo);
	}

	/**
	 * @return the mSpeedUpTime
	 */
	public int getSpeedUpTime() {
		return mSpeedUpTime;
	}

}
