/*
 * Holds shared string keys; MESSAGE_ID is the extra key read when a notification arrives.
 */
package com.ralterel.sdk;

public class Ralterel {

    public static final String MESSAGE_ID = "message_id";
    public static final String BUTTON_ID = "button_id";

    public static final String NOTIFICATION_JSON = "json";
    public static final String JSON_DATA = "json-data";


}
