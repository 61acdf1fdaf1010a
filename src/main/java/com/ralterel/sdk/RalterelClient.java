package com.ralterel.sdk;

import app.messaging.CookieFileReader;
import app.messaging.IntentDispatcher;
import app.messaging.IntentHandler;
import app.ralterel.core.ActivityStackTracker;
import app.ralterel.core.SessionManager;
import app.ralterel.core.network.Logger;
import app.ralterel.core.task.TokenLoadTask;
import app.push.intents.NotificationClickReceiver;
import app.push.intents.ReceiveNotificationReceiver;
import app.push.intents.UserSubscribedReceiver;
import app.location.LocationControllerImpl;
import app.login.LoginUpdater;
import push.sdk.internal.meta.AppInfoHolder;
import app.notification.PushRegistrar;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * RalterelClient is the one point of access to the SDK's functionality, such as session management.
 */
public class RalterelClient implements Application.ActivityLifecycleCallbacks{

    public static RalterelClient instance;
    public static RalterelConfiguration configuration;
    public static boolean logEnabledFlag = false;

    /**
     * Throws until one of the factory overloads has created the singleton.
     */
    public static RalterelClient getInstance() {
        if (instance == null) {
            throw new RuntimeException("You must call RalterelClient.getInstance(Context appContext, RalterelConfiguration " +
                    "configuration); first.");
        }
        return instance;
    }

    /**
     * Get the static instance of RalterelClient with the given configuration (default configuration if null).
     * This method must be called first of any other SDK calls in your Android lifecycle. Good place is in
     * {@link android.app.Application } class.
     * Also you must declare apiKey and websiteId in AndroidManifest. If you want to provide those params yourself,
     * use {@link #getInstance(Context, RalterelConfiguration, String, int)}
     *
     * @param appContext Application context (getApplicationContext())
     * @param configuration Configuration of SDK features.
     * @return the static instance of RalterelClient.
     */
    @NonNull
    public static RalterelClient getInstance(@NonNull Context appContext, @Nullable RalterelConfiguration configuration) {
        // Only the first call builds the client; later calls return the existing instance and
        // ignore any new configuration.
        if (instance == null) {
            instance = configuration == null ?
                    new RalterelClient(appContext, new RalterelConfiguration()) : new RalterelClient(appContext, configuration);
        }
        return instance;
    }

    /**
     * Get the static instance of RalterelClient with the given apiKey and websiteId.
     * This method must be called first of any other SDK calls in your Android lifecycle. Good place is in
     * {@link android.app.Application } class.
     *
     * @param appContext Application context (getApplicationContext())
     * @param configuration Configuration of SDK features.
     * @param apiKey apiKey of the website.
     * @param websiteId id of the website.
     * @return the static instance of RalterelClient.
     */
    public static RalterelClient getInstance(@NonNull Context appContext, @Nullable RalterelConfiguration configuration, @NonNull String apiKey, int websiteId) {
        // Only the first call builds the client; later apiKey, websiteId and configuration
        // arguments are ignored once an instance exists.
        if (instance == null) {
            instance = configuration == null ?
                    new RalterelClient(appContext, new RalterelConfiguration(), apiKey, websiteId) : new RalterelClient(appContext, configuration, apiKey, websiteId);
        }
        return instance;
    }

    public final Context context;
    public String apiKey;
    public int websiteId;
    public ActivityStackTracker activityStack;


    public IntentDispatcher notificationReceiver;

    /**
     * A null apiKey and a siteId of 0 make initialize read both values from manifest metadata.
     */
    public RalterelClient(Context context, RalterelConfiguration configuration) {
        this(context, configuration, null, 0);
    }

    public RalterelClient(Context context, RalterelConfiguration configuration, String apiKey, int siteId) {
        this.context = context;
        // The configuration is static and is replaced by every constructed client, including one
        // built directly rather than through getInstance.
        RalterelClient.configuration = configuration;
        initialize(apiKey, siteId);

        // Runs after initialize so the api key and website id are already set when the token task
        // starts.
        new TokenLoadTask(context).execute();
    }

    /**
     * Order matters: the logger paths are set first so later steps can log, and apiKey and
     * websiteId are resolved before the location, push and receiver steps that use them.
     */
    public final void initialize(String apiKey, int siteId) {

        //Initialize Logger
        Logger.logPath = Uri.fromFile(context.getFilesDir()).buildUpon().appendPath("ralterel-logs.txt").build().getPath();
        Logger.indexPath = Uri.fromFile(context.getFilesDir()).buildUpon().appendPath("ralterel-logs.index").build().getPath();
        Logger.info("RalterelClient","Logger initialized");

        // init apiKey
        if (apiKey == null) {
            // If the lookup fails, ai stays null and is still stored, so the metadata read below
            // fails on it.
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The holder is created only once, so both metadata reads share the ApplicationInfo
            // from the first lookup.
            if (AppInfoHolder.instance == null) {
                AppInfoHolder.instance = new AppInfoHolder(ai);
            }
            String apiKeyMetaData = AppInfoHolder.instance.applicationInfo.metaData.getString
                    ("com.ralterel.sdk.metadata.API_KEY");
            // A missing API_KEY entry fails fast instead of running with no key.
            if (apiKeyMetaData == null) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            }
            this.apiKey = apiKeyMetaData;
        } else {
            this.apiKey = apiKey;
        }

        // init siteId
        if (siteId == 0) {
            ApplicationInfo ai = null;
            try {
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (AppInfoHolder.instance == null) {
                AppInfoHolder.instance = new AppInfoHolder(ai);
            }
            int siteIdMetaData = AppInfoHolder.instance.applicationInfo.metaData.getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
            // An absent WEBSITE_ID entry reads as 0 and is rejected the same way.
            if (siteIdMetaData == 0) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            }
            this.websiteId = siteIdMetaData;
        } else {
            this.websiteId = siteId;
        }
        // The resolved values are copied into static fields and into preferences so code with no
        // client reference can reach them.
        CookieFileReader.websiteId = this.websiteId;
        context.getSharedPreferences("name", Context.MODE_PRIVATE)
                .edit()
                .putString("api_key", this.apiKey)
                .apply();
        CookieFileReader.apiKey = this.apiKey;
        Logger.info("RalterelClient", "Manifest metadata has been read");
        Logger.info("RalterelClient", "ApiKey: <hidden>");
        Logger.info("RalterelClient", "WebsiteId: " + this.websiteId);

        // request location update
        if(configuration.isLocationEnabled()) {
            new LocationControllerImpl(context).start();
            Logger.info("RalterelClient", "Location initialized");
        }

        // Keys map to handlers; IntentDispatcher chooses among them for broadcasts on the action
        // below.
        HashMap<String, IntentHandler> intentHandlerMap = new HashMap<>();
        intentHandlerMap.put("ralterel-token", new UserSubscribedReceiver());
        intentHandlerMap.put("notification-receiver", new ReceiveNotificationReceiver());
        intentHandlerMap.put("notification-click", new NotificationClickReceiver());

        this.notificationReceiver = new IntentDispatcher(intentHandlerMap);
        // Not exported, so only this app can deliver to the dispatcher.
        ContextCompat.registerReceiver(context, this.notificationReceiver,
                new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // register Activity tracker
        this.activityStack = new ActivityStackTracker();
        // The tracker goes into lifecycleCallbacks, so the forwarding methods below update it.
        lifecycleCallbacks.add(activityStack);

        // Android O and above notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;

            NotificationChannel lowPriorityChannel = new NotificationChannel("Ralterel_low_priority",
                    "Low Priority",
                    NotificationManager.IMPORTANCE_DEFAULT);
            lowPriorityChannel.setShowBadge(true);
            lowPriorityChannel.enableLights(true);
            lowPriorityChannel.enableVibration(true);
            lowPriorityChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            lowPriorityChannel.setLightColor(Color.CYAN);
            notificationManager.createNotificationChannel(lowPriorityChannel);


            NotificationChannel highPriorityChannel = new NotificationChannel("Ralterel_high_priority",
                    "High Priority",
                    NotificationManager.IMPORTANCE_HIGH);
            highPriorityChannel.setShowBadge(true);
            highPriorityChannel.enableLights(true);
            highPriorityChannel.enableVibration(true);
            highPriorityChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
            highPriorityChannel.setLightColor(Color.CYAN);
            notificationManager.createNotificationChannel(highPriorityChannel);
        }

        Logger.info("RalterelClient", "Acme Initialization complete with config: " + configuration.toString());

        // Blocks the calling thread until WorkManager answers; the states are only logged.
        try {
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosByTag("ralterel.workmanager").get();
            for (WorkInfo wf : workInfos) {
                Logger.debug("WorkState", wf.getState().name());
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Every queued request tagged by FormRequestWorker.WorkRequestBuilder is dropped at each
        // start.
        WorkManager.getInstance(context).cancelAllWorkByTag("ralterel.workmanager");

        // Started after the cancel above, so that its subscription request is not dropped with
        // the stale ones.
        if (configuration.isPushNotificationEnabled()) {
            // The saved token is passed along and is null when no token file exists or it is
            // empty.
            new PushRegistrar(context, this.apiKey, this.websiteId, getSubscribedToken()).start();
        }
    }

    /**
     * An empty token file is treated the same as a missing one, so callers see only null or a
     * non-empty token.
     */
    @Nullable
    public String getSubscribedToken() {
        String token = CookieFileReader.readFile(context, "ralterel_token.txt");
        if(token == null || token.isEmpty()) {
            return null;
        }
        else {
            return token;
        }
    }

    /**
     * Enable/Disable logs of the SDK.
     * @param enabled Enable logs. False by default. set to true if you want to see logs.
     */
    public void setLogEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Check whether a new session has started
        SessionManager.getInstance().checkSession();

        // Update Login when started from fresh state.
        if (activityStack.empty()) {
            LoginUpdater loginUpdater = new LoginUpdater(context, apiKey, websiteId);
            loginUpdater.start();
        }

        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The check runs before forwarding, so the tracker still holds the activity being
        // destroyed: the app closes when that is the last one.
        if (activityStack.size() <= 1) {
            // Remember when the app was closed
            SessionManager.getInstance().lastClosedTime = System.currentTimeMillis();
        }

        for (Application.ActivityLifecycleCallbacks activityLifecycleCallbacks : lifecycleCallbacks) {
            activityLifecycleCallbacks.onActivityDestroyed(activity);
        }
    }

    public void onAppTerminated() {
        // Pairs with the registerReceiver call in initialize.
        context.unregisterReceiver(this.notificationReceiver);
    }

    /**
     * Events are forwarded in insertion order; the activity tracker is added during initialize.
     */
    public final List<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();

}
