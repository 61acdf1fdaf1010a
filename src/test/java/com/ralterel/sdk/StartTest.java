/*
 * Checks how the host app starts the SDK: with key and website id passed in, from the manifest's
 * meta-data, and with meta-data missing. It also checks how the started client dispatches
 * broadcasts sent to its receiver action. putMetaData replaces the application's meta-data through
 * the shadow package manager. send broadcasts an action and token to the app's own receivers, then
 * idles the main looper so they run.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;

import java.io.File;

import app.messaging.CookieFileReader;

/** Job 1: the host app starts the SDK. */
public class StartTest extends HostTestBase {

    private void putMetaData(Bundle metaData) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void startsWithTheGivenKeyAndId() {
        // Before any start, the no-argument getInstance throws instead of returning null.
        assertThrows(RuntimeException.class, RalterelClient::getInstance);

        // A null configuration is accepted.
        RalterelClient client = startClient(null);

        assertSame(client, RalterelClient.getInstance());
        assertEquals("key-1", client.apiKey);
        assertEquals(7, client.websiteId);
        // Starting copies the key into CookieFileReader's static field and into the "name"
        // preferences, and creates the log index file and both notification channels.
        assertEquals("key-1", CookieFileReader.apiKey);
        assertEquals("key-1", app.getSharedPreferences("name", Context.MODE_PRIVATE).getString("api_key", null));
        assertTrue(new File(app.getFilesDir(), "ralterel-logs.index").exists());
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel("Ralterel_low_priority"));
        assertNotNull(notificationManager.getNotificationChannel("Ralterel_high_priority"));
        // No token yet, since nothing has subscribed.
        assertNull(client.getSubscribedToken());
    }

    @Test
    public void startsFromTheManifestMetaData() {
        Bundle metaData = new Bundle();
        metaData.putString("com.ralterel.sdk.metadata.API_KEY", "manifest-key");
        // The website id is read as an int meta-data value.
        metaData.putInt("com.ralterel.sdk.metadata.WEBSITE_ID", 42);
        putMetaData(metaData);

        RalterelClient client = RalterelClient.getInstance(app, new RalterelConfiguration());

        assertEquals("manifest-key", client.apiKey);
        assertEquals(42, client.websiteId);
    }

    @Test
    public void missingMetaDataThrows() {
        Bundle metaData = new Bundle();
        metaData.putString("com.ralterel.sdk.metadata.API_KEY", "manifest-key");
        putMetaData(metaData);

        assertThrows(RuntimeException.class, () -> RalterelClient.getInstance(app, null));
        // Reset so the next start does not reuse what the first attempt left in AppInfoHolder.
        push.sdk.internal.meta.AppInfoHolder.instance = null;
        putMetaData(new Bundle());
        assertThrows(RuntimeException.class, () -> RalterelClient.getInstance(app, null));
    }

    @Test
    public void dispatcherHandsBroadcastsToTheirHandlerUntilTheAppTerminates() {
        String[] subscribed = new String[1];
        RalterelClient client = startClient(new RalterelConfiguration()
                .setUserSubscriptionListener(token -> subscribed[0] = token));

        // An unknown action calls no listener.
        send("unknown-action", "t-0");
        assertNull(subscribed[0]);
        send("ralterel-token", "t-1");
        assertEquals("t-1", subscribed[0]);

        // After onAppTerminated, broadcasts no longer reach the listener.
        client.onAppTerminated();
        send("ralterel-token", "t-2");
        assertEquals("t-1", subscribed[0]);
    }

    private void send(String action, String token) {
        app.sendBroadcast(new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION")
                .setPackage(app.getPackageName())
                .putExtra("action", action)
                .putExtra("ralterel_token", token));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
