/*
 * Returns one key's value from a JSON object text as a string, or "" if the key is absent or the
 * text is unparsable.
 */
package com.brasanor.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	public static String optJsonString(String json, String key) {
		try {
			JSONObject jObj = new JSONObject(json);
			return jObj.optString(key, "");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
}
