/*
 * Shows or clears the app's notification. Every call uses the same id, so each new notification
 * replaces the previous one.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mirazo.SMSBackupRestore.R;

public class NotificationHelper {
    /**
     * A single shared id is what makes each call replace the earlier notification.
     */
    private static final int NotificationId = 1;

    public static void cancelAll(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears all of this app's notifications, not only the one with NotificationId.
        notificationManager.cancelAll();
    }

    /**
     * While running, the notification is ongoing and survives a tap; otherwise it can be swiped
     * away and is removed when tapped.
     */
    public static void showNotification(Context context, Intent pendingIntent, int messageIconId, CharSequence messageText, boolean running) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(messageIconId)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(messageText)
                        .setOngoing(running)
                        .setAutoCancel(!running);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps
        // its identity but takes the extras of the latest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NotificationId, mBuilder.build());
    }
}
