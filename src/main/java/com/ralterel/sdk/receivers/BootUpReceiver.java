/*
 * On any broadcast it receives, schedules an inexact repeating RTC_WAKEUP alarm that starts the
 * messaging service through a PendingIntent, first about one second from now and then every
 * intervalMillis.
 */
package com.ralterel.sdk.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralterel.sdk.push_notification.service.RalterelMessagingService;

public class BootUpReceiver extends BroadcastReceiver {
    /*
     * This time represent the interval at which the alarm repeats, in
     * millis_sec
     * */
    public int intervalMillis = 60 * 60 * 1000;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, RalterelMessagingService.class);
        // With a fixed request code of 0 and FLAG_UPDATE_CURRENT, every receive reuses the same
        // PendingIntent, so setting the alarm again replaces the earlier alarm instead of adding
        // another.
        PendingIntent pendingIntent =
                PendingIntent.getService(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // intervalMillis is 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
        alarmManager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 1000,
                intervalMillis,
                pendingIntent
        );
    }
}
