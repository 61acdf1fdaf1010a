package com.ralterel.sdk;

/**
 * This interface is used to detect click events of push notifications.
 * @see RalterelClient
 */
public interface NotificationClickListener {
    /**
     * This method is called when the user clicks on a notification.
     * @param uuid Identifier of the clicked notification.
     */
    void onClickNotification(String uuid);
}
