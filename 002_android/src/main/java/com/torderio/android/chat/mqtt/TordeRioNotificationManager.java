/*
 * Wraps the system NotificationManager taken from the context to post chat inbox notifications,
 * one-off notifications and upload progress. The chat notification uses the caller's id narrowed
 * to int, so a newer call with the same id replaces the older notification, while the one-off
 * notification takes the current time as its id. Upload progress and completion use the fixed ids
 * 69 and 96, and completion cancels the progress notification before posting.
 */
package com.torderio.android.chat.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import android.support.v4.app.NotificationCompat;
import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;

public class TordeRioNotificationManager {
    private Context context;

    private NotificationManager notificationManager;

    public TordeRioNotificationManager(Context context) {
        this.context = context;
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * messages must not be empty: the last entry becomes the content text and ticker, and the list
     * size becomes the badge number. Every message is also added as an inbox line.
     */
    public void showBigStyleNotification(long notificationId, String topicId, String topicName, List<NotificationMessage> messages, Bitmap largeIcon) {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_notification_overlay)
                .setContentTitle(topicName)
                .setContentText(messages.get(messages.size() - 1).getMessage())
                .setNumber(messages.size())
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(messages.get(messages.size() - 1).getMessage())
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setWhen(System.currentTimeMillis());

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(topicName);
        for (NotificationMessage message : messages) {
            inboxStyle.addLine(message.getMessage());
        }

        // Past 8 lines a summary counts the rest, e.g. 11 messages give "3 more messages".
        if (messages.size() > 8) {
            inboxStyle.setSummaryText(messages.size() - 8 + " more messages");
        }

        notificationCompatBuilder.setStyle(inboxStyle);

        notificationCompatBuilder.setAutoCancel(true);

        // The long id is narrowed to int, so ids that are equal in their low 32 bits share one
        // notification.
        notificationManager.notify((int) notificationId, notificationCompatBuilder.build());
    }

    public void showSmallStyleNotification(String title, String text, String tickerText, PendingIntent intent, Bitmap largeIcon) {
        long when = System.currentTimeMillis();
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.ic_notification_overlay)
                .setContentTitle(title)
                .setContentText(text)
                .setDefaults(Notification.DEFAULT_ALL)
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setLargeIcon(largeIcon)
                .setWhen(when)
                .setContentIntent(intent);

        // The current time in milliseconds, narrowed to int, serves as the id, so each call
        // normally posts a separate notification.
        notificationManager.notify((int) when, notificationCompatBuilder.build());
    }

    /**
     * The bar is indeterminate, so progress does not fill it, and the counts appear only in the
     * text, e.g. "Uploading 2 of 5". setOngoing keeps the user from swiping it away.
     */
    public void showUploadNotification(String title, int uploaded, int total, int progress) {
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context)
                .setContentTitle(title)
                .setContentText(String.format("Uploading %d of %d", uploaded, total))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setProgress(100, progress, true);

        notificationManager.notify(69, builder.build());
    }

    public void showUploadComplete(String message, String postId) {
        notificationManager.cancel(69);
        NotificationCompat.Builder builder = new NotificationCompat
                .Builder(context)
                .setContentTitle(message)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setOngoing(false)
                .setAutoCancel(true);

        notificationManager.notify(96, builder.build());
    }
}
