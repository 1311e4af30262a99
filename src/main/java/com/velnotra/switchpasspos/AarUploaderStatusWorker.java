/*
 * Polls the uploader status every five minutes by chaining one-time WorkManager requests under a
 * single unique name, rather than using periodic work. schedule starts or restarts the chain, and
 * each doWork run enqueues the next one. cancel ends the chain, and so does disabled printing or
 * an off desired ECRU state. A run probes through AarUploaderStatusMonitor only when the ECRU
 * service is both wanted and running.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.concurrent.TimeUnit;

public final class AarUploaderStatusWorker extends Worker {

    /**
     * schedule, scheduleNext and cancel all share this unique name, and it is also added as a tag
     * on each request.
     */
    private static final String WORK_NAME = "aar_uploader_status_5m";
    private static final long POLL_DELAY_MINUTES = 5L;

    public AarUploaderStatusWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void schedule(@NonNull Context context) {
        // REPLACE drops any pending or running run, so the first poll comes five minutes after
        // this call.
        enqueue(context, true, ExistingWorkPolicy.REPLACE);
    }

    public static void cancel(@NonNull Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
        AarLogger.i("AAR uploader status worker cancelled: workName=" + WORK_NAME);
    }

    private static void scheduleNext(@NonNull Context context) {
        // Called from inside doWork while this work is still running. APPEND_OR_REPLACE queues the
        // next run behind the current one, whereas REPLACE would cancel the run in progress.
        enqueue(context, false, ExistingWorkPolicy.APPEND_OR_REPLACE);
    }

    private static void enqueue(@NonNull Context context,
                                boolean initialSchedule,
                                ExistingWorkPolicy policy) {
        Context appContext = context.getApplicationContext();
        // With printing disabled, the chain is cancelled instead of enqueued. The log is written
        // only on the first schedule, so repeated calls stay quiet.
        if (!BrandCustomization.isPrintingEnabled()) {
            WorkManager.getInstance(appContext).cancelUniqueWork(WORK_NAME);
            if (initialSchedule) {
                AarLogger.i("AAR uploader status worker skipped: printing is disabled for this brand");
            }
            return;
        }
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AarUploaderStatusWorker.class)
                .setInitialDelay(POLL_DELAY_MINUTES, TimeUnit.MINUTES)
                .addTag(WORK_NAME)
                .build();
        WorkManager.getInstance(appContext).enqueueUniqueWork(WORK_NAME, policy, request);
        if (initialSchedule) {
            // The logged interval is a literal; keep it in step with POLL_DELAY_MINUTES.
            AarLogger.i("AAR uploader status worker scheduled: intervalMinutes=5, workName=" + WORK_NAME);
        }
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("AAR uploader status worker run skipped: printing is disabled for this brand");
            // Returns without calling scheduleNext, so the chain ends here.
            return ListenableWorker.Result.success();
        }
        boolean desiredEnabled = LocalDataSource.getLocalDS(context).loadEcruServiceEnabled();
        boolean running = SettingsSupport.isSwsServiceRunning(context);
        AarLogger.i("AAR uploader status worker run: desiredEnabled=" + desiredEnabled
                + ", running=" + running);
        // An off desired state also ends the chain; a new schedule call is needed to start polling
        // again.
        if (!desiredEnabled) {
            AarLogger.i("AAR uploader status worker stopped: desired ECRU service state is off");
            return ListenableWorker.Result.success();
        }
        // A stopped service only skips the probe; the chain still continues, so probing resumes
        // once the service is running.
        if (running) {
            AarUploaderStatusMonitor.check(context, "AAR uploader status worker");
        } else {
            AarLogger.i("AAR uploader status worker skipped status probe: ECRU service is not running");
        }
        scheduleNext(context);
        // Always success, so WorkManager never retries a run; the next poll comes only from
        // scheduleNext.
        return ListenableWorker.Result.success();
    }
}
