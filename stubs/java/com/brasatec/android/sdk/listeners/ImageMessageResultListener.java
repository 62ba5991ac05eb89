package com.brasatec.android.sdk.listeners;

/**
 * Stand-in for the analytics SDK's image-message result listener (see ImageMessageActivity).
 */
public interface ImageMessageResultListener {
	void onAction(String value, String interactionId);

	void onLink(String value, String interactionId);

	void onCancelled();
}
