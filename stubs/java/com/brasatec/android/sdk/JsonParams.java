package com.brasatec.android.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's parameters (see DDNA): a JSON object.
 */
public class JsonParams {
	protected final JSONObject json = new JSONObject();

	void putValue(String key, Object value) {
		try {
			json.put(key, value instanceof JsonParams ? ((JsonParams) value).toJson() : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public JSONObject toJson() {
		return json;
	}
}
