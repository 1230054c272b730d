/*
 * Holds one player's map data as a property model. mapping() pairs property names with server
 * keys, and propertyTypes() gives the default value for each property. setProperty refuses any
 * further change to beginner's protection once it reads zero. performUpdate copies "gid" and
 * "user_id" as strings before passing the values on to the parent update. MapModel's image
 * decoding writes the guild id, protection and truce flags through these same properties.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MapPlayerModel extends UpdatedModel {

	//--------------------------------------------------------------------------
	// Properties
	//--------------------------------------------------------------------------
	
	public static final String USER_ID = "mUserId";
	public static final String LOGIN = "mLogin";
	public static final String TOTAL_POINTS = "mTotalPoints";
	public static final String GUILD_ID = "mGuildId";
	public static final String HAS_BEGINNERS_PROTECTION = "mHasBeginnerProtection";
	public static final String HAS_TRUCE = "mHasTruce";

	/**
	 * Private serial version identifier.
	 */
	private static final long serialVersionUID = 1100634042234329099L;

	//--------------------------------------------------------------------------
	// Mapping
	//--------------------------------------------------------------------------
	
	private static Map<String, String> MAPPING;
	
	/**
	 * Unlike the static MAPPING, this defaults table is built and cached separately by each
	 * instance on its first propertyTypes() call.
	 */
	private Map<String, Object> PROPERTIES;
	
	//--------------------------------------------------------------------------
	
	@Override
	public Map<String, String> mapping() {
		if (MAPPING == null) {
			Map<String, String> mapping = new HashMap<String, String>();

			// Parent entries are copied first, so the puts below win for any key they share with
			// the parent.
			mapping.putAll(super.mapping());
			
			mapping.put(LOGIN, "login");
			mapping.put(TOTAL_POINTS, "total_points");
			
			mapping.put(HAS_BEGINNERS_PROTECTION, "bp");
			mapping.put(HAS_TRUCE, "truce_enabled");
			
			MAPPING = Collections.unmodifiableMap(mapping);
		}
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() {
		if (PROPERTIES == null) {
			Map<String, Object> properties = new HashMap<String, Object>();

			// As in mapping(), parent defaults go in first and are overridden by same-named
			// entries below.
			properties.putAll(super.propertyTypes());

			properties.put(USER_ID, "0");
			properties.put(LOGIN, "");
			properties.put(TOTAL_POINTS, Integer.valueOf(0));
			properties.put(GUILD_ID, "0");
			
			properties.put("mVillages", new ArrayList<MapCityModel>());
			
			// The default of -1 differs from 0 so that setProperty still accepts the first value;
			// only a stored 0 locks the property.
			properties.put(HAS_BEGINNERS_PROTECTION, Integer.valueOf(-1));
			properties.put("mBeginnersProtectionTimestamp", new Date());
			
			properties.put(HAS_TRUCE, Integer.valueOf(0));
			properties.put("mTruceTimestamp", new Date());

			properties.put("mScoreRanks", new ArrayList<Object>());
			
			PROPERTIES = Collections.unmodifiableMap(properties);
		}
		return PROPERTIES;
	}
	
	@Override
	public <T> boolean setProperty(String property, T object) {
		/* Beginner's protection can no longer be changed once it reads zero */
		if (HAS_BEGINNERS_PROTECTION.equals(property)) {
			Integer beginnersProtection = (Integer)getProperty(HAS_BEGINNERS_PROTECTION); 
			
			// Example: after 0 is stored, setProperty(HAS_BEGINNERS_PROTECTION, 1) returns false
			// and the value stays 0, while a stored 1 or -1 can still change.
			if (beginnersProtection != null && beginnersProtection == 0) {
				return false;
			}
		}
		
		return super.setProperty(property, object);
	}

	//--------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------
	
	public boolean hasGuild() {
		String string = (String)getProperty(GUILD_ID);
		
		if (string != null && string.length() > 0) {
			// The default "0" and the "-1" that MapModel stores for a player without a guild both
			// give false.
			return Integer.parseInt(string) > 0;
		}
		
		return false;
	}

	//--------------------------------------------------------------------------
	// Update
	//--------------------------------------------------------------------------
	
	@Override
	protected boolean performUpdate(Map<String, Object> values) {
		if (values != null) {
			if (values.containsKey("gid")) {
				// toString keeps GUILD_ID a String, matching its "0" default, even when the server
				// sends a number.
				setProperty(MapPlayerModel.GUILD_ID, values.get("gid").toString());
			}
			if (values.containsKey("user_id")) {
				setProperty(MapPlayerModel.USER_ID, values.get("user_id").toString());
			}
		}
		
		return super.performUpdate(values);
	}
	
}
