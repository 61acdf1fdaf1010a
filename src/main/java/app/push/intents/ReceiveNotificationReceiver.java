/*
 * Handles the notification-receiver intent from the SDK's dispatcher by reading the message id
 * extra and passing it to the configured receive listener, if one is set.
 */
package app.push.intents;

import android.content.Intent;

import app.messaging.IntentHandler;

import com.ralterel.sdk.Ralterel;
import com.ralterel.sdk.RalterelClient;

public class ReceiveNotificationReceiver implements IntentHandler {
    @Override
    public void onIntent(Intent intent) {

        if (RalterelClient.configuration.getReceiveNotificationListener() != null) {
            String uuid = intent.getStringExtra(Ralterel.MESSAGE_ID);
            RalterelClient.configuration.getReceiveNotificationListener().onReceiveNotification(uuid);
        }
    }
}
