/*
 * Queues the install event and then a modify event, runs the queued sync work through
 * WorkManager's test driver, and checks each post the host receives, in order.
 */
package com.velnotra.switchpasspos.ecrusync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.velnotra.switchpasspos.HostRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S10: the ECRU settings events reach the host. */
@RunWith(RobolectricTestRunner.class)
public class EcruSettingsSyncTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000010");

    @Test
    public void installedAndModifyEventsReachTheHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        rule.lds.setWelcomeCompleted(true);

        EcruSettingsSyncManager.queueInstallIfNeeded(context);
        runSyncWork(context);
        HostRule.await(() -> rule.host.settingsSyncs.size() == 1);
        assertEquals("installed", rule.host.settingsSyncs.get(0).getString("action"));
        // The posted hwid is the one the rule was created with.
        assertEquals("c0ffee0000000010", rule.host.settingsSyncs.get(0).getString("hwid"));
        // The install sync also schedules the one-time full status snapshot.
        assertFalse(WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("diagnostic_full_status_snapshot_once").get().isEmpty());

        EcruSettingsSyncManager.queueModify(context);
        runSyncWork(context);
        HostRule.await(() -> rule.host.settingsSyncs.size() == 2);
        // The second post is appended after the install post, so it is at index 1.
        assertEquals("modify", rule.host.settingsSyncs.get(1).getString("action"));
    }

    private static void runSyncWork(Context context) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("ecru_settings_host_sync").get()) {
            // The unique work list can still hold finished runs of earlier events; only ENQUEUED
            // entries are driven.
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                // With the delay and constraints marked as met, the test driver runs the work at
                // once on the synchronous executor that TestSwitchPassPosApp configures.
                driver.setInitialDelayMet(info.getId());
                driver.setAllConstraintsMet(info.getId());
            }
        }
    }
}
