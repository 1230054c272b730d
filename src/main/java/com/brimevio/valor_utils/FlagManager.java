package com.brimevio.valor_utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevio.valor.ValorApplication;

import java.util.Map;

/**
 * Static store of the feature flags that the server sends under "config", kept in the "Flags"
 * preferences. Defaults are written by setInitialValues on each version change.
 */
public class FlagManager {

	private static SharedPreferences getFlags() {
		return ValorApplication.getApplication().getSharedPreferences("Flags", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the built-in defaults, replacing stored values of the same keys.
	 */
	public static void setInitialValues() {
		SharedPreferences.Editor editor = getFlags().edit();
		// Draws WorldsActivity makes to land on a world other than the saved one.
		editor.putInt("num_tries_for_random_world", 5);
		editor.commit();
	}

	/**
	 * Stores the flat values of the server's config map: numbers as ints, booleans and text as
	 * they are. Nested maps and lists (such as world_names) stay in the datalist only.
	 */
	public static void setValues(Map<String, Object> config) {
		if (config == null)
			return;
		SharedPreferences.Editor editor = getFlags().edit();
		for (Map.Entry<String, Object> entry : config.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Number) {
				editor.putInt(entry.getKey(), ((Number) value).intValue());
			} else if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value instanceof String) {
				editor.putString(entry.getKey(), (String) value);
			}
		}
		editor.commit();
	}

	/**
	 * The flag as an int: a number, numeric text, or a boolean (1/0). Absent or unreadable gives 0.
	 */
	public static int intForKey(String key) {
		Object value = getFlags().getAll().get(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
