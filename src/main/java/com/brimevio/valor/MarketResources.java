package com.brimevio.valor;

/*
 *
 * 		Manages keeping track both of the current resources of the city
 * 		(such that transports might be managed) and the pending resources
 * 		UI, which shows the # of resources (say, ships) selected and that
 * 		will be shipped.
 */
public class MarketResources {
	
	/**
	 * Both arrays hold three slots, so every key passed to these accessors must be 0, 1 or 2; any
	 * other key throws ArrayIndexOutOfBoundsException.
	 */
	int[] mNumResources = new int[3];
	int[] mPendingResources = new int[3];
	
	public int getCurrentResources(int key) {
		return mNumResources[key];
	}
	
	public void setCurrentResources(int key, int amount) {
		mNumResources[key] = amount;
	}
	
	public int getPendingResources(int key) {
		return mPendingResources[key];
	}
	
	public void setPendingResources(int key, int amount) {
		mPendingResources[key] = amount;
	}
}
