/*
 * Holds one city as seen on the world map, as a property model with default values and a key
 * mapping layered over UpdatedModel. performUpdate copies four extra server keys as strings and
 * then hands the update to the base class. The getters derive civilization level, savage,
 * barbarian and own-city status, and tier from those properties. Some of them compare against the
 * player's city and user held by ValorApplication.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapCityModel extends UpdatedModel {
	private static final long serialVersionUID = -2663469002923854934L;
	private Map<String, Object> PROPERTIES;
	public static final String CITY_NAME = "mCityName";
	public static final String IS_ABANDONED = "mIsAbandoned";
	public static final String VID = "mVID";
	public static final String POINTS = "mPoints";
	public static final String COORDS = "mCoords";
	public static final String CONTINENT = "mContinent";
	public static final String CIVILIZATION_LEVEL = "mCivilizationLevel";
	public static final String IS_SAVAGE = "mIsSavage";
	public static final String IS_BARBARIAN = "mIsBarbarian";
	public static final String OWNERS_USER_ID = "mOwnersUserId";
	public static final String CITY_TIER = "mCityTier";
	
	@Override
	public Map<String, Object> propertyTypes() {
		// Built once per instance from the superclass defaults plus these. The value -1 marks an
		// integer field as unset, and ids, points and coordinates are kept as strings.
		if(PROPERTIES == null) {
			Map<String, Object> aMap = new HashMap<String, Object>();
			aMap.putAll(super.propertyTypes());
			aMap.put(CITY_NAME, "");
			aMap.put(VID, "0");
			aMap.put(POINTS, "0");
			aMap.put(COORDS, "-1,-1");
			aMap.put(CONTINENT, "0");
			aMap.put(CIVILIZATION_LEVEL, -1);
			aMap.put(IS_SAVAGE, -1);
			aMap.put(IS_BARBARIAN, false);
			aMap.put(OWNERS_USER_ID, "0");
			aMap.put(CITY_TIER, -1);
			aMap.put(IS_ABANDONED, false);
			PROPERTIES = Collections.unmodifiableMap(aMap);
		}
		return PROPERTIES;
	}

	private static Map<String, String> MAPPING;
	
	@Override
	public Map<String, String> mapping() {
		// Held in a static field, so the first call builds one mapping that every instance shares.
		if(MAPPING == null) {
			Map<String, String> aMap = new HashMap<String, String>();
			aMap.putAll(super.mapping());
			aMap.put(CITY_NAME, "city_name");
			aMap.put(COORDS, "coords");
			aMap.put(IS_ABANDONED, "is_abandoned");
			aMap.put(CIVILIZATION_LEVEL, "civilization_level");
			aMap.put(IS_SAVAGE, "is_savage");
			MAPPING = Collections.unmodifiableMap(aMap);
		}
		return MAPPING;
	}
	
	@Override
	protected boolean performUpdate(Map<String, Object> update) {
		// Values are stored via toString, so a numeric id 42 becomes "42", matching the string
		// defaults. A null update goes straight to the base class.
		if(update != null) {
			if(update.containsKey("id")) {
				setProperty(VID,update.get("id").toString());
			}
			if(update.containsKey("points")) {
				setProperty(POINTS,update.get("points").toString());
			}
			if(update.containsKey("continent")) {
				setProperty(CONTINENT,update.get("continent").toString());
			}
			if(update.containsKey("user_id")) {
				setProperty(OWNERS_USER_ID, update.get("user_id").toString());
			}
		}
		return super.performUpdate(update);
	}

	public CityModel.CivilizationLevel getCivilizationLevel() {
		// Prefer the is_savage flag when present; otherwise fall back to the
		// stored civilization level.
		if (getProperty(IS_SAVAGE) != null && ((Integer) getProperty(IS_SAVAGE)) != -1) {
			// For example IS_SAVAGE 1 gives kSavage, 0 gives kLord, and the default -1 falls
			// through to CIVILIZATION_LEVEL.
			return ((Integer) getProperty(IS_SAVAGE)) == 1 ? CityModel.CivilizationLevel.kSavage : CityModel.CivilizationLevel.kLord;
		}
		else {
			return CityModel.CivilizationLevel.fromInteger((Integer) getProperty(CIVILIZATION_LEVEL));
		}
	}
	
	public boolean isSavage() {
		// True only for a positive IS_SAVAGE, so the default -1 and 0 both count as not savage.
		return (Integer) getProperty(IS_SAVAGE) > 0 ? true : false;
	}
	
	public boolean isBarbarian() {
		CityModel selfCity = ValorApplication.getApplication().getCityModel();
		// A city is barbarian if flagged. It is also barbarian if it is not the player's, not
		// savage, has owner id 0 and does not sit at the player's own city's coordinates.
		return (Boolean) getProperty(IS_BARBARIAN) || !this.isOwnCity() && !this.isSavage() && Integer.parseInt((String) this.getProperty(OWNERS_USER_ID)) == 0 && !this.getProperty(COORDS).equals(selfCity.getProperty(COORDS));
	}
	
	public int getTier() {
		// A positive stored tier wins. Otherwise the default -1 makes the tier come from points,
		// e.g. "1500" gives getTierFromPoints(1500).
		return (Integer)this.getProperty(CITY_TIER) > 0 ? (Integer)this.getProperty(CITY_TIER) : MapScreenTile.getTierFromPoints(Integer.parseInt((String) this.getProperty(POINTS)));
	}
	
	public boolean isOwnCity() {
		String ownersUserID = (String) this.getProperty(OWNERS_USER_ID);
		// The owner id must be positive and equal the current user's UID, so a null owner or "0"
		// is never the player's city.
		return ownersUserID != null && Integer.parseInt(ownersUserID) > 0 && Integer.parseInt(ownersUserID) == Integer.parseInt(ValorApplication.getApplication().getUser_2().getUID());
	}
}
