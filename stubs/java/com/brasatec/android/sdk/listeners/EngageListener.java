package com.brasatec.android.sdk.listeners;

import com.brasatec.android.sdk.Engagement;

/**
 * Stand-in for the analytics SDK's engagement listener (see DDNA).
 */
public interface EngageListener {
	void onCompleted(Engagement engagement);

	void onError(Throwable cause);
}
