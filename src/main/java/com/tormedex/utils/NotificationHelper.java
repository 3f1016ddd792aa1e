/*
 * Posts push notices through the system NotificationManager on a single channel. Each instance
 * creates that channel on Android O and later, and getInstance builds a new instance every time.
 * showNotification builds the notice and can make a tap open a URL in a VIEW activity.
 */
package com.tormedex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

public class NotificationHelper {

    private static final String CHANNEL_ID = "push";

    private NotificationManager manager;

    private NotificationHelper(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on, a notice is not shown unless its channel exists, so the channel is
            // created before any notify.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static NotificationHelper getInstance(Context context) {
        return new NotificationHelper(context);
    }

    /**
     * Posts a notice; action 1 opens url when it is tapped, bellType holds Notification's DEFAULT_ flags.
     */
    public void showNotification(Context context, String id, String title, String content, String url, int action, int bellType) {
        // The constructor that takes a channel exists only from O on; older versions use the one
        // without a channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        // setAutoCancel removes the notice once it is tapped. bellType goes straight to
        // setDefaults, so 1 is DEFAULT_SOUND and 3 adds DEFAULT_VIBRATE.
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title).setContentText(content)
                .setAutoCancel(true).setDefaults(bellType);
        // Any other action, or an empty url, leaves the notice with nothing to open when tapped.
        if (action == 1 && !TextUtils.isEmpty(url)) {
            // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
            builder.setContentIntent(PendingIntent.getActivity(context, 0,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)), PendingIntent.FLAG_IMMUTABLE));
        }
        // The notice id is id.hashCode(), so posting the same id again replaces the earlier
        // notice, as do two ids with equal hash codes.
        manager.notify(id.hashCode(), builder.build());
    }
}
