package com.brasatec.android.sdk;

/**
 * Stand-in for the analytics SDK's parameters (see DDNA).
 */
public class Params extends JsonParams {
	public Params put(String key, Object value) {
		putValue(key, value);
		return this;
	}
}
