/*
 * Checks that AarLogger writes to the diagnostic log only after debug logging is turned on. Crash
 * and network-failure status items must reach the host as active, and the failure must be reported
 * inactive after a network success. The one-time full status snapshot is driven through
 * WorkManager's test driver, and the last diagnostics post is checked.
 */
package com.velnotra.switchpasspos.diagnostics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.velnotra.switchpasspos.HostRule;
import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** S11: the diagnostic log, the status reports and the full status snapshot. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000011");

    @Test
    public void logsOnlyWhileEnabled() {
        Context context = RuntimeEnvironment.getApplication();
        // Logged before enabling, so nothing is stored and no upload is available.
        AarLogger.i("not recorded");
        assertFalse(DiagnosticLogStore.hasLogs(context));
        assertFalse(DiagnosticLogUploadStub.prepare(context).isAvailable());
        DiagnosticLogger.setDebugLogEnabled(true);
        AarLogger.i("recorded");
        assertTrue(DiagnosticLogStore.hasLogs(context));
        assertTrue(DiagnosticLogUploadStub.prepare(context).isAvailable());
    }

    @Test
    public void statusChangesAndTheSnapshotReachTheHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        DiagnosticStatusReporter.recordCrash(context, "IllegalStateException: boom");
        AarLogger.eNetwork("receipt upload failed", new IOException("connection reset"));
        // Reports are posted asynchronously, so this polls until each item has been seen active.
        HostRule.await(() -> reported("hostCommunicationFailure", true) && reported("lastCrash", true));
        AarLogger.networkSuccess("receipt uploaded");
        // reported scans every report, so the earlier active report cannot satisfy this; only a
        // later report with active false can.
        HostRule.await(() -> reported("hostCommunicationFailure", false));

        // Scheduled with a 60-second delay; setInitialDelayMet below skips the wait.
        DiagnosticFullStatusSnapshotWorker.scheduleOneTime(context, 60_000L);
        java.util.UUID work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("diagnostic_full_status_snapshot_once").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work);
        // The sent-at time stays 0 until the snapshot has gone out.
        HostRule.await(() -> rule.lds.loadLastFullStatusSnapshotSentAtMs() > 0);
        JSONObject snapshot = rule.host.diagnostics.get(rule.host.diagnostics.size() - 1);
        assertTrue(snapshot.getJSONObject("ecruSettings").has("application"));
    }

    /** Whether a status report carried the item with this active flag. */
    private boolean reported(String item, boolean active) {
        // Iterated under the list's own lock because reports can be added while the test polls.
        synchronized (rule.host.diagnostics) {
            for (JSONObject report : rule.host.diagnostics) {
                JSONObject items = report.optJSONObject("items");
                if (items != null && items.has(item) && items.optJSONObject(item).optBoolean("active") == active) {
                    return true;
                }
            }
        }
        return false;
    }
}
