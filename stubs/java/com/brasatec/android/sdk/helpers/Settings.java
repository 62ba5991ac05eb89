package com.brasatec.android.sdk.helpers;

/**
 * Stand-in for the analytics SDK's settings (see DDNA): holds the values the game sets.
 */
public class Settings {
	private boolean onFirstRunSendNewPlayerEvent = true;
	private boolean onInitSendClientDeviceEvent = true;
	private boolean onInitSendGameStartedEvent = true;
	private boolean debugMode = false;

	public void setOnFirstRunSendNewPlayerEvent(boolean send) {
		onFirstRunSendNewPlayerEvent = send;
	}

	public void setOnInitSendClientDeviceEvent(boolean send) {
		onInitSendClientDeviceEvent = send;
	}

	public void setOnInitSendGameStartedEvent(boolean send) {
		onInitSendGameStartedEvent = send;
	}

	public void setDebugMode(boolean debug) {
		debugMode = debug;
	}
}
