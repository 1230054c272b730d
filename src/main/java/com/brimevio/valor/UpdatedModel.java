/*
 * Extends Model with an mLastUpdated timestamp. performUpdate(data, time) applies data only when
 * time is newer than that timestamp, and stores time only if the update succeeds.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UpdatedModel extends Model {

	public static String LAST_UPDATED = "mLastUpdated";
	
	@Override
	public Map<String, String> mapping() {
		// Static and shared by all instances; lazily set to an empty unmodifiable map.
		if (MAPPING == null) {
			Map<String, String> aMap = new HashMap<String, String>();
			MAPPING = Collections.unmodifiableMap(aMap);
		}
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() {
		// Per instance, unlike MAPPING; declares LAST_UPDATED with default 0L.
		if (PROPERTIES == null) {
			Map<String, Object> aMap = new HashMap<String, Object>();
			aMap.put(LAST_UPDATED, 0L);
			PROPERTIES = Collections.unmodifiableMap(aMap);
		}
		return PROPERTIES;
	}

	public boolean performUpdate(HashMap<String, Object> data, long time) {
        boolean returnValue = shouldUpdate(time);
        
        if (returnValue) {
            returnValue = performUpdate(data);
            
            if (returnValue) {
                setProperty(LAST_UPDATED, time);
            }
        }
        
        return returnValue;
    }
    
    public boolean shouldUpdate(long time) {
        // Strictly older only: a stored 100 with time 100 returns false. Casting through Number
        // accepts an Integer or a Long.
        long lastUpdated = ((Number)getProperty(LAST_UPDATED)).longValue();
        return lastUpdated < time;
    }
	
	private static Map<String, String> MAPPING;
	private Map<String, Object> PROPERTIES;
}
