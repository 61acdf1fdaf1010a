/*
 * Watches one WorkManager request's status and, once it succeeds, handles the subscription
 * response and starts device registration. On success it schedules location work, then parses the
 * response JSON for a cookie token. The token is broadcast to the app's own package and saved in
 * shared preferences and a file. It then enqueues a POST of device details and saves the SIM
 * operator name to a file. Failed or cancelled work only detaches the observer.
 */
package app.messaging.work;

import app.messaging.CookieFileReader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.ralterel.core.DeviceUtils;
import app.ralterel.core.network.Logger;

public class CampaignObserverTask implements Runnable {

    /**
     * The status feed for the subscription request; the observer added in run detaches itself from
     * it.
     */
    public final LiveData<WorkInfo> workInfo;
    /**
     * Supplies the context and the location controller used after success.
     */
    public final TokenUploader owner;

    public CampaignObserverTask(TokenUploader owner, LiveData<WorkInfo> workInfo) {
        this.owner      = owner;
        this.workInfo   = workInfo;
    }

    @Override
    public void run() {

        // observeForever must be called on the main thread, which is why TokenUploader posts this
        // task to the main looper.
        workInfo.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(@Nullable WorkInfo status) {

                // Work that ends failed or cancelled only removes the observer.
                if (status != null && status.getState().isFinished()
                        && status.getState() != WorkInfo.State.SUCCEEDED)
                    workInfo.removeObserver(this);
                if (status != null && status.getState() == WorkInfo.State.SUCCEEDED) {
                    Logger.info("CampaignControllerImpl", "Subscribed token received");
                    // The server reply is read from the "response" output key.
                    String cookieTokenStr = status.getOutputData().getString("response");

                    // Runs before parsing, so location work is scheduled even when the token
                    // cannot be read.
                    owner.locationController.scheduleLocationWork();

                    // A missing cookie_token key throws JSONException; either catch skips the
                    // token steps, but device registration below still runs.
                    try {

                        JSONObject data = new JSONObject(cookieTokenStr);
                        String cookieToken = data.getString("cookie_token");

                        // setPackage limits delivery of the broadcast to this app.
                        owner.context.sendBroadcast(new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION")
                                .setPackage(owner.context.getPackageName())
                                .putExtra("action", "ralterel-token")
                                .putExtra("ralterel_token", cookieToken));

                        owner.context
                                .getSharedPreferences("ralterel_public_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("ralterel_token", cookieToken)
                                .apply();
                        CookieFileReader.writeFile(owner.context, "ralterel_token.txt", cookieToken);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                    }

                    Context context = owner.context;
                    FormRequestWorker.WorkRequestBuilder builder = new FormRequestWorker.WorkRequestBuilder(context);
                    builder.url = "https://push.service.example/api/v1/device/create/";

                    String simOperatorName = DeviceUtils.getSimOperator(context);
                    String manufacturer = Build.MANUFACTURER;
                    String deviceModel = Build.MODEL;
                    // For example, manufacturer "M" with model "Z9" gives "M Z9", while model "M
                    // Z9" is kept as is.
                    if (!deviceModel.startsWith(manufacturer))
                        deviceModel = manufacturer + " " + deviceModel;

                    String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // Stays empty if the package lookup throws.
                    String versionName = "";
                    try {
                        versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                        System.out.println(versionName == null);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    HashMap<String, String> deviceParams = new HashMap<>();
                    deviceParams.put("sim_operator_name", simOperatorName);
                    deviceParams.put("device_model", deviceModel);
                    deviceParams.put("android_version", String.valueOf(Build.VERSION.RELEASE));
                    deviceParams.put("android_id", androidID);
                    deviceParams.put("manufacturer", manufacturer);
                    deviceParams.put("app_version", versionName);

                    builder.method = Request.Method.POST;
                    // Posts the device map rather than the subscription params.
                    OneTimeWorkRequest workRequest = builder.savePostParams(deviceParams).buildWorkRequest();

                    WorkManager.getInstance(context).enqueue(workRequest);

                    // Looks up the SIM operator a second time and saves it to a file.
                    CookieFileReader.writeFile(context, "operatorName.txt", DeviceUtils.getSimOperator(context));
                    // The observer is removed after success, so this block runs once per request.
                    workInfo.removeObserver(this);
                }
            }
        });
    }
}
