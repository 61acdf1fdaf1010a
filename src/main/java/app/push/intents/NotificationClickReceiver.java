/*
 * Forwards a notification-click intent from the SDK's dispatcher to the click listener in
 * RalterelClient's shared configuration, passing the intent's "uuid" extra; nothing happens
 * without a listener.
 */
package app.push.intents;

import android.content.Intent;

import app.messaging.IntentHandler;

import com.ralterel.sdk.RalterelClient;

public class NotificationClickReceiver implements IntentHandler {
    @Override
    public void onIntent(Intent intent) {
        if (RalterelClient.configuration.getNotificationClickListener() != null) {
            RalterelClient.configuration.getNotificationClickListener().onClickNotification(
                    intent.getStringExtra("uuid"));
        }
    }
}
