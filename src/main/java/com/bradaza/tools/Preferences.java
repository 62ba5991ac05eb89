/*
 * Static helpers over the app's default SharedPreferences, storing string values only.
 * isCoppaEnabled reads an age stored under PREF_AGEGATE. The preferences field is resolved when
 * the class loads from GameApplication.APP_CONTEXT, so that context must already be set.
 */
package com.bradaza.tools;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.renroto.goosebumps.GameApplication;

public class Preferences {
	private static SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(GameApplication.APP_CONTEXT);

	public static final String PREF_AGEGATE = "agate";

	private static final int PREF_AGEGATE_MAX_AGE = 13;

	/**
	 * With override false, the value is written only when the key is absent. commit writes
	 * synchronously.
	 */
	public static void saveInPreferences(String key_pref, String value, boolean override) {
		if (!inPreferences(key_pref) || override) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(key_pref, value);
			editor.commit();
		}
	}

	/**
	 * An empty string is returned for a missing key.
	 */
	public static String getFromPreferences(String key_pref) {
		return preferences.getString(key_pref, "");
	}

	public static boolean inPreferences(String key_pref) {
		return preferences.contains(key_pref);
	}
	
	public static void removeFromPreferences(String key_pref) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key_pref);
		editor.commit();
	}

	/**
	 * A stored "12" gives true and "13" gives false; a missing key gives false. A non-numeric
	 * value makes Integer.valueOf throw NumberFormatException.
	 */
	public static boolean isCoppaEnabled() {
        boolean isCoppaEnabled = false;

        if(Preferences.inPreferences(Preferences.PREF_AGEGATE)) {
            String preferenceAgate = Preferences.getFromPreferences(Preferences.PREF_AGEGATE);
            Integer userAge = Integer.valueOf(preferenceAgate);
            isCoppaEnabled = userAge < PREF_AGEGATE_MAX_AGE;
        }

        return isCoppaEnabled;
    }
}
