/*
 * Declares one notification's properties and their defaults for Model, and exposes mAttribute as a
 * constant key. The mapping is empty, so Model.update on this class changes nothing and returns
 * false; values have to be set through setProperty. Both maps are built once and kept
 * unmodifiable, and MAPPING is static, so every instance shares it.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NotificationModel extends Model {

	private Map<String, Object> PROPERTIES;
	private static Map<String, String> MAPPING;
	private static final long serialVersionUID = 2198557375475856876L;
	
	public static final String mAttribute = "mAttribute"; 
	
	// FIXME: all property names should be static constants.
	
	@Override
	public Map<String, String> mapping() {
		if (MAPPING == null) {
			Map<String, String> mapping = new HashMap<String, String>();
			MAPPING = Collections.unmodifiableMap(mapping);
		}
		return MAPPING;
	}

	@Override
	public Map<String, Object> propertyTypes() {
	    if (PROPERTIES == null) {
	        Map<String, Object> props = new HashMap<String, Object>();
	        props.put("mId", Integer.valueOf(0));
	        props.put("mText", "");
	        props.put("mImage", "");
	        // Default for a timestamp in seconds, which NotificationActivity multiplies by 1000.
	        props.put("mDate", Integer.valueOf(0));
	        props.put("mCategory", "");
	        props.put(mAttribute, new NotificationAttribute(null,null));
	        props.put("mIsRead", Boolean.valueOf(false));
	        PROPERTIES = Collections.unmodifiableMap(props);
	        }
	    return PROPERTIES;
	}

}
