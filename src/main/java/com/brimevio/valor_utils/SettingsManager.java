package com.brimevio.valor_utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevio.valor.ValorApplication;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Static helpers over the application's "Settings" preferences, the same file the rest of the
 * app opens with getSharedPreferences("Settings", MODE_PRIVATE). Lists and other objects are
 * stored as JSON text.
 */
public class SettingsManager {

	private static SharedPreferences getSettings() {
		return ValorApplication.getApplication().getSharedPreferences("Settings", Context.MODE_PRIVATE);
	}

	/**
	 * The string stored under key, or null when absent. A value stored as an int throws
	 * ClassCastException, which ValorApplication.getSavedWID catches to read it with intForKey.
	 */
	public static String stringForKey(String key) {
		return getSettings().getString(key, null);
	}

	/**
	 * The int stored under key, or 0 when absent.
	 */
	public static int intForKey(String key) {
		return getSettings().getInt(key, 0);
	}

	public static void setInt(String key, int value) {
		getSettings().edit().putInt(key, value).commit();
	}

	/**
	 * The list stored with setObject under key, or null when absent or not a JSON list. Numbers
	 * come back as Integer and text as String, as in the server's answers.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> listForKey(String key) {
		ArrayList<Object> list = null;
		String text;
		try {
			text = stringForKey(key);
		} catch (ClassCastException e) {
			text = null;
		}
		if (text != null) {
			try {
				Object value = new ObjectMapper().readValue(text, Object.class);
				if (value instanceof ArrayList)
					list = (ArrayList<Object>) value;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Stores value under key as JSON text; null removes the key.
	 */
	public static void setObject(String key, Object value) {
		SharedPreferences.Editor editor = getSettings().edit();
		if (value == null) {
			editor.remove(key);
		} else {
			try {
				editor.putString(key, new ObjectMapper().writeValueAsString(value));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		editor.commit();
	}
}
