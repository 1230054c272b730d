/*
 * Keeps QueueEntry objects in first-in, first-out order. The backing list is created on the first
 * addEntry call, and size and isEmpty report an empty queue while it is still null. Every addEntry
 * overload builds one entry from its arguments, sets any extra flags, ID, icon or info on it, and
 * appends it at the end. next removes and returns the entry at the head, and clearQueue empties
 * the list but keeps it for reuse.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Queue {
	
	/**
	 * Null until the first addEntry call.
	 */
	private ArrayList<QueueEntry> mQueue;
			
	protected void addEntry(QueueEntry entry) {
		if(mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		// Adding at index size() appends, which keeps entries in arrival order.
		mQueue.add(mQueue.size(), entry);
	}
	
	protected void addEntry(String title, String text) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		QueueEntry entry = new QueueEntry(title, text);
		
		mQueue.add(mQueue.size(), entry);
	}
	
	/**
	 * The text-based entry also records whether to show a cancel button and an ID object
	 * identifying the item.
	 */
	public void addEntry(String title, String text, boolean showCancelButton, Object queueID) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, text);
		entry.showCancelButton = showCancelButton;
		entry.queueID = queueID;
		
		mQueue.add(mQueue.size(), entry);
		
	}
	
	
	protected void addEntry(String title, Date endTime) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, endTime);
		
		mQueue.add(mQueue.size(), entry);
	}
	
	/**
	 * The only overload that passes a speed-up time to the entry; the others leave it at 0.
	 */
	public void addEntry(String title, Date endTime, 
			boolean showCancelButton, Object queueID, 
			boolean clickable, int speedUpTime) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, endTime, speedUpTime);
		entry.showCancelButton = showCancelButton;
		entry.queueID = queueID;
		entry.clickable = clickable;
		
		mQueue.add(mQueue.size(), entry);
	}	
	
	public void addEntry(String title, Date endTime, 
			boolean showCancelButton, Object queueID, boolean clickable) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, endTime);
		entry.showCancelButton = showCancelButton;
		entry.queueID = queueID;
		entry.clickable = clickable;
		
		mQueue.add(mQueue.size(), entry);
		
	}
	public void addEntry(String title, Date endTime, 
			boolean showCancelButton, Object queueID, boolean clickable, HashMap<String, Object> queueInfo) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, endTime);
		entry.showCancelButton = showCancelButton;
		entry.queueID = queueID;
		entry.clickable = clickable;
		entry.queueInfo = queueInfo;
		
		mQueue.add(mQueue.size(), entry);
		
	}
	
	public void addEntry(String title, Date endTime, 
			boolean showCancelButton, Object queueID, boolean clickable, 
			int icon, HashMap<String, Object> queueInfo) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, endTime);
		entry.showCancelButton = showCancelButton;
		entry.queueID = queueID;
		entry.clickable = clickable;
		// The icon is stored as given in mIcon.
		entry.mIcon = icon;
		entry.queueInfo = queueInfo;
		
		mQueue.add(mQueue.size(), entry);
		
	}

	/**
	 * Takes a duration in milliseconds rather than an end date.
	 */
	protected void addEntry(String title, long timeInMillisToComplete) {
		if (mQueue == null) {
			mQueue  = new ArrayList<QueueEntry>();
		}
		
		QueueEntry entry = new QueueEntry(title, timeInMillisToComplete);
		
		mQueue.add(mQueue.size(), entry);
	}
	
	protected QueueEntry get(int index) {
		return mQueue.get(index);
	}
	
	protected QueueEntry next() {
		// Index 0 holds the oldest entry because every add appends.
		return mQueue.remove(0);
	}
	
	protected int size() {
		return (mQueue == null) ? 0 : mQueue.size();
	}
	
	/**
	 * Clears the entries but keeps the list object, so size then reports 0.
	 */
	protected void clearQueue() {
		if (mQueue != null) {
			mQueue.clear();
		}
	}
	
	protected boolean isEmpty() {
		return (mQueue == null || mQueue.size() == 0);
	}
}
