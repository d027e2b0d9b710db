/*
 * Keeps a single call notification under one fixed id. Each createNotification posts or replaces
 * it, and from Android O on it first creates the silent calls channel if that channel is missing.
 * cancelNotification removes the notification. The content intent brings an existing call screen
 * forward rather than stacking a new one.
 */
package com.zalnorex.livepsychic.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalnorex.livepsychic.R;

/**
 * The one notification of the call in progress (calling, ringing, connecting, connected); tapping
 * it brings the call screen back to the front.
 */
public final class CallNotificationHelper {

    /**
     * Android keeps a channel's sound and importance as they were at creation, so changing them
     * here would need a new channel id.
     */
    private static final String CHANNEL_ID = "calls";
    /**
     * A fixed id, so every post replaces the previous call notification and cancel finds it.
     */
    private static final int NOTIFICATION_ID = 7001;

    private CallNotificationHelper() {
    }

    /**
     * Posts or replaces the notification. ongoing is set once the call is connected, so it can no
     * longer be swiped away. target is the call screen's class; when the context is one of its
     * subclasses, that screen is the one brought back.
     */
    public static void createNotification(Context context, int smallIcon, String title, String text, boolean ongoing,
                                          Class<? extends Activity> target) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The lookup means the channel is built only on first
        // use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.calls_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // The call screen rings by itself.
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        // A context whose class is target or a subclass of it reopens its own class. For example,
        // a context of class S extending target gives an intent for S, while any other context
        // opens target.
        Intent intent = new Intent(context, target.isInstance(context) ? context.getClass() : target)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // UPDATE_CURRENT makes the single request-code-0 PendingIntent carry the newest intent.
        // FLAG_IMMUTABLE only exists from API 23, hence the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, flags))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
