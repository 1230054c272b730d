/*
 * Holds a notification's action: code keeps the attribute name, and the value goes to url for
 * names starting with url or to data for names starting with controller.
 */
package com.brimevio.valor;

import java.io.Serializable;
import java.util.HashMap;

public class NotificationAttribute implements Serializable {
	private static final long serialVersionUID = -6154271976628948103L;
	public String url = "";
	public HashMap<String, Object> data = new HashMap<String, Object>();
	public String code;
	
	public NotificationAttribute(String attribute, Object val) {
		if (attribute != null) {
			code = attribute;
			
			if (val == null) {
				return;
			} else if (attribute.startsWith("url")) {
				url = (String)val;
			} else if (attribute.startsWith("controller")) {
				data = (HashMap<String, Object>)val;
			} 
		}
	}
}
