package com.brasatec.android.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK's engagement (see DDNA): a decision point and its params; the
 * engage server's answer once the request completes.
 */
public class Engagement<T> {
	private final String decisionPoint;
	private final Params params;
	JSONObject json = null;

	public Engagement(String decisionPoint, Params params) {
		this.decisionPoint = decisionPoint;
		this.params = params;
	}

	String getDecisionPoint() {
		return decisionPoint;
	}

	Params getParams() {
		return params;
	}

	/** The engage server's answer, null until the request completes. */
	public JSONObject getJson() {
		return json;
	}

	@Override
	public String toString() {
		return "Engagement(" + decisionPoint + ", " + params.toJson() + ") -> " + json;
	}
}
