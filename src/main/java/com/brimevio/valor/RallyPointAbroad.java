/*
 * Holds one city entry for the rally point (its name, coordinates, continent, an id and per-type
 * troop counts), with getters and setters that read and replace these fields directly.
 */
package com.brimevio.valor;

public class RallyPointAbroad 
{
	/*
	 * stores the details of a city either supported or attacking
	 */
	
	private String mCityName;
	/**
	 * Holds one count per troop type, in RallyPointTroops.TROOP_KEYS order; the constructor and
	 * setter keep the caller's array itself, so later changes to it show here.
	 */
	private int[] mTroops;
	private String mUserId;//has different format depending on whether attacking or supporting
	protected String getUserId() {
		return mUserId;
	}


	private String mCoords;
	private String mContinent;
	
	public RallyPointAbroad(String cityName, int[] troops, String coords, String continent, String userId)
	{
		mCityName = cityName;
		mTroops = troops;
		mCoords = coords;
		mContinent = continent;
		mUserId = userId;
	}

	protected String getCoords() {
		return mCoords;
	}

	protected void setCoords(String coords) {
		this.mCoords = coords;
	}

	protected String getContinent() {
		return mContinent;
	}

	protected void setContinent(String continent) {
		this.mContinent = continent;
	}

	protected String getCityName() {
		return mCityName;
	}

	protected void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	protected int[] getTroops() {
		return mTroops;
	}

	protected void setTroops(int[] troops) {
		this.mTroops = troops;
	}
	
}
