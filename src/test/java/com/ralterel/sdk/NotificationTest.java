/*
 * Drives incoming pushes and their taps as Android would. receive calls
 * RalterelMessagingService.onMessageReceived with a fixed payload and returns the posted
 * notification with id 42. tap runs RalterelNotificationIntentService on the notification's
 * pending intent and returns the activity that was started, or null. The first test checks the
 * listeners, the shown content, the launcher start and the click reaching the server. The second
 * goes through each onclick_action with push off.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.push_notification.service.RalterelMessagingService;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

import stubs.PushServerStandIn;

/** Jobs 4 and 5: a push is shown, and its tap is handled. */
public class NotificationTest extends HostTestBase {

    private Notification receive(String action, String url) {
        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("body", "Half price today");
        data.putString("notification_id", "42");
        data.putString("uuid", "uuid-42");
        data.putString("onclick_action", action);
        data.putString("complete_url", url);
        data.putString("final_address", url);
        data.putString("json", "{\"item\":1}");
        // The service is created and its callback called directly, as on receipt; idling the main
        // looper then delivers the receipt broadcast.
        Robolectric.buildService(RalterelMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
    }

    /** Taps the notification as Android does: its intent starts the click service. */
    private Intent tap(Notification notification) {
        // Clearing first makes getNextStartedActivity return only what this tap started.
        shadowOf(app).clearNextStartedActivities();
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RalterelNotificationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(RalterelNotificationIntentService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushIsShownAndItsTapOpensTheAppAndReportsTheClick() throws Exception {
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.example.host.MainActivity");
        // An activity with MAIN and LAUNCHER gives "open-app" something to resolve; the test later
        // checks that the json extra is passed to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        AtomicReference<String> received = new AtomicReference<>();
        AtomicReference<String> clicked = new AtomicReference<>();
        PushServerStandIn.Subscriber subscriber = subscribe(new RalterelConfiguration()
                .setReceiveNotificationListener(received::set)
                .setNotificationClickListener(clicked::set));

        Notification notification = receive("open-app", "");

        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("uuid-42", received.get());

        Intent started = tap(notification);

        assertEquals("uuid-42", clicked.get());
        // The notification is gone although only the service ran, so the click handling itself
        // removed it.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(launcher, started.getComponent());
        assertEquals("{\"item\":1}", started.getStringExtra("json"));
        // The click upload is queued work, so await runs it until the server holds the click for
        // notification 42.
        await(() -> subscriber.clicks.contains("42"));
    }

    @Test
    public void eachClickActionStartsItsActivity() throws Exception {
        startClient(new RalterelConfiguration().setPushNotificationEnabled(false).setLocationEnabled(false));

        Intent call = tap(receive("open-call", "5551234"));
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());

        Intent activity = tap(receive("open-activity", "android.app.Activity"));
        assertEquals("android.app.Activity", activity.getComponent().getClassName());
        assertEquals("{\"item\":1}", activity.getStringExtra("json"));

        // An unknown class name starts nothing instead of failing the service.
        assertNull(tap(receive("open-activity", "com.example.NoSuchActivity")));

        // The count of click work is taken before the last two taps so it can be compared after
        // them.
        int clicks = WorkManager.getInstance(app).getWorkInfosByTag("https://app.ralterel.com/api/v1/click/").get().size();
        Intent link = tap(receive("open-link", "https://example.org/sale"));
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/sale", link.getDataString());
        // A second lookup returning null shows the link opened only one activity.
        assertNull("started once", shadowOf(app).getNextStartedActivity());

        // An unknown action starts nothing, and neither this tap nor the link tap adds click work.
        assertNull(tap(receive("open-map", "")));
        assertEquals(clicks, WorkManager.getInstance(app).getWorkInfosByTag("https://app.ralterel.com/api/v1/click/").get().size());
    }
}
