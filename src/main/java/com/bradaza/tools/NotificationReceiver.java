/*
 * Handles the scheduled broadcasts. It reads the id, title and text extras, builds a notification
 * and posts it under the caller's id, so a later notification with the same id replaces the shown
 * one. Nothing is shown when both title and text are empty. On SDK O and later it registers a
 * channel and taps open MainActivity directly. Older versions build a back stack through
 * TaskStackBuilder on GameApplication.APP_CONTEXT.
 */
package com.bradaza.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.renroto.goosebumps.R;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;

public class NotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "[LocalNotifications]";
    /**
     * Every notification is posted to this single channel id.
     */
    private static final String CHANNEL_ID = "tlh_notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "[NotificationReceiver] onReceive -> firing notification " + context.getPackageName());
        Bundle extras = intent.getExtras();
        // getInt yields 0 when the id extra is absent.
        int notification_id = extras.getInt("id");

        String notification_title = extras.getString("title","");
        String notification_body = extras.getString("text","");

        // Posts only if at least one of title or body is non-empty.
        if(!notification_title.equals("") || !notification_body.equals("")) {
            String packageName = context.getPackageName();
            Resources res = context.getResources();

            // The small icon is looked up by name at run time; getIdentifier yields 0 when no
            // drawable has that name.
            int ic_notification = res.getIdentifier("ic_notification", "drawable", packageName);

            // A body-only notification falls back to the app name as its title.
            if (notification_title.equals("")) {
                notification_title = res.getString(R.string.app_name);
            }

            NotificationManager mNotificationMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


            NotificationCompat.Builder builder;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is re-registered on every receipt under the same id, and its name is
                // taken from the current notification's title.
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, notification_title, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Treehouse notifications");
                mNotificationMan.createNotificationChannel(channel);

                builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            // Auto-cancel removes the notification when tapped; only the default sound is applied.
            builder.setSmallIcon(ic_notification)
                    .setContentTitle(notification_title)
                    .setContentText(notification_body)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.content.Intent _intent = new android.content.Intent(context, MainActivity.class);
                // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
                // PendingIntent for opening MainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,0,_intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            } else {
                android.content.Intent _intent= new android.content.Intent(GameApplication.APP_CONTEXT, MainActivity.class);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(GameApplication.APP_CONTEXT);
                // Adds MainActivity's declared parent activities beneath it, so Back from the
                // opened activity follows that hierarchy.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(_intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(resultPendingIntent);
            }

            Log.d(TAG, "Sending notification: " + notification_title);
            mNotificationMan.notify(notification_id, builder.build());
        }

    }
}
