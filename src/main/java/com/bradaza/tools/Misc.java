package com.bradaza.tools;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.renroto.goosebumps.GameApplication;

/**
 * App-wide values the bridges read: the package name, the running activity and the store the app
 * came from.
 */
public class Misc {
	private static final String AMAZON_INSTALLER = "com.amazon.venezia";

	public static String bundleId = "";
	public static Activity ACTIVITY_CONTEXT = null;

	public static String getAppVersion() {
		try {
			// Needs GameApplication.APP_CONTEXT set; returns "" only when the app's own package is
			// not found.
			return GameApplication.APP_CONTEXT.getPackageManager().getPackageInfo(GameApplication.APP_CONTEXT.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** True when the Amazon Appstore installed the app. */
	public static boolean isAmazonIAP() {
		// Null when no installer is recorded; equals(null) is false, so such installs count as
		// Google Play.
		String installer = GameApplication.APP_CONTEXT.getPackageManager().getInstallerPackageName(GameApplication.APP_CONTEXT.getPackageName());
		return AMAZON_INSTALLER.equals(installer);
	}

	public static boolean isGooglePlayIAP() {
		return !isAmazonIAP();
	}
}
