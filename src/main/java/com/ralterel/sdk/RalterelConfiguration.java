/*
 * Holds the host's two feature flags and three callbacks for RalterelClient. Each setter only
 * assigns its field and returns the same object, so calls chain, as in new
 * RalterelConfiguration().setPushNotificationEnabled(false).setLocationEnabled(false) in the
 * tests. Nothing is checked on set, so a listener can be set back to null. The fields are also
 * public, so code can read or change them without the accessors.
 */
package com.ralterel.sdk;

/**
 * Settings of the SDK's features that a host app hands to RalterelClient.getInstance.
 * Location and push notifications are on unless the host turns them off.
 */
public class RalterelConfiguration {

    public boolean locationEnabled = true;
    public boolean pushNotificationEnabled = true;
    /**
     * Each listener stays null until its setter is called; there is no default callback.
     */
    public UserSubscriptionListener userSubscriptionListener;
    public NotificationReceiveListener receiveNotificationListener;
    public NotificationClickListener notificationClickListener;

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public RalterelConfiguration setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
        return this;
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public RalterelConfiguration setPushNotificationEnabled(boolean enabled) {
        this.pushNotificationEnabled = enabled;
        return this;
    }

    public UserSubscriptionListener getUserSubscriptionListener() {
        return userSubscriptionListener;
    }

    public RalterelConfiguration setUserSubscriptionListener(UserSubscriptionListener listener) {
        this.userSubscriptionListener = listener;
        return this;
    }

    public NotificationReceiveListener getReceiveNotificationListener() {
        return receiveNotificationListener;
    }

    public RalterelConfiguration setReceiveNotificationListener(NotificationReceiveListener listener) {
        this.receiveNotificationListener = listener;
        return this;
    }

    public NotificationClickListener getNotificationClickListener() {
        return notificationClickListener;
    }

    public RalterelConfiguration setNotificationClickListener(NotificationClickListener listener) {
        this.notificationClickListener = listener;
        return this;
    }
}
