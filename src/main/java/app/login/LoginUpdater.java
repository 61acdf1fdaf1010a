/*
 * Sends the subscriber's API key and website id to the login endpoint by queueing one-time
 * WorkManager work, and does the queueing on its own thread once start() is called. run saves the
 * two parameters through FormRequestWorker's builder. It then passes the generated name, with the
 * URL and the POST method, as input data to a JsonRequestWorker, and that name ties the saved body
 * to the request.
 */
package app.login;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;
import com.ralterel.sdk.core.works.JsonRequestWorker;

import java.util.HashMap;

import app.ralterel.core.network.Logger;

/**
 * Queues the app-open update through JsonRequestWorker; the cookie names the subscriber.
 */
public class LoginUpdater extends Thread {
    public final Context context;
    public final String apiKey;
    public final int websiteId;

    public LoginUpdater(@NonNull Context context, String apiKey, int websiteId) {
        this.context = context;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
    }

    @Override
    public void run() {
        // JsonRequestWorker reads the body from the "post"+name preferences that the builder saves.
        HashMap<String, String> params = new HashMap<>();
        params.put("api_key", apiKey);
        params.put("website_id", String.valueOf(websiteId));
        // The body is saved before the work is enqueued, so it exists by the time the worker can
        // run; the builder's name is the only link between the two.
        String name = new FormRequestWorker.WorkRequestBuilder(context).savePostParams(params).name;

        Data data = new Data.Builder()
                .putString("url", "https://push.service.example/api/v1/login/")
                .putInt("method", Request.Method.POST)
                .putString("name", name)
                .build();
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(JsonRequestWorker.class)
                .setInputData(data)
                .addTag("ralterel.workmanager")
                .build());
        Logger.info("LoginUpdater", "login update queued");
    }
}
