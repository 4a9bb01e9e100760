/*
 * Holds one eagerly built Gson behind getInstance() and turns JSON text into an object of the
 * given class. Malformed input is printed and answered with null, so callers must null-check the
 * result.
 */
package com.obtalin.core.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class HttpJsonAdapter {

	private static final HttpJsonAdapter instance = new HttpJsonAdapter();

	private final Gson gson = new Gson();

	public static HttpJsonAdapter getInstance() {
		return instance;
	}

	/*
	 * JSON转成对象, 无法解析时返回null
	 */
	public <T> T get(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
