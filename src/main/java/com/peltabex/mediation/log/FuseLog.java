/*
 * Forwards an error message, unchanged, to Android's error-level log.
 */
package com.peltabex.mediation.log;

import android.util.Log;

public class FuseLog {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
