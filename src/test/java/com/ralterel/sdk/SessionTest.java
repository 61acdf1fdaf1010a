/*
 * Drives host activities through their lifecycle with the client registered as the app's lifecycle
 * callbacks. It checks what SessionManager records and how often the login request goes out. The
 * first test follows two activities from first resume to last destroy. The second checks that, for
 * a device with no subscription, a login fails its worker after one request.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.ralterel.core.SessionManager;
import com.ralterel.sdk.core.works.JsonRequestWorker;
import stubs.PushServerStandIn;

/** Jobs 6 and 7: sessions and app opens, as the host app's activities come and go. */
public class SessionTest extends HostTestBase {

    @Test
    public void firstActivitySendsTheLoginAndTheLastOneClosesTheApp() throws Exception {
        PushServerStandIn.Subscriber subscriber = subscribe(new RalterelConfiguration());
        app.registerActivityLifecycleCallbacks(RalterelClient.getInstance());

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start().resume();
        await(() -> subscriber.login != null);
        assertEquals("key-1", subscriber.login.get("api_key"));
        assertEquals("7", subscriber.login.get("website_id"));

        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start().resume();
        assertEquals(2, RalterelClient.getInstance().activityStack.size());

        second.pause();
        // A pause records its time, and resuming an activity, here the first, sets it back to 0.
        assertNotEquals(0, SessionManager.getInstance().lastPauseTime);
        first.pause();
        first.resume();
        assertEquals(0, SessionManager.getInstance().lastPauseTime);

        second.stop().destroy();
        // Closing is recorded only when the last activity is destroyed; while the first is still
        // open it stays 0.
        assertEquals(0, SessionManager.getInstance().lastClosedTime);
        first.pause().stop().destroy();
        assertTrue(SessionManager.getInstance().lastClosedTime > 0);
        assertTrue(RalterelClient.getInstance().activityStack.isEmpty());

        // await keeps running queued work for another 300 ms, giving a second login time to arrive
        // before the count.
        long settled = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > settled);
        assertEquals(1, requests("/api/v1/login/"));
    }

    @Test
    public void refusedLoginOfADeviceNotSubscribedYetEndsItsWorker() throws Exception {
        startClient(new RalterelConfiguration().setPushNotificationEnabled(false).setLocationEnabled(false));
        app.registerActivityLifecycleCallbacks(RalterelClient.getInstance());

        Robolectric.buildActivity(Activity.class).create().start().resume();
        // WorkManager tags each request with its worker's class name, which is how the login work
        // is found here.
        await(() -> WorkManager.getInstance(app).getWorkInfosByTag(JsonRequestWorker.class.getName()).get()
                .stream().anyMatch(info -> info.getState() == WorkInfo.State.FAILED));
        // One request and a FAILED state: the refused login is not retried.
        assertEquals(1, requests("/api/v1/login/"));
        assertTrue(server.subscribers.isEmpty());
    }
}
