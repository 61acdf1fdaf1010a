/*
 * Relays the token from a ralterel-token intent to the configured subscription listener; the extra
 * is read before the listener check, so it is read even when no listener is set.
 */
package app.push.intents;

import android.content.Intent;

import app.messaging.IntentHandler;

import com.ralterel.sdk.RalterelClient;

public class UserSubscribedReceiver implements IntentHandler {
    @Override
    public void onIntent(Intent intent) {
        String ralterelToken = intent.getStringExtra("ralterel_token");
        if (RalterelClient.configuration.getUserSubscriptionListener() != null) {
            RalterelClient.configuration.getUserSubscriptionListener().onUserSubscribed(ralterelToken);
        }
    }
}
