package com.brimevio.valor_utils;

/**
 * Small text helpers for labels.
 */
public class StringUtils {

	/**
	 * Appends the colon that translated labels lack: "City" gives "City:".
	 */
	public static String formatColon(String text) {
		return text + ":";
	}
}
