package app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.util.HashMap;

import app.messaging.CookieFileReader;
import app.ralterel.core.network.Logger;

/**
 * Asks for location updates when location is on and permitted, and queues the upload of the
 * latest location. The location is static, since RalterelClient and PushRegistrar each make an
 * instance.
 */
public class LocationControllerImpl implements LocationController, LocationListener {

    /**
     * Null until the first update arrives, and scheduleLocationWork uploads nothing while it is
     * null.
     */
    public static Location lastLocation;

    public final Context context;

    public LocationControllerImpl(@NonNull Context context) {
        this.context = context;
    }

    /**
     * The lint check is suppressed because the permission is checked through
     * CookieFileReader.hasPermission below. Fine permission selects GPS, and coarse permission
     * only the network provider.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void start() {
        if (!RalterelClient.configuration.isLocationEnabled()) return;
        String provider;
        if (CookieFileReader.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (CookieFileReader.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            Logger.info("LocationController", "no location permission");
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Asks for updates at most every 60 * 1000 = 60000 ms with no minimum distance. They
        // arrive on the main looper, so the calling thread needs no looper.
        locationManager.requestLocationUpdates(provider, 60 * 1000, 0, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
    }

    @Override
    public void scheduleLocationWork() {
        // The static is read once, so an update arriving between the null check and the reads
        // cannot change which location is sent.
        Location location = lastLocation;
        // Turning location off also stops the upload of a location collected before it was turned
        // off.
        if (location == null || !RalterelClient.configuration.isLocationEnabled()) return;

        HashMap<String, String> params = new HashMap<>();
        // Coordinates go as Java's default double text, e.g. 52.52 becomes "52.52".
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        // These statics are the ones PushRegistrar sets once it has a token.
        params.put("api_key", CookieFileReader.apiKey);
        params.put("website_id", String.valueOf(CookieFileReader.websiteId));

        FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
        builder.url = "https://push.service.example/api/v1/location/";
        builder.method = Request.Method.POST;
        WorkManager.getInstance(context).enqueue(builder.savePostParams(params).buildWorkRequest());
    }
}
