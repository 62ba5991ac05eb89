/*
 * Schedules local notifications as alarm broadcasts aimed at NotificationReceiver, and cancels
 * them again. init must run first, because every method reads the stored context. Each call to
 * notification raises a static counter that starts at 100 and uses it as the PendingIntent request
 * code. flushAllPendingNotifications walks that counter back down, rebuilding and cancelling each
 * of those intents.
 */
package com.bradaza.tools;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

public class NotificationInterface {
    private static final String TAG = "[LocalNotifications]";

    public static final String NOTIFICATION_ACTION_1 = "";
    public static final String NOTIFICATION_ACTION_2 = "";

    /**
     * Set by init and used by every other method.
     */
    private static Context app_context = null;
    /**
     * Last request code handed out; 100 means nothing has been scheduled since start or the last
     * flush.
     */
    private static int notification_id = 100;

    public static void init(Context p_app_context) {
        app_context = p_app_context;
    }

    /**
     * The body arrives as bytes and is decoded as UTF-8. It stays empty if decoding fails.
     */
    public static void notification(int id, int delay, String title, byte[] jtext) {
        String text = "";
        try {
            text = new String(jtext, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG,"Couldn't convert the jbyteArray to UTF-8");
        }

        // Each call gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite an alarm
        // that is still pending from an earlier call.
        notification_id++;
        Intent intent = new Intent(app_context, NotificationReceiver.class);

        // On SDK O and later the caller's title is passed on; older versions get a fixed title.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.putExtra("title", title);
        } else {
            intent.putExtra("title", "Treehouse");
        }

        intent.putExtra("id", id);
        intent.putExtra("text", text);
        PendingIntent pending_intent = PendingIntent.getBroadcast(app_context, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The delay is in seconds, so 5 becomes 5000 ms. A delay of zero or less schedules
        // nothing, although the counter has still advanced.
        long millisDelay = delay * 1000L;

        if (millisDelay > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis() + millisDelay);

            Log.e(TAG,"planning a notification " + Integer.toString(notification_id) + " with id: " + Integer.toString(id) + " with text: " + text + " with delay: " + Integer.toString(delay) + " in millisec: " + Long.toString(millisDelay));

            AlarmManager am = (AlarmManager) app_context.getSystemService(Context.ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
        }
    }

    /**
     * With FLAG_NO_CREATE and request code 0, this returns true only if a matching broadcast
     * PendingIntent already exists; it never creates one.
     */
    public static boolean hasNotificationWithAction(String action)
    {
        return (PendingIntent.getBroadcast(app_context, 0, new Intent(action), PendingIntent.FLAG_NO_CREATE) != null);
    }

    public static void flushAllPendingNotifications() {
        Log.e(TAG,"flush pending notifications");
        // After three scheduled calls the counter is 103, so codes 103, 102 and 101 are cancelled.
        // An intent with the same target and request code matches the scheduled one, because
        // extras are ignored when matching.
        while (notification_id > 100) {
            Log.e(TAG,"flush notification with id : " + notification_id);

            Intent intent = new Intent(app_context, NotificationReceiver.class);
            final PendingIntent pending_intent = PendingIntent.getBroadcast(app_context, notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) app_context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pending_intent);
            // Cancelling the alarm alone leaves the PendingIntent registered; this removes it too.
            pending_intent.cancel();

            notification_id--;
        }
        notification_id = 100;
    }

}
