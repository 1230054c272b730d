package com.brimevio.valor_utils;

import android.content.Context;
import android.util.DisplayMetrics;

import com.brimevio.valor.CompatibilityTester;
import com.brimevio.valor.PMTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Static helpers shared by the screens: content width and side border, world lists from the
 * server's "world" map, padding, colours and small conversions.
 */
public class Common {

	/**
	 * Colours drawn in code (ARGB).
	 */
	public static class Color {
		// Influence bar fill and the value of a low (black) shield.
		public static final int INFLUENCE_RED = 0xFFB3261E;
		// Dark brown text that stays readable on the tan main background.
		public static final int MAIN_BG_TEXT_COLOR = 0xFF3B2F1E;
	}

	/**
	 * Tutorial keys in the order their bubbles are listed (GCOActivity reverses the list).
	 */
	public static final String[] TUTORIAL_ORDER = { "core", "build_1", "battle_1", "savage_1" };

	/**
	 * Standard padding: 4 px scaled by the compatibility ratio and truncated, as BBButtons does.
	 * CompatibilityTester.init runs in ValorApplication.onCreate, before any view loads this class.
	 */
	public static int pad = (int)(4 * CompatibilityTester.compatibilityRatio);

	private static final Random sRandom = new Random();

	/**
	 * Width given to the content. Wide screens get a multiple of 320 (1000 px gives 960), screens
	 * over 480 px get 480, and narrower screens use their whole width.
	 */
	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		if (width > 640) {
			width = (width / 320) * 320;
		} else if (width > 480) {
			width = 480;
		}
		return width;
	}

	/**
	 * The empty gap left on each side of content of the given width. 1000 px with 960 gives 20.
	 */
	public static int getScreenBorder(Context context, int contentWidth) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return (dm.widthPixels - contentWidth) / 2;
	}

	/**
	 * The world ids under key of the server's "world" map, or null when the map or the key is
	 * missing. The value is either the list itself or a map whose "standard" entry is the list.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Object> getStandardWorlds(Map<String, Object> world, String key) {
		if (world == null)
			return null;
		Object value = world.get(key);
		if (value instanceof Map)
			value = ((Map<String, Object>) value).get("standard");
		if (value instanceof ArrayList)
			return (ArrayList<Object>) value;
		if (value instanceof List)
			return new ArrayList<Object>((List<Object>) value);
		return null;
	}

	/**
	 * A random index in [0, size) other than current, drawing at most tries times (at least once).
	 * If every draw hits current, current is returned. With size 0 current comes back unchanged.
	 */
	public static int getDifferentRandomNumber(int current, int size, int tries) {
		if (size <= 0)
			return current;
		int result = current;
		do {
			int pick = sRandom.nextInt(size);
			if (pick != current) {
				result = pick;
				break;
			}
		} while (--tries > 0);
		return result;
	}

	/**
	 * True when the server date ("yyyy-MM-dd HH:mm:ss z") lies after the server-adjusted current
	 * time. A date that does not parse counts as not in the future.
	 */
	public static boolean isDateInFuture(String serverDate) {
		Date date = PMTime.dateFromServer(serverDate);
		return date != null && date.after(PMTime.currentTime());
	}

	/**
	 * Converts a server map to a JSONObject, nested maps and lists included.
	 */
	public static JSONObject mapHashMapToJson(Map<String, Object> map) {
		JSONObject json = new JSONObject();
		if (map != null) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				try {
					json.put(entry.getKey(), toJson(entry.getValue()));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	private static Object toJson(Object value) {
		if (value == null)
			return JSONObject.NULL;
		if (value instanceof Map)
			return mapHashMapToJson((Map<String, Object>) value);
		if (value instanceof List) {
			JSONArray array = new JSONArray();
			for (Object item : (List<Object>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		return value;
	}
}
