/*
 * Starts a session when a response carries a non-empty session ID. The ID goes to the request
 * builder, push notifications learn that the session began, any ad-loading limits sent with it are
 * applied, and an ad body request is scheduled. Only that case makes handleResponse return true.
 * onPostHandle does not check for a session ID, so its listener and debug notifications run
 * whenever it is invoked, and it loads the "Default" zone if the response asks for auto-load on
 * start.
 */
package com.peltabex.mediation.api.handlers;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseDebug;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.ads.AdBodyRequestManager;
import com.peltabex.mediation.ads.AdManager;
import com.peltabex.mediation.ads.loading.LoadReason;
import com.peltabex.mediation.api.RequestBuilder;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.push.PushNotificationManager;
import com.peltabex.mediation.util.StringUtil;

public class NewSessionHandler implements ResponseHandler {

	@NonNull
	private final RequestBuilder mRequestBuilder;
	@NonNull
	private final FuseSDKListener mListener;
	@NonNull
	private final FuseDebug mFuseDebug;
	@NonNull
	private final PushNotificationManager mPushNotificationManager;
	@NonNull
	private final AdManager mAdManager;
	@NonNull
	private final AdBodyRequestManager mAdBodyRequestManager;

	public NewSessionHandler(@NonNull RequestBuilder requestBuilder, @NonNull FuseSDKListener listener,
			@NonNull FuseDebug fuseDebug, @NonNull PushNotificationManager pushNotificationManager,
			@NonNull AdManager adManager, @NonNull AdBodyRequestManager adBodyRequestManager) {
		mRequestBuilder = requestBuilder;
		mListener = listener;
		mFuseDebug = fuseDebug;
		mPushNotificationManager = pushNotificationManager;
		mAdManager = adManager;
		mAdBodyRequestManager = adBodyRequestManager;
	}

	@Override
	public boolean handleResponse(@NonNull Response response) {
		boolean handledMessage = false;

		if (!StringUtil.isNullOrEmpty(response.sessionID)) {
			handledMessage = true;
			mRequestBuilder.setSessionID(response.sessionID);
			mPushNotificationManager.onSessionStarted();
			// Only an explicit false disables auto-load on ad close; null or true leaves the
			// manager's current setting.
			if (response.autoloadOnAdClose != null && !response.autoloadOnAdClose) {
				mAdManager.disableAutoLoadOnAdClose();
			}
			// Counts missing from the response keep the ad manager's current concurrency limits.
			if (response.numConcurrentLoadsWifi != null) {
				mAdManager.setNumConcurrentLoadsWifi(response.numConcurrentLoadsWifi);
			}
			if (response.numConcurrentLoadsCell != null) {
				mAdManager.setNumConcurrentLoadsCell(response.numConcurrentLoadsCell);
			}

			// The ad body request is scheduled only inside this branch, so a response without a
			// session ID schedules none.
			int autoFetchAdsDelay = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay : 30000;//(default to 30sec)
			mAdBodyRequestManager.postRequest(autoFetchAdsDelay);
		}

		return handledMessage;
	}

	@Override
	public void onPostHandle(@NonNull Response response) {
		mListener.sessionStartReceived();
		mFuseDebug.setSessionStarted();

		// Null and false both skip the load; only an explicit true triggers it.
		if (response.autoloadOnStart != null && response.autoloadOnStart) {
			mAdManager.loadZone("Default", LoadReason.Other);
		}
	}
}
