/*
 * Turns the two FCM callbacks into SDK work. handleNewToken starts a PushRegistrar thread with the
 * running client's key, website id and earlier subscription token, so registration runs again off
 * the calling thread. handleMessage reads the data payload and posts a notification whose tap
 * starts the click service with the payload's click fields. It then broadcasts the message's uuid
 * inside the app. The payload's notification_id is both the notify id and the PendingIntent
 * request code, so a later message with the same id replaces the shown notification and its click
 * data.
 */
package com.ralterel.sdk.push_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.Ralterel;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import java.util.Map;

import app.notification.PushRegistrar;

/**
 * Handles what RalterelMessagingService receives: new registration tokens and push messages.
 */
public class RalterelPushNotificationHandler {

    public static void handleNewToken(@NonNull Context context) {
        // getInstance() throws a RuntimeException until the client has been started, as StartTest
        // checks.
        RalterelClient client = RalterelClient.getInstance();
        new PushRegistrar(context, client.apiKey, client.websiteId, client.getSubscribedToken()).start();
    }

    /**
     * Posts the message's notification, whose tap starts RalterelNotificationIntentService with the
     * payload's click data, and tells the client that a message arrived.
     */
    public static void handleMessage(@NonNull Context context, @NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric id, so such a
        // message shows nothing and sends no broadcast; a payload value of "42" gives id 42.
        int notificationId = Integer.parseInt(data.get("notification_id"));
        String body = data.get("body");

        Intent clickIntent = new Intent(context, RalterelNotificationIntentService.class);
        for (String key : new String[]{"onclick_action", "complete_url", "final_address", "uuid", "json"}) {
            clickIntent.putExtra(key, data.get(key));
        }
        clickIntent.putExtra("notification_id", notificationId);
        clickIntent.putExtra("notification_content", body);
        // FLAG_UPDATE_CURRENT overwrites the extras of an earlier pending intent with the same
        // request code; Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, "Ralterel_high_priority")
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.get("title"))
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);

        // setPackage keeps the broadcast within this app's own receivers.
        context.sendBroadcast(new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION")
                .setPackage(context.getPackageName())
                .putExtra("action", "notification-receiver")
                .putExtra(Ralterel.MESSAGE_ID, data.get("uuid")));
    }
}
