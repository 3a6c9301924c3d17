package com.brasanor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * Returns "" for invalid JSON or a missing key.
	 */
	public static String optJsonString(String json, String key) {
		try {
			JSONObject jObj = new JSONObject(json);
			String result = jObj.optString(key, "");
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
