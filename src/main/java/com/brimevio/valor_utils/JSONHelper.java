package com.brimevio.valor_utils;

import com.brimevio.valor.Connection;

import java.io.IOException;
import java.util.HashMap;

/**
 * JSON text to HashMap, handed on to the parser the server answers go through.
 */
public class JSONHelper {

	/**
	 * Same result as Connection.parseJSONStringToHashMap: an empty map for text that does not
	 * parse, never null.
	 */
	public static HashMap<String, Object> parseJSONStringToHashMap(String jsonString) throws IOException {
		return Connection.parseJSONStringToHashMap(jsonString);
	}
}
