/*
 * Builds a JSON status snapshot of the terminal and posts it through
 * MerchantTerminalApi.postDiagnostics, run by WorkManager both as unique periodic work and as an
 * on-demand one-time job, each requiring a network. After each accepted post, doWork stores the
 * send time in LocalDataSource and skips periodic runs within 24 hours of it. One-time runs carry
 * an input flag that bypasses that check. Both schedulers use the application context and fixed
 * unique names, so repeated calls never stack jobs.
 */
package com.velnotra.switchpasspos.diagnostics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velnotra.switchpasspos.ServiceHealthTracker;
import com.velnotra.switchpasspos.SettingsSupport;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSnapshot;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.proxy.EcruNotificationSupport;
import com.velnotra.switchpasspos.proxy.ProxyWorkerManager;
import com.velnotra.switchpasspos.update.AppUpdateStore;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Sends the host a full status snapshot of the terminal (service health, notifications, ECRU
 * settings, uploader status, update state): every 24 h, and once on request.
 */
public final class DiagnosticFullStatusSnapshotWorker extends Worker {

    /**
     * Used as both the unique work name and the tag of the periodic job.
     */
    private static final String WORK_NAME = "diagnostic_full_status_snapshot_24h";
    private static final String ONE_TIME_WORK_NAME = "diagnostic_full_status_snapshot_once";
    private static final String KEY_ONE_TIME = "oneTime";
    /**
     * Minimum gap since the last accepted send before a periodic run posts again.
     */
    private static final long INTERVAL_MS = TimeUnit.HOURS.toMillis(24);

    public DiagnosticFullStatusSnapshotWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Unique periodic work (24 h, network required); repeated calls keep the existing one. */
    public static void schedule(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                DiagnosticFullStatusSnapshotWorker.class, 24, TimeUnit.HOURS)
                .setConstraints(connected())
                .addTag(WORK_NAME)
                .build();
        // KEEP leaves an already enqueued periodic job and its timing untouched.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** One snapshot after delayMs milliseconds, replacing one not yet sent. */
    public static void scheduleOneTime(Context context, long delayMs) {
        // The input flag marks the run as one-time, so doWork sends even when a snapshot went out
        // recently.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DiagnosticFullStatusSnapshotWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(connected())
                .setInputData(new Data.Builder().putBoolean(KEY_ONE_TIME, true).build())
                .addTag(ONE_TIME_WORK_NAME)
                .build();
        // REPLACE drops a pending one-time request, so two calls in quick succession send one
        // snapshot, after the later delay.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(ONE_TIME_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        LocalDataSource localDataSource = LocalDataSource.getLocalDS(context);
        long nowMs = System.currentTimeMillis();
        // A periodic run right after another snapshot (e.g. the one-time one) has nothing new.
        if (!getInputData().getBoolean(KEY_ONE_TIME, false)
                && nowMs - localDataSource.loadLastFullStatusSnapshotSentAtMs() < INTERVAL_MS) {
            // Example: a one-time snapshot accepted at hour 0 stores that time. A periodic run at
            // hour 6 sees 6 h < 24 h and returns success without posting.
            return Result.success();
        }
        String terminalId = localDataSource.loadTerminalId().trim();
        String hwid = localDataSource.loadHwid().trim();
        // Without a terminal ID and hwid there is no identity to report under. Success means no
        // retries until the next period.
        if (terminalId.isEmpty() || hwid.isEmpty()) {
            return Result.success();
        }
        try {
            JSONObject snapshot = new JSONObject()
                    .put("kind", "snapshot")
                    .put("terminalID", terminalId)
                    .put("appVersion", "8.4.0")
                    .put("serviceRunning", SettingsSupport.isSwsServiceRunningQuietly(context))
                    .put("serviceHealth", ServiceHealthTracker.load(context).toLogSummary())
                    .put("notifications", EcruNotificationSupport.collectDiagnostics(context).toLogSummary())
                    .put("ecruSettings", EcruSettingsSnapshot.buildSettings(context, localDataSource))
                    .put("uploaderStatus", ProxyWorkerManager.readActiveUploaderStatus().toCompactDescription())
                    .put("appUpdateStatus", AppUpdateStore.get(context).loadState().getStatus());
            // If the host rejects the post, WorkManager retries with backoff, and the stored send
            // time is left unchanged.
            MerchantTerminalApi.SettingsSyncResult result = MerchantTerminalApi.postDiagnostics(hwid, snapshot);
            if (!result.isSuccess()) {
                AarLogger.i("diagnostic full status snapshot rejected: httpCode=" + result.getHttpCode());
                return Result.retry();
            }
            // Stored only after acceptance, so a failed send never suppresses the next periodic
            // run.
            localDataSource.saveLastFullStatusSnapshotSentAtMs(nowMs);
            return Result.success();
        } catch (IOException e) {
            // I/O errors count as transient and are retried.
            AarLogger.eNetworkLocal("diagnostic full status snapshot failed", e);
            return Result.retry();
        } catch (Exception e) {
            // Any other exception, such as a JSON or collector failure, ends the run as success so
            // it is not retried.
            AarLogger.e("diagnostic full status snapshot could not be built", e);
            return Result.success();
        }
    }

    private static Constraints connected() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
