/*
 * Model for one quest reward read from a quest's "award" entries: maps mQuantity and mType to the
 * server's "quantity" and "type" keys, with defaults 0 and an empty string.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TutorialRewardModel extends Model {

    private static final long serialVersionUID = 8047962578559953653L;
    
    public static final String REWARD_QUANTITY = "mQuantity";
    public static final String REWARD_TYPE = "mType";
    
    public static final String TYPE_DATA_KEY = "type";
    public static final String QUANTITY_DATA_KEY = "quantity";
    
	/**
	 * Built lazily and wrapped unmodifiable; PROPERTIES is cached per instance, MAPPING once for
	 * the class.
	 */
	private Map<String, Object> PROPERTIES;
	private static Map<String, String> MAPPING;
	
	@Override
	public Map<String, String> mapping() {
		if ( MAPPING == null ) {
			Map<String, String> aMap = new HashMap<String, String>();
			
			aMap.put(TutorialRewardModel.REWARD_QUANTITY, TutorialRewardModel.QUANTITY_DATA_KEY);
			aMap.put(TutorialRewardModel.REWARD_TYPE, TutorialRewardModel.TYPE_DATA_KEY);
			
			MAPPING = Collections.unmodifiableMap(aMap);
		}
		
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() {
		if ( PROPERTIES == null ) {
			Map<String, Object> aMap = new HashMap<String, Object>();
			
			aMap.put(TutorialRewardModel.REWARD_QUANTITY, 0);
			aMap.put(TutorialRewardModel.REWARD_TYPE, "");
			
			PROPERTIES = Collections.unmodifiableMap(aMap);
		}
		
		return PROPERTIES;
	}
}
