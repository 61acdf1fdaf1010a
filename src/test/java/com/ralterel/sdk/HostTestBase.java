/*
 * Gives each Robolectric test a host app in the state of a new process. startHost clears the SDK's
 * static singletons, turns logging on, sets a SIM operator name, installs a test WorkManager that
 * runs work on real threads, and starts PushServerStandIn. stopHost stops the server and the
 * request queue and drops the Firebase apps. Subclasses start Firebase and the client as they
 * need. They then call await to drive queued work and the main looper until the expected result
 * holds, and call requests to count calls per path.
 */
package com.ralterel.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.ComponentDiscoveryService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import app.location.LocationControllerImpl;
import app.ralterel.core.SessionManager;
import app.ralterel.core.network.Logger;
import app.ralterel.core.network.RequestManager;
import push.sdk.internal.meta.AppInfoHolder;
import stubs.FcmTokenStandIn;
import stubs.PushServerStandIn;

/**
 * The host app's side: WorkManager and Firebase set up as an app has them, the push server
 * stand-in running, and the SDK's process-wide state as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected Application app;
    protected PushServerStandIn server;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a test in the shared JVM; if they were kept, getInstance would
        // hand back the previous test's client and configuration.
        RalterelClient.instance = null;
        RalterelClient.configuration = null;
        AppInfoHolder.instance = null;
        SessionManager.instance = null;
        RequestManager.instance = null;
        LocationControllerImpl.lastLocation = null;
        Logger.enabled = true;
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Test Operator");
        // The test WorkManager holds constrained work until TestDriver marks its constraints met,
        // and the cached pool then runs each worker on its own thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build());
        server = new PushServerStandIn();
    }

    @After
    public void stopHost() {
        server.stop();
        if (RequestManager.instance != null) RequestManager.instance.requestQueue.stop();
        // FirebaseApp.initializeApp throws if a default app already exists, so each test's
        // startFirebase depends on this clearing.
        FirebaseApp.clearInstancesForTest();
    }

    /** Firebase as an app has it: its options, and the registrars that manifest merging lists. */
    protected void startFirebase() {
        // Firebase finds component registrars through meta-data on ComponentDiscoveryService,
        // keyed "com.google.firebase.components:" plus the class name. Manifest merging gives a
        // real app these entries, so here the shadow package manager receives them,
        // FcmTokenStandIn among them.
        ServiceInfo discovery = new ServiceInfo();
        discovery.name = ComponentDiscoveryService.class.getName();
        discovery.packageName = app.getPackageName();
        discovery.metaData = new Bundle();
        for (String registrar : new String[]{"com.google.firebase.messaging.FirebaseMessagingRegistrar",
                "com.google.firebase.installations.FirebaseInstallationsRegistrar", FcmTokenStandIn.class.getName()}) {
            discovery.metaData.putString("com.google.firebase.components:" + registrar,
                    "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("test-api-key")
                .setProjectId("test-project")
                .build());
    }

    protected RalterelClient startClient(RalterelConfiguration configuration) {
        return RalterelClient.getInstance(app, configuration, "key-1", 7);
    }

    /** A client with push on, once its subscription and device details reached the push server. */
    protected PushServerStandIn.Subscriber subscribe(RalterelConfiguration configuration) throws Exception {
        startFirebase();
        startClient(configuration);
        // Waits for the device details as well as the subscription, so a test continues only after
        // both uploads have arrived.
        await(() -> server.subscribers.size() == 1
                && server.subscribers.values().iterator().next().device != null);
        return server.subscribers.values().iterator().next();
    }

    /**
     * Runs the main looper, and the queued work as when the network is up, until the condition holds.
     */
    protected void await(Callable<Boolean> condition) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // A 30-second deadline; the failure message lists every request the server saw, showing
        // how far the flow got.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out; requests: " + server.requests);
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag("ralterel.workmanager").get()) {
                // Constrained work stays ENQUEUED until its constraints are met. Marking each
                // SDK-tagged request lets it run as on a connected device, and work enqueued later
                // is handled on the next pass.
                if (info.getState() == WorkInfo.State.ENQUEUED) driver.setAllConstraintsMet(info.getId());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected int requests(String path) {
        // Holds the list's lock while streaming it, so a request added meanwhile cannot disturb
        // the count; a path must match exactly, e.g. "/api/v1/login/".
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(path::equals).count();
        }
    }
}
