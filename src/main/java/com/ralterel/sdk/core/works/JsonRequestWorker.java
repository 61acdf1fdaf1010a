/*
 * Sends a JSON request in the background under WorkManager. doWork reads url, method and a name id
 * from the input data, then loads the body and headers from the "post" and "header" prefs files of
 * that id. It builds the request, adds it to RequestManager and blocks on its future until a
 * result arrives. On success the JSON response becomes the output under "response"; on any
 * exception the work fails, and in both cases the two prefs files are deleted.
 */
package com.ralterel.sdk.core.works;

import app.ralterel.core.network.CookieManager;
import app.ralterel.core.network.MetaJsonRequest;
import app.ralterel.core.network.RequestManager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.android.volley.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonRequestWorker extends BaseWorker {

    public String workName;

    public MetaJsonRequest request;

    public JsonRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        workName = getInputData().getString("name");
        MetaJsonRequest.JsonRequestBuilder jsonRequestBuilder = new MetaJsonRequest.JsonRequestBuilder();
        // Set false before build; doWork then waits on the built request's future.
        jsonRequestBuilder.synchronous = false;
        jsonRequestBuilder.cookieManager = new CookieManager(getApplicationContext());
        jsonRequestBuilder.url = getInputData().getString("url");

        Map<String, String> params = new HashMap<>();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("post" + workName, Context.MODE_PRIVATE);
        for (String s : prefs.getAll().keySet()) {
            String value = prefs.getString(s, "");
            params.put(s, value);
        }
        // Stored entries become the JSON body rather than form params, all as string values.
        jsonRequestBuilder.body.putAll(params);

        Map<String, String> headers = new HashMap<>();
        SharedPreferences headerPrefs = getApplicationContext().getSharedPreferences("header" + workName, Context.MODE_PRIVATE);
        for (String s : headerPrefs.getAll().keySet()) {
            String value = headerPrefs.getString(s, "");
            headers.put(s, value);
        }
        jsonRequestBuilder.headers.putAll(headers);

        jsonRequestBuilder.method = getInputData().getInt("method", Request.Method.GET);

        request = jsonRequestBuilder.build();

        try {
            RequestManager.getInstance(getApplicationContext()).addRequest(request);
            // Waits with no timeout, unlike the 60-second limit in FormRequestWorker, so the
            // worker thread stays blocked until the request completes or errors.
            JSONObject jsonObject = request.future.get();
            // Unlike FormRequestWorker, the entries are not cleared through an editor first; only
            // the files on disk are deleted.
            deleteCachedPrefs();
            return Result.success(new Data.Builder().putString("response", jsonObject.toString()).build());
        } catch (Exception e) {
            // The work is not retried, so its saved params are deleted after a failure too.
            deleteCachedPrefs();
            return Result.failure();
        }
    }

    public final void deleteCachedPrefs() {
        File postFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/post" + workName + ".xml");
        postFile.delete();

        File headerFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/header" + workName + ".xml");
        headerFile.delete();
    }

}
