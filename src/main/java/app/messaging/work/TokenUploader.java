/*
 * Subscribes a push token with the server unless the same token id is already stored. subscribe
 * runs on this thread when started and writes the token id to a file. It then enqueues a POST of
 * the given params through WorkManager. The request's status LiveData goes to CampaignObserverTask
 * on the main looper, which continues the flow once the request succeeds. The params map must
 * contain token_id.
 */
package app.messaging.work;

import app.location.LocationController;
import app.messaging.CookieFileReader;
import app.ralterel.core.DeviceUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.util.HashMap;

import app.ralterel.core.network.Logger;

public class TokenUploader extends Thread {
    public final HashMap<String, String> params;
    public final LocationController locationController;
    public final Context context;

    public TokenUploader(@NonNull Context context, @NonNull LocationController locationController,
                         @NonNull HashMap<String, String> params) {
        this.context = context;
        this.locationController = locationController;
        this.params = params;
    }

    public void subscribe() {
        Logger.info("CampaignControllerImpl", "addSubscriberToCampaign: starting initialization");

        // The stored file is compared only when hasStoredToken is true; equal ids after trimming
        // end the call without a request.
        if (DeviceUtils.hasStoredToken(context)) {
            String token_id = params.get("token_id");

            String storedTokenId = CookieFileReader.readFile(context, "firebase_token.txt");

            if (storedTokenId != null && storedTokenId.trim().equals(token_id.trim())) {
                Logger.info("CampaignControllerImpl", "addSubscriberToCampaign: already subscribed!");
                return;
            }
        }

        // The id is saved before the request is enqueued, so a later call with the same id returns
        // early whatever this request's outcome.
        CookieFileReader.writeFile(context, "firebase_token.txt", params.get("token_id"));

        FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
        builder.url = "https://push.service.example/api/v1/add/";
        builder.method = Request.Method.POST;

        OneTimeWorkRequest workRequest = builder
                .savePostParams(params)
                .buildWorkRequest();

        WorkManager.getInstance(context).enqueue(workRequest);

        LiveData<WorkInfo> workInfo = WorkManager.getInstance(context)
                .getWorkInfoByIdLiveData(workRequest.getId());

        // observeForever must run on the main thread, so the observer task is posted there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new CampaignObserverTask(this, workInfo));
    }

    @Override
    public void run() {
        // start() runs subscribe on this thread, while calling subscribe directly runs it on the
        // caller's thread.
        subscribe();
    }
}
