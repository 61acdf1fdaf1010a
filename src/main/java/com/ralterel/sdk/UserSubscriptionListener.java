package com.ralterel.sdk;

/**
 * This listener will be called after every subscription to server.
 */
public interface UserSubscriptionListener {
    /**
     * This method will be fired after new subscription is added.
     * @param token Registration Token.
     */
    void onUserSubscribed(String token);
}
