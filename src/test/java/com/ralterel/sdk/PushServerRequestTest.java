/*
 * Runs FormRequestWorker requests through WorkManager against PushServerStandIn and checks both
 * outcome and cleanup. run builds a POST with the given URL and parameters, waits for it to
 * finish, asserts that the stored body and headers are gone, and returns the final WorkInfo. The
 * tests cover a subscription, a follow-up request that relies on the saved cookie, and a request
 * the server rejects.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.FormRequestWorker;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.ralterel.core.network.CookieManager;
import stubs.PushServerStandIn;

/** FormRequestWorker's requests to the push server, as WorkManager runs them. */
public class PushServerRequestTest extends HostTestBase {

    private WorkInfo run(String url, Map<String, String> params) throws Exception {
        FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(app);
        builder.url = url;
        // 1 is Volley's Request.Method.POST.
        builder.method = 1;
        OneTimeWorkRequest request = builder.savePostParams(params).buildWorkRequest();
        WorkManager.getInstance(app).enqueue(request);
        await(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished());
        // The saved body is removed whether the request succeeded or failed, and the backing XML
        // files are deleted, not just emptied.
        assertTrue(app.getSharedPreferences("post" + builder.name, Context.MODE_PRIVATE).getAll().isEmpty());
        File prefsDir = new File(app.getFilesDir().getParent(), "shared_prefs");
        assertFalse(new File(prefsDir, "post" + builder.name + ".xml").exists());
        assertFalse(new File(prefsDir, "header" + builder.name + ".xml").exists());
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
    }

    @Test
    public void requestSucceedsWithTheAnswerAndItsCookieIsSentBack() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("token_id", "fcm-1");
        params.put("api_key", "key-1");
        params.put("website_id", "7");

        WorkInfo added = run("https://push.service.example/api/v1/add/", params);

        assertEquals(WorkInfo.State.SUCCEEDED, added.getState());
        PushServerStandIn.Subscriber subscriber = server.subscribers.values().iterator().next();
        assertEquals(params, subscriber.subscription);
        // The worker's output holds the raw response under "response"; its cookie_token must be
        // the token the server assigned.
        assertEquals(subscriber.token, new JSONObject(added.getOutputData().getString("response")).getString("cookie_token"));
        // The cookie is stored as "ralterel_token=<token>;" for later requests to send back.
        assertEquals("ralterel_token=" + subscriber.token + ";", new CookieManager(app).loadCookie());

        Map<String, String> device = new HashMap<>();
        device.put("device_model", "Acme X1");
        // The device request carries no token of its own, so its arrival on the same subscriber
        // depends on the cookie.
        assertEquals(WorkInfo.State.SUCCEEDED, run("https://push.service.example/api/v1/device/create/", device).getState());
        assertEquals(device, subscriber.device);
    }

    @Test
    public void clientErrorEndsInFailure() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("api_key", "key-1");

        // Without token_id the server refuses the subscription, and the worker ends FAILED instead
        // of staying queued.
        assertEquals(WorkInfo.State.FAILED, run("https://push.service.example/api/v1/add/", params).getState());
        assertTrue(server.subscribers.isEmpty());
    }
}
