/*
 * Obtains the FCM registration token and subscribes this device with it, away from the caller's
 * thread. run blocks for at most 60 seconds on the token, and on failure logs and returns before
 * changing any shared state. Otherwise it writes the token, API key and website id into
 * CookieFileReader's static fields before calling buildMetaData. It adds any earlier subscription
 * token and hands the map to TokenUploader with a new LocationControllerImpl.
 */
package app.notification;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import app.location.LocationControllerImpl;
import app.messaging.CookieFileReader;
import app.messaging.work.TokenUploader;
import app.ralterel.core.network.Logger;

/**
 * Gets the FCM registration token on its own thread and subscribes the device with it.
 */
public class PushRegistrar extends Thread {

    public final Context context;
    public final String apiKey;
    public final int websiteId;
    @Nullable
    public final String subscribedToken;

    public PushRegistrar(@NonNull Context context, @NonNull String apiKey, int websiteId, @Nullable String subscribedToken) {
        this.context = context;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
        this.subscribedToken = subscribedToken;
    }

    @Override
    public void run() {
        String token;
        try {
            // Tasks.await throws on a failed task, on an interrupt, or with a TimeoutException
            // after 60 seconds; the catch below handles all of them.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 60, TimeUnit.SECONDS);
        } catch (Exception e) {
            // No Firebase app, or no Google Play services to issue a token.
            Logger.error("PushRegistrar", "no registration token: " + e);
            return;
        }
        CookieFileReader.token = token;
        CookieFileReader.apiKey = apiKey;
        CookieFileReader.websiteId = websiteId;
        HashMap<String, String> params = CookieFileReader.buildMetaData();
        // A null token, as on a first start, leaves ralterel_token out of the parameters.
        if (subscribedToken != null) {
            params.put("ralterel_token", subscribedToken);
        }
        new TokenUploader(context, new LocationControllerImpl(context), params).subscribe();
    }
}
