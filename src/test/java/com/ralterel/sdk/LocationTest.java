/*
 * Checks the client's location handling for three cases of permission and setting. Each test
 * grants or withholds ACCESS_FINE_LOCATION and starts the client. It then inspects the listeners
 * LocationManager holds, the work queued under the location URL, or the location the push server
 * recorded for the subscriber.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.WorkManager;

import org.junit.Test;

import app.location.LocationControllerImpl;
import stubs.PushServerStandIn;

/** Job 8: the device location, uploaded for the subscriber. */
public class LocationTest extends HostTestBase {

    private static final String LOCATION_URL = "https://push.service.example/api/v1/location/";

    /**
     * A GPS fix stamped with the current time; its coordinates reach the server as the strings
     * "52.52" and "13.405".
     */
    private Location here() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private LocationManager locationManager() {
        return app.getSystemService(LocationManager.class);
    }

    @Test
    public void permittedLocationReachesThePushServerAfterTheSubscription() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startFirebase();
        startClient(new RalterelConfiguration());
        shadowOf(locationManager()).simulateLocation(here());

        // The location is stored on the subscriber, so the wait needs a subscriber to exist and to
        // hold a location.
        await(() -> !server.subscribers.isEmpty() && server.subscribers.values().iterator().next().location != null);

        PushServerStandIn.Subscriber subscriber = server.subscribers.values().iterator().next();
        assertEquals("52.52", subscriber.location.get("lat"));
        assertEquals("13.405", subscriber.location.get("lng"));
        assertEquals("key-1", subscriber.location.get("api_key"));
        assertEquals("7", subscriber.location.get("website_id"));
    }

    @Test
    public void locationOffAsksNoUpdatesAndUploadsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PushServerStandIn.Subscriber subscriber = subscribe(new RalterelConfiguration().setLocationEnabled(false));

        // A cached location plus a direct call to scheduleLocationWork: with the setting off, even
        // a known location queues no upload.
        LocationControllerImpl.lastLocation = here();
        new LocationControllerImpl(app).scheduleLocationWork();

        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        // An empty list under the location URL tag means no upload work was queued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(LOCATION_URL).get().isEmpty());
        assertNull(subscriber.location);
    }

    @Test
    public void withoutPermissionNoUpdatesAreAsked() {
        // No permission is granted here, and push is off so no subscription starts; starting must
        // still register no listener.
        startClient(new RalterelConfiguration().setPushNotificationEnabled(false));

        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
