/*
 * Runs the capture-service watchdog and the uploader status work through WorkManager's test
 * driver. After the device is registered and the printer settings are saved, the watchdog must
 * start the missing service. The status work then copies the uploader's failure into the
 * diagnostic_status preferences while the host is down, and clears it once a later upload
 * succeeds. Each enqueued run is released by marking its delay met, and the service is stopped
 * after the test.
 */
package com.velnotra.switchpasspos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.velnotra.switchpasspos.proxy.ProxyWorkerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import stubs.HostStandIn;
import stubs.PosStandIn;

/** Job S9: the capture-service watchdog and the uploader status chain. */
@RunWith(RobolectricTestRunner.class)
public class EcruServiceRecoveryWorkerTest {
    @Rule
    public HostRule rule = new HostRule("5e771e0000000003");

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        new ProxyWorkerManager(app).stop();
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the enqueued run of this unique work happen now. */
    private void runEnqueued(String workName, boolean periodic) throws Exception {
        // Only ENQUEUED runs are released. Periodic work needs its period delay met and one-time
        // work its initial delay; the idle then lets the resulting main-thread work finish.
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(workName).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                if (periodic) driver.setPeriodDelayMet(info.getId());
                else driver.setInitialDelayMet(info.getId());
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    private boolean uploaderFailureActive() throws Exception {
        // A missing entry reads as {}, so active stays false until the status work has written
        // one.
        String item = app.getSharedPreferences("diagnostic_status", 0).getString("aarUploaderFailure", "{}");
        return new JSONObject(item).optBoolean("active");
    }

    /**
     * The watchdog starts the wanted service that is missing; the status chain records the
     * uploader's failure while the host is down and resets it once the receipt went up.
     */
    @Test
    public void watchdogRestartsTheServiceAndStatusChainTracksTheUploader() throws Exception {
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        rule.lds.savePrinterIp("127.0.0.1");
        rule.lds.savePrinterMode(true);
        rule.lds.savePaperMode(false);
        // The service is wanted but not running, so only the watchdog run can start it.
        rule.lds.saveEcruServiceEnabled(true);
        assertFalse(SettingsSupport.isSwsServiceRunningQuietly(app));
        runEnqueued("ecru_service_recovery_watchdog", true);
        assertTrue(SettingsSupport.isSwsServiceRunningQuietly(app));

        PosStandIn.print(9100, null, 0, PosStandIn.epson(PosStandIn.CARD_SALE, false));
        HostRule.await(() -> rule.host.receipts.size() == 1);
        // The port is kept so that a new host can later answer at the same URL the uploader was
        // given.
        int port = URI.create(rule.host.baseUrl()).getPort();
        rule.host.close();
        // This cash sale is captured while the host is closed, so its upload fails.
        PosStandIn.print(9100, null, 0, PosStandIn.epson(PosStandIn.CASH_SALE, false));
        HostRule.await(() -> ProxyWorkerManager.readActiveUploaderStatus().isFailure());
        runEnqueued("aar_uploader_status_5m", false);
        assertTrue(uploaderFailureActive());

        // The new host starts with no receipts, so one receipt means the cash sale reached it
        // after the restart.
        rule.host = HostStandIn.start(port);
        HostRule.await(() -> rule.host.receipts.size() == 1);
        HostRule.await(() -> !ProxyWorkerManager.readActiveUploaderStatus().isFailure());
        runEnqueued("aar_uploader_status_5m", false);
        assertFalse(uploaderFailureActive());
    }
}
