/*
 * Checks that starting the client subscribes the device with its Firebase token and stores the
 * token the server issues. It also checks that an unchanged Firebase token is not sent again, that
 * a new one resubscribes under the same server-side subscriber, and that a registrar with a null
 * stored token sends no request at all.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralterel.sdk.push_notification.service.RalterelMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.messaging.CookieFileReader;
import app.ralterel.core.network.CookieManager;
import app.notification.PushRegistrar;
import stubs.PushServerStandIn;

/** Jobs 2 and 3: the device subscribes with its FCM token, and again when the token changes. */
public class SubscribeTest extends HostTestBase {

    @Test
    public void startedClientSubscribesTheDevice() throws Exception {
        // The listener gets the server-issued token, so waiting for it ensures the whole
        // subscription round-trip has finished before anything is asserted.
        AtomicReference<String> subscribed = new AtomicReference<>();
        PushServerStandIn.Subscriber subscriber = subscribe(new RalterelConfiguration()
                .setUserSubscriptionListener(subscribed::set));
        await(() -> subscribed.get() != null);

        // The token sent as token_id must match what Firebase messaging itself reports, so it is
        // fetched and awaited here.
        Task<String> fcmToken = FirebaseMessaging.getInstance().getToken();
        await(fcmToken::isComplete);
        assertEquals(fcmToken.getResult(), subscriber.subscription.get("token_id"));
        assertEquals("key-1", subscriber.subscription.get("api_key"));
        assertEquals("7", subscriber.subscription.get("website_id"));
        // The one server token must reach every place the client keeps it: the listener, a token
        // file, shared preferences, the cookie file (in "name=value;" form) and the client getter.
        assertEquals(subscriber.token, subscribed.get());
        assertEquals(subscriber.token, CookieFileReader.readFile(app, "ralterel_token.txt"));
        assertEquals(subscriber.token, app.getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE)
                .getString("ralterel_token", null));
        assertEquals("ralterel_token=" + subscriber.token + ";", CookieFileReader.readFile(app, "ralterelCookie.txt"));
        assertEquals(subscriber.token, RalterelClient.getInstance().getSubscribedToken());
        assertNotNull(subscriber.device.get("device_model"));
        assertNotNull(subscriber.device.get("android_version"));
        assertTrue(new File(app.getFilesDir(), "operatorName.txt").exists());
        // The log may name the token_id field but must never contain the Firebase token's value.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "ralterel-logs.txt").toPath()));
        assertTrue(log.contains("token_id"));
        assertFalse(log.contains(fcmToken.getResult()));

        // Saving a cookie replaces the stored one rather than appending to it: only
        // "ralterel_token=last;" remains.
        new CookieManager(app).saveCookie("ralterel_token=last");
        assertEquals("ralterel_token=last;", CookieFileReader.readFile(app, "ralterelCookie.txt"));
    }

    @Test
    public void sameTokenIsNotSentAgainAndANewTokenKeepsTheSubscriber() throws Exception {
        PushServerStandIn.Subscriber subscriber = subscribe(new RalterelConfiguration());
        String firstToken = subscriber.subscription.get("token_id");

        // Same key, website id and server token as the first subscription; joining waits for the
        // thread, and the add count staying at 1 shows an unchanged Firebase token is not resent.
        PushRegistrar again = new PushRegistrar(app, "key-1", 7, subscriber.token);
        again.start();
        again.join();
        assertEquals(1, requests("/api/v1/add/"));

        // Deleting the token makes Firebase hand out a fresh one on the next request; onNewToken
        // is then invoked directly on a service Robolectric builds.
        Task<Void> deleted = FirebaseMessaging.getInstance().deleteToken();
        await(deleted::isComplete);
        Robolectric.buildService(RalterelMessagingService.class).create().get().onNewToken("changed");
        // Waits for both the second add request and a token_id that differs from the first.
        await(() -> requests("/api/v1/add/") == 2 && !firstToken.equals(subscriber.subscription.get("token_id")));

        // The resubscription carries the old server token, so the server reuses that subscriber
        // instead of creating a second one.
        assertEquals(subscriber.token, subscriber.subscription.get("ralterel_token"));
        assertEquals(1, server.subscribers.size());
        assertNotEquals(firstToken, CookieFileReader.readFile(app, "firebase_token.txt"));
    }

    @Test
    public void withoutFirebaseNothingIsSent() throws Exception {
        startClient(new RalterelConfiguration());

        // A null stored token is passed here, and the test requires the server to have received no
        // request at all.
        PushRegistrar registrar = new PushRegistrar(app, "key-1", 7, null);
        registrar.start();
        registrar.join();

        assertTrue(server.requests.isEmpty());
    }
}
