/*
 * This is a WorkManager watchdog that runs every 30 minutes and restarts the service when the
 * stored desired state is on but the service is not running. When the service is healthy or has
 * just been recovered, it also runs the due initialization refresh. Every run returns success, so
 * WorkManager never retries a run; a failed recovery waits for the next period.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.concurrent.TimeUnit;

public final class EcruServiceRecoveryWorker extends Worker {

    /**
     * Used as both the unique work name and the tag; cancel targets the unique name.
     */
    private static final String WORK_NAME = "ecru_service_recovery_watchdog";
    /**
     * Passed as the reason to the health tracker and to startServiceAndVerify.
     */
    private static final String TRIGGER = "watchdog_periodic";

    public EcruServiceRecoveryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * When printing is disabled this removes any existing watchdog instead of enqueuing one. KEEP
     * means a repeated call leaves an already enqueued watchdog and its timer untouched.
     */
    public static void schedule(Context context) {
        if (!BrandCustomization.isPrintingEnabled()) {
            cancel(context);
            AarLogger.i("ECRU watchdog skipped: printing is disabled for this brand");
            return;
        }
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                EcruServiceRecoveryWorker.class,
                30L,
                TimeUnit.MINUTES
        )
                .addTag(WORK_NAME)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
        AarLogger.i("ECRU watchdog scheduled: intervalMinutes=30, workName=" + WORK_NAME);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
    }

    /**
     * Does nothing when printing is disabled or the desired state is off; a running service is
     * never stopped from here.
     */
    @Override
    public ListenableWorker.Result doWork() {
        Context appContext = getApplicationContext();
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("ECRU watchdog run skipped: printing is disabled for this brand");
            return Result.success();
        }
        LocalDataSource localDS = LocalDataSource.getLocalDS(appContext);
        boolean desiredEnabled = localDS.loadEcruServiceEnabled();
        boolean running = SettingsSupport.isSwsServiceRunning(appContext);
        AarLogger.i("ECRU watchdog run: desiredEnabled=" + desiredEnabled + ", running=" + running);

        if (!desiredEnabled) {
            AarLogger.i("ECRU watchdog: skipping because desired state is off");
            return Result.success();
        }
        // The healthy path also runs the uploader status check, which the recovery path skips.
        if (running) {
            ServiceHealthTracker.recordHealthyObserved(appContext, TRIGGER);
            AarLogger.i("ECRU watchdog: healthy periodic check");
            AarUploaderStatusMonitor.check(appContext, "ECRU watchdog");
            runInitializationDueCheck(appContext, localDS, "ECRU watchdog healthy");
            return Result.success();
        }

        // Both observations are recorded before the start attempt; startServiceAndVerify then
        // records its own outcome.
        ServiceHealthTracker.recordMissingServiceObserved(appContext, TRIGGER);
        ServiceHealthTracker.recordAutomaticRecoveryAttempt(appContext, TRIGGER);
        EcruServiceController.ServiceStartResult result =
                EcruServiceController.startServiceAndVerify(appContext, localDS, TRIGGER);
        AarLogger.i("ECRU watchdog recovery result: success=" + result.isSuccess()
                + ", alreadyRunning=" + result.isAlreadyRunning()
                + ", failureReason=" + result.getFailureReason());
        // alreadyRunning is only ever true together with success, so this condition reduces to
        // isSuccess(). It also holds when another start was merely in progress, even if the
        // service is not up yet.
        if (result.isSuccess() || result.isAlreadyRunning()) {
            runInitializationDueCheck(appContext, localDS, "ECRU watchdog recovered");
        } else {
            AarLogger.i("ECRU watchdog initialization check skipped: service is still unavailable");
        }
        return Result.success();
    }

    private void runInitializationDueCheck(Context context, LocalDataSource localDS, String source) {
        InitializationRefreshRunner.RefreshResult initResult =
                InitializationRefreshRunner.runIfDue(context, localDS, source);
        AarLogger.i("ECRU watchdog initialization check: result=" + initResult.getType()
                + ", message=" + initResult.getMessage());
    }
}
