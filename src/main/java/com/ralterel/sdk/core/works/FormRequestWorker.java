/*
 * Runs a form HTTP request in the background under WorkManager. The nested builder saves post
 * params in a SharedPreferences file named from a random id and builds work whose input carries
 * url, method and that id. doWork later reloads params and headers from the "post" and "header"
 * files of that id, sends the request through RequestManager and blocks on a future for up to 60
 * seconds. Both files are then cleared and deleted, whether the request succeeds or fails, so
 * params must be saved before the work runs.
 */
package com.ralterel.sdk.core.works;

import app.ralterel.core.network.CookieManager;
import app.ralterel.core.network.FormRequest;
import app.ralterel.core.network.Logger;
import app.ralterel.core.network.RequestManager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FormRequestWorker extends BaseWorker {

    /**
     * Random id shared with the builder; it names both prefs files and the paths deleteCachedPrefs
     * removes. If the input lacks "name", Java string concatenation yields files named "postnull"
     * and "headernull".
     */
    public String workName;

    public FormRequest request;

    public FormRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        Logger.debug("Worker", "do work");
        workName = getInputData().getString("name");
        FormRequest.FormRequestBuilder formRequestBuilder = new FormRequest.FormRequestBuilder();
        // Set false so the request is built with a RequestFuture below, which doWork then blocks
        // on.
        formRequestBuilder.synchronous = false;
        formRequestBuilder.cookieManager = new CookieManager(getApplicationContext());
        formRequestBuilder.url = getInputData().getString("url");

        Map<String, String> params = new HashMap<>();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("post" + workName, Context.MODE_PRIVATE);
        // Each stored entry becomes a request param; the keys are whatever savePostParams wrote
        // for this id.
        for (String s : prefs.getAll().keySet()) {
            String value = prefs.getString(s, "");
            params.put(s, value);
        }
        Logger.debug("Worker", params.keySet().toString());
        formRequestBuilder.params.putAll(params);

        Map<String, String> headers = new HashMap<>();
        SharedPreferences headerPrefs = getApplicationContext().getSharedPreferences("header" + workName, Context.MODE_PRIVATE);
        for (String s : headerPrefs.getAll().keySet()) {
            String value = headerPrefs.getString(s, "");
            headers.put(s, value);
        }
        formRequestBuilder.headers.putAll(headers);

        // Falls back to GET when the input data has no method.
        formRequestBuilder.method = getInputData().getInt("method", Request.Method.GET);

        // Build the request; asynchronous requests deliver their result through a future
        FormRequest formRequest;
        if (formRequestBuilder.synchronous) {
            formRequest = new FormRequest(formRequestBuilder.method, formRequestBuilder.url,
                    formRequestBuilder.responseListener, formRequestBuilder.errorListener);
        } else {
            RequestFuture<String> future = RequestFuture.newFuture();
            formRequest = new FormRequest(formRequestBuilder.method, formRequestBuilder.url, future, future);
            // A 60-second timeout, zero retries and a backoff multiplier of 1.0, so Volley sends
            // the request once.
            formRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));
            formRequest.future = future;
        }
        // The constructor receives only method, url and listeners, so headers and params are
        // copied onto the request afterwards.
        for (String key : formRequestBuilder.headers.keySet()) {
            formRequest.headers.put(key, formRequestBuilder.headers.get(key));
        }
        for (String key : formRequestBuilder.params.keySet()) {
            formRequest.params.put(key, formRequestBuilder.params.get(key));
        }
        if (formRequestBuilder.cookieManager == null) {
            Logger.debug("MetaFormRequest", "CookieManager is null");
        }
        // Caching is turned off so every run goes to the network.
        formRequest.setShouldCache(false);
        formRequest.cookieManager = formRequestBuilder.cookieManager;
        request = formRequest;

        try {
            RequestManager.getInstance(getApplicationContext()).addRequest(request);
            // Blocks this worker thread for at most 60 seconds; a timeout, interruption or Volley
            // error surfaces as an exception and takes the failure path.
            String response = request.future.get(60, TimeUnit.SECONDS);
            request.future.onResponse(response);

            // The entries are cleared through an editor and then the backing files are deleted, on
            // success and failure alike, so a finished run leaves no stored params or headers
            // behind.
            getApplicationContext().getSharedPreferences("post" + workName, Context.MODE_PRIVATE).edit().clear().apply();
            getApplicationContext().getSharedPreferences("header" + workName, Context.MODE_PRIVATE).edit().clear().apply();
            deleteCachedPrefs();

            Logger.debug("Worker", "response: " + response);
            // The raw response string becomes the work's output data under "response".
            return Result.success(new Data.Builder().putString("response", response).build());
        } catch (Exception e) {
            getApplicationContext().getSharedPreferences("post" + workName, Context.MODE_PRIVATE).edit().clear().apply();
            getApplicationContext().getSharedPreferences("header" + workName, Context.MODE_PRIVATE).edit().clear().apply();
            deleteCachedPrefs();
            // Failure ends the work with no retry; its params are already cleared, so sending
            // again would need a new request saved through the builder.
            return Result.failure();
        }
    }

    /**
     * Removes the prefs XML files by path in the shared_prefs folder beside getFilesDir; for id
     * abc that gives .../shared_prefs/postabc.xml and .../shared_prefs/headerabc.xml.
     */
    public final void deleteCachedPrefs() {
        File postFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/post" + workName + ".xml");
        postFile.delete();

        File headerFile = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/header" + workName + ".xml");
        headerFile.delete();
    }

    /**
     * Prepares a FormRequestWorker run: it picks a fresh id, saves post params under it, and
     * builds the OneTimeWorkRequest whose input names that id.
     */
    public static class WorkRequestBuilder {

        public String url;

        public int method = Request.Method.GET;

        public final String name;
        public final SharedPreferences prefs;

        /**
         * The header prefs for this id are only opened here; nothing in this builder writes to
         * them, so the worker finds headers only if something else stores them under the same id.
         */
        public WorkRequestBuilder(@NonNull Context context) {
            this.name = generateName();
            this.prefs = context.getSharedPreferences("post" + name, Context.MODE_PRIVATE);
            context.getSharedPreferences("header" + name, Context.MODE_PRIVATE);
        }


        /**
         * Puts every pair into one editor and applies it; call this before the built request is
         * enqueued so the worker finds the params.
         */
        public WorkRequestBuilder savePostParams(@NonNull Map<String, String> params) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : params.keySet()) {
                String value = params.get(key);
                editor.putString(key, value);
            }
            editor.apply();
            return this;
        }

        @NonNull
        public final String generateName() {
            // A random UUID with its four dashes removed, leaving 32 hex characters, used as the
            // suffix of both prefs file names.
            return UUID.randomUUID().toString().replaceAll("-", "");
        }


        @NonNull
        public OneTimeWorkRequest buildWorkRequest() {
            // The work waits until a network connection is available before doWork runs.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            Data data = new Data.Builder()
                    .putString("url", url)
                    .putInt("method", method)
                    .putString("name", name)
                    .build();

            // The ralterel.workmanager tag lets RalterelClient cancel all pending SDK work at
            // startup; the url is added as a further tag.
            return new OneTimeWorkRequest.Builder(FormRequestWorker.class)
                    .setInputData(data)
                    .setConstraints(constraints)
                    .addTag("ralterel.workmanager")
                    .addTag("FormRequestWorker")
                    .addTag(this.url)
                    .build();
        }

    }
}
