/*
 * Applies a GDPR state from a parsed server response to the GdprManager when the response carries
 * one. handleResponse returns false even after setting a state, so it never marks the response as
 * handled, and the post-handle step does nothing.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.gdpr.GdprManager;
import com.peltabex.mediation.gdpr.GdprState;

public class GdprStateHandler implements ResponseHandler {

	private static final String TAG = "GdprStateHandler";

	@NonNull
	private final GdprManager mGdprManager;


	public GdprStateHandler(@NonNull GdprManager gdprManager) {
		mGdprManager = gdprManager;
	}


	@Override
	public boolean handleResponse(@NonNull Response response) {
		if (response.setGdprState != null) {
			// Handle setting the final gdpr state
			GdprState newState = GdprState.fromValue(response.setGdprState);
			// A null from fromValue leaves the manager's current state unchanged.
			if (newState != null) {
				mGdprManager.setGdprState(newState);
			}
		}
		return false;
	}

	@Override
	public void onPostHandle(@NonNull Response response) {

	}
}
