/*
 * Wraps a private SharedPreferences file holding SDK settings, storing every value as a string.
 * Typed setters convert ints, longs and booleans to strings, and getInt and getLong parse them
 * back, falling back to a caller default when the key is missing or the text is not a number.
 */
package com.peltabex.mediation.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class PersistentStorage {

    public static final String OPT_OUT = "optInStatus";
    public static final String DEVICE_IDENTIFIER = "deviceID";
    public static final String USER_TRACKING = "trackingEnabled";
    public static final String PLAY_NUMBER = "playNumber";
    public static final String GDPR_STATE = "gdprState";

    // GCM Related keys
    public static final String GCM_SENDER_ID = "GCM_Sender_Id";
    public static final String GCM_ICON_ID = "GCM_Icon_Id";
    public static final String GCM_DRAWER_ICON_ID = "GCM_Drawer_Icon_Id";
    public static final String GCM_TOKEN = "GCM_Token";
    public static final String GCM_TOKEN_ON_SERVER = "GCM_Token_On_Server";
    public static final String GCM_TOKEN_ON_SERVER_EXPIRATION = "GCM_Token_On_Server_Expiration";
    public static final String GCM_TOKEN_ON_SERVER_LIFESPAN = "GCM_Token_On_Server_Lifespan";
    public static final String GCM_OPEN_INTENT = "GCM_Open_Intent";
    public static final String GCM_RECORD_PENDING = "GCM_Record_Pending";
    public static final String GCM_APP_VERSION = "GCM_App_Version";
    public static final String GCM_BACKOFF_MS = "GCM_Backoff";

    private static String PREFS_FILE = "FuseSDK";

    private final SharedPreferences sharedPrefs;

    public PersistentStorage(@NonNull Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; every instance built from any
        // context of the app shares the same file.
        sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public String getValue(String key) {

        // Returns null when the key has never been set.
        return sharedPrefs.getString(key, null);
    }

    public void setValue(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getValue already sees the new value.
        sharedPrefs.edit().putString(key, value).apply();
    }

    public void setValue(@NonNull String key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(@NonNull String key, long value) {
        setValue(key, String.valueOf(value));
    }

    /**
     * Stored as the text true or false.
     */
    public void setValue(@NonNull String key, boolean value) { setValue(key, value ? "true" : "false"); }

    /**
     * A stored "3" returns 3; a missing key or text such as "abc" returns defaultValue, since the
     * parse failure is swallowed. GdprManager relies on this to read its saved state.
     */
    public int getInt(@NonNull String key, int defaultValue) {
        String val = getValue(key);
        if (val != null) {
            try {
                defaultValue = Integer.parseInt(val);
            } catch (NumberFormatException ex) {

            }
        }

        return defaultValue;
    }

    /**
     * Same fallback rules as getInt, but parses with Long so values beyond the int range are kept.
     */
    public long getLong(@NonNull String key, long defaultValue) {
        String val = getValue(key);
        if (val != null) {
            try {
                defaultValue = Long.parseLong(val);
            } catch (NumberFormatException ex) {
            }
        }

        return defaultValue;
    }
}
