package com.ralterel.sdk;

/**
 * Listener for receiving push-messages
 * @see RalterelClient
 */
public interface NotificationReceiveListener {
    /**
     * OnReceive method is called when a new push-message is received on device.
     * @param messageId Identifier of the push-message.
     */
    void onReceiveNotification(String messageId);
}
