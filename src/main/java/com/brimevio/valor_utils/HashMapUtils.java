package com.brimevio.valor_utils;

import java.util.Map;

/**
 * Null-safe reads from the server's answer maps.
 */
public class HashMapUtils {

	/**
	 * The value's text, or def when the map or the value is null.
	 */
	public static String getString(Map<String, Object> map, String key, String def) {
		if (map == null)
			return def;
		Object value = map.get(key);
		return value != null ? value.toString() : def;
	}

	/**
	 * The value as an int: a Number's intValue or parsed text. def when the map or value is null
	 * or the text is not an integer.
	 */
	public static int getInt(Map<String, Object> map, String key, int def) {
		if (map == null)
			return def;
		Object value = map.get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
		return def;
	}
}
