package com.ralterel.sdk.push_notification.service;

import app.ralterel.core.network.Logger;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.push_notification.RalterelPushNotificationHandler;

/**
 * Receives Firebase messages and token refreshes and forwards both to
 * RalterelPushNotificationHandler with the application context, so the handler's work is not tied
 * to this service instance.
 */
public class RalterelMessagingService extends FirebaseMessagingService {
    private static final String TAG = "RalterelMessagingService";

    /**
     * Called when service first time creates.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "Ralterel messaging service started");
    }

    /**
     * Called when a new push notification received.
     *
     * @param message A push notification.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        Logger.info(TAG, "new notification received");
        RalterelPushNotificationHandler.handleMessage(getApplicationContext(), message);
    }

    /**
     * Called when a new token generates by firebase server.
     * @param token Firebase device registration token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.info(TAG, "onNewToken: " + token);
        // Only the context is passed here; the new token itself is logged but not handed to the
        // handler.
        RalterelPushNotificationHandler.handleNewToken(getApplicationContext());
    }
}
