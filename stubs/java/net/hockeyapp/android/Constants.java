package net.hockeyapp.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Stand-in for HockeyApp's Constants (the SDK isn't served): the app and device fields a crash
 * report carries, filled from a Context.
 */
public class Constants {
	public static String APP_PACKAGE = null;
	public static String APP_VERSION = null;
	public static String APP_VERSION_NAME = null;
	public static String ANDROID_VERSION = null;
	public static String PHONE_MANUFACTURER = null;
	public static String PHONE_MODEL = null;

	/**
	 * Fills only six fields; HockeyApp's also sets the files path.
	 */
	public static void loadFromContext(Context context) {
		APP_PACKAGE = context.getPackageName();
		ANDROID_VERSION = Build.VERSION.RELEASE;
		PHONE_MANUFACTURER = Build.MANUFACTURER;
		PHONE_MODEL = Build.MODEL;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
			APP_VERSION = String.valueOf(info.versionCode);
			APP_VERSION_NAME = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always found
		}
	}
}
