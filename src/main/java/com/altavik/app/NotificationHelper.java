/*
 * Posts one notification on a fixed rain-alert channel, creating the channel on every call so no
 * setup step is needed first; a later call with the same id replaces the earlier notification.
 */
package com.altavik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    private static final String CHANNEL_ID = "rain_alerts";

    public static void show(Context context, int id, String title, String message) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists keeps the user's settings for it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alertas de lluvia", NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(id, new Notification.Builder(context, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title).setContentText(message).setAutoCancel(true).build());
    }
}
