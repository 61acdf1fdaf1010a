/*
 * Handles a tap on a notification, which arrives as an Intent whose extras carry the tap data. The
 * extras are read into local values, a click broadcast carrying the uuid is sent, and the
 * "onclick_action" extra chooses how the url is turned into a target Intent. When a target is
 * built, the notification is cancelled and the target is started. For every action except
 * "open-link", a background POST recording the click is then queued through WorkManager.
 */
package com.ralterel.sdk.push_notification.service;

import app.messaging.CookieFileReader;
import app.ralterel.core.network.Logger;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class RalterelNotificationIntentService extends IntentService {


    /*
     * The IntentService is responsible for handling notifications click events
     * Each click data is encoded in notification payload and accessible by intent
     * */
    public RalterelNotificationIntentService() {
        super("Ralterel IntentService");
    }

    /*
     * The method which getting event and handling notification click data.
     * */
    @Override
    public void onHandleIntent(@Nullable Intent intent) {

        Logger.debug("RalterelIntentService", "handling notification click");
        String TAG = "RalterelIntentService";
        Logger.debug(TAG, intent.toString());
        // With no extras the method returns before any broadcast, launch or click report.
        if (intent.getExtras() == null)
            return;

        String clickAction = null;
        // If "notification_id" is missing, getInt also yields 0, and that id is then used both to
        // cancel the notification and in the click report.
        int notificationId = 0;
        String url = "", final_address = "", uuid = "";
        try {
            clickAction = intent.getStringExtra("onclick_action");
            Logger.debug(TAG, clickAction);
        } catch (NullPointerException ignored) {
        }


        try {
            url = intent.getExtras().getString("complete_url");
        } catch (NullPointerException ignored) {
        }

        try {
            final_address = intent.getExtras().getString("final_address");
        } catch (NullPointerException ignored) {
        }

        try {
            notificationId = intent.getExtras().getInt("notification_id");
        } catch (NullPointerException ignored) {
        }

        try {
            uuid = intent.getExtras().getString("uuid");
            // Falls back to the "uuid" query parameter of complete_url, so "a/b?uuid=42" gives
            // "42".
            if (uuid == null)
                uuid = Uri.parse(url).getQueryParameter("uuid");
        } catch (NullPointerException ignored) {
        }

        assert clickAction != null;

        // notify the client receiver of the click
        Intent clickBroadcast = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // This broadcast goes out before the action is handled, so it is sent even when no target
        // Intent is built afterwards.
        clickBroadcast.putExtra("action", "notification-click");
        clickBroadcast.putExtra("uuid", uuid);
        sendBroadcast(clickBroadcast);

        Intent targetIntent = null;
        // The url extra means something different in each case: a phone number, an SMS number, a
        // web address, a Telegram name, a full link or a fully qualified class name. An unmatched
        // action leaves targetIntent null, so nothing is cancelled, launched or reported.
        switch (clickAction) {
            case "open-app":
                String packageName = getApplicationContext().getPackageName();
                targetIntent = getApplicationContext().getPackageManager()
                        .getLaunchIntentForPackage(packageName);
                // The launch Intent is null when the package has no launcher activity, which ends
                // the method without cancelling the notification.
                if (targetIntent != null)
                    targetIntent.putExtra("json", intent.getStringExtra("json"));
                break;
            case "open-call":
                // Construct the intent
                targetIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
                break;
            case "open-sms":
                String smsContent = "";
                try {
                    // The SMS body comes from the notification text.
                    smsContent = intent.getExtras().getString("notification_content");
                } catch (NullPointerException ignored) {
                }

                // Construct the intent
                targetIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("sms:" + url));
// Optional parameter to specify an initial SMS body:
                targetIntent.putExtra("sms_body", smsContent);
                break;
            case "open-link":
                try {
                    URLDecoder.decode(final_address, "UTF-8");
                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
                Log.d("Intent", "url: " + url);

                targetIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                targetIntent.putExtra("json", intent.getStringExtra("json"));
                targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case "open-telegram-channel":
                // Construct the intent
                targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + url));
                break;
            case "join-telegram-channel":
                // Construct the intent
                targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                break;
            case "open-activity":
                Class<?> activityClass = null;
                try {
                    // The class name must be fully qualified. An unknown class returns here,
                    // before the notification is cancelled or the click is reported.
                    activityClass = Class.forName(url);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                targetIntent = new Intent(getApplicationContext(), activityClass);
                targetIntent.putExtra("json", intent.getStringExtra("json"));
                break;
        }

        // dismiss notification
        if (targetIntent != null) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.cancel(notificationId);
        }

        if (targetIntent == null)
            return;
        // NEW_TASK is required because startActivity is called from a service context rather than
        // an activity.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(targetIntent);

        //mark the notification as clicked
        if (clickAction.equals("open-link")) {
            Logger.info("RalterelNotification", "Web links don't require submitting click, skipping");
            return;
        }


        // The POST is handed to WorkManager so that it is carried out outside this service call.
        FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(this);
        builder.url = "https://app.ralterel.com/api/v1/click/";
        builder.method = Request.Method.POST;


        final HashMap<String, String> params = new HashMap<>();
        params.put("notification_id", notificationId + "");
        // When the cookie file yields null, only notification_id is sent.
        final String cookie = CookieFileReader.readFile(this, "ralterelCookie.txt");

        Logger.debug("CookieManager", "cookies: " + (cookie == null ? "null" : "<redacted>"));
        if (cookie != null) {
            try {
                // The substring drops the "ralterel_token=" prefix and the last character, so
                // "ralterel_token=abc;" gives "abc". An exception skips whichever of the three
                // params come after the failing line.
                params.put("ralterel_token", cookie.substring("ralterel_token=".length(), cookie.length() - 1));
                params.put("website_id", RalterelClient.getInstance().websiteId + "");
                params.put("api_key", RalterelClient.getInstance().apiKey);

            } catch (Exception ignore) {

            }
        }
        Logger.debug("IntentService", params.keySet().toString());

        // The params are saved onto the builder, and the resulting one-time request is enqueued.
        OneTimeWorkRequest formRequest = builder.savePostParams(params).buildWorkRequest();

        WorkManager.getInstance(this).enqueue(formRequest);
        Logger.info("RalterelNotification", "Notification click handled");
    }
}
