/*
 * Checks what the Application's start leaves behind: four unique WorkManager jobs in the ENQUEUED
 * state, a scheduled alarm, and a default uncaught exception handler.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A1: the Application start arms the workers and the idle alarm. */
@RunWith(RobolectricTestRunner.class)
public class SwitchPassPosAppTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000001");

    @Test
    public void startSchedulesTheWorkersAndTheIdleAlarm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManager workManager = WorkManager.getInstance(context);
        // get(0) throws when a name has no work at all, so a missing schedule fails with an
        // exception rather than an assertion; the name is the assertion message for a wrong state.
        for (String name : new String[] {"host_initialization_refresh_24h", "ecru_service_recovery_watchdog",
                "aar_uploader_status_5m", "diagnostic_full_status_snapshot_24h"}) {
            assertEquals(name, WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(name).get().get(0).getState());
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // peekNextScheduledAlarm returns null when no alarm is set, so this only checks that some
        // alarm exists.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
    }
}
