/*
 * Checks two background jobs of the SDK. First, a boot broadcast must leave a repeating alarm
 * aimed at RalterelMessagingService. Second, Logger must write fixed 500-byte records into a
 * 1000-slot file whose next slot is kept in a separate index file. The log test starts the client
 * with push and location off, so only logging is involved, and it seeds the index so that two
 * writes reach the wrap.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.ralterel.sdk.push_notification.service.RalterelMessagingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import app.messaging.CookieFileReader;
import app.ralterel.core.network.Logger;

/** Jobs 9 and 10: the reboot alarm and the SDK's log file. */
public class BootAndLogTest extends HostTestBase {

    @Test
    public void bootSetsAnHourlyAlarmForTheMessagingService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to its receivers before the alarm is read.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // One hour, 3,600,000 ms, between repeats, with the shadow's heuristic window rather than
        // a fixed window length.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        assertEquals(RalterelMessagingService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    private String record(File log, int slot) throws Exception {
        byte[] bytes = new byte[500];
        try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
            // Slot n begins at byte n × 500, so slot 998 starts at 499,000; readFully throws if
            // fewer than 500 bytes remain.
            file.seek(slot * 500L);
            file.readFully(bytes);
        }
        return new String(bytes);
    }

    @Test
    public void logRecordsFillTheirSlotsAndWrapAfterAThousand() throws Exception {
        RalterelClient client = startClient(new RalterelConfiguration().setPushNotificationEnabled(false).setLocationEnabled(false));
        File log = new File(app.getFilesDir(), "ralterel-logs.txt");
        File index = new File(app.getFilesDir(), "ralterel-logs.index");

        // With the index at 998, the two records land in slots 998 and 999, the file grows to
        // 500,000 bytes, and the index wraps to 0.
        CookieFileReader.writeFileAt(index.getPath(), "998");
        Logger.info("Test", "first");
        Logger.error("Test", "second");
        await(() -> log.length() == 1000 * 500);
        assertEquals("0", CookieFileReader.readFile(app, "ralterel-logs.index"));
        String first = record(log, 998);
        assertTrue(first, first.startsWith("\n") && first.contains(" - I/Test: first") && first.endsWith(" "));
        assertTrue(record(log, 999).contains(" - E/Test: second"));

        client.setLogEnabled(false);
        Logger.info("Test", "not written");
        // A record that must never appear cannot be awaited, so a fixed sleep gives any pending
        // write time before the check.
        Thread.sleep(200);
        assertEquals("0", CookieFileReader.readFile(app, "ralterel-logs.index"));
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("not written"));
    }
}
