/*
 * Queues settings reports for the host and schedules the worker that sends them. Each queue call
 * builds a fresh snapshot, stores it as the single pending event over any earlier one, and
 * enqueues unique work under one name with REPLACE. A newer enqueue therefore supersedes the
 * waiting job, and only the newest snapshot is sent. Install reports are queued once per
 * installation and only after onboarding. Modify reports wait 60 seconds so that a burst of
 * changes collapses into one send.
 */
package com.velnotra.switchpasspos.ecrusync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.settings.AppSettings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class EcruSettingsSyncManager {

    private static final String WORK_NAME = "ecru_settings_host_sync";
    /**
     * Each modify call overwrites the pending body and restarts this delay through REPLACE. For
     * example, changes at 0 s and at 30 s produce one send at about 90 s.
     */
    private static final long MODIFY_DEBOUNCE_SECONDS = 60;
    /**
     * Local time with no zone offset, including milliseconds.
     */
    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private EcruSettingsSyncManager() {
    }

    public static void queueInstallIfNeeded(Context context) {
        Context appContext = context.getApplicationContext();
        new AppSettings(appContext).syncHwid();

        EcruSettingsSyncStore store = EcruSettingsSyncStore.get(appContext);
        // The install for this installation token was already confirmed, so no new install
        // snapshot is built; only a leftover pending event is pushed.
        if (store.isInstallNotificationSentForCurrentInstall(appContext)) {
            schedulePendingNow(appContext);
            return;
        }

        LocalDataSource localDS = LocalDataSource.getLocalDS(appContext);
        // Nothing is queued before onboarding completes, so the install report waits for a later
        // call of this method.
        if (!localDS.hasCompletedWelcome()) {
            return;
        }

        queueSnapshot(appContext, EcruSettingsSnapshot.ACTION_INSTALL, 0, true);
    }

    public static void queueModify(Context context) {
        queueSnapshot(context.getApplicationContext(), EcruSettingsSnapshot.ACTION_MODIFY,
                MODIFY_DEBOUNCE_SECONDS, true);
    }

    public static void queueRestartSetup(Context context) {
        queueSnapshot(context.getApplicationContext(), EcruSettingsSnapshot.ACTION_RESTART_SETUP,
                0, true);
    }

    public static void schedulePendingNow(Context context) {
        EcruSettingsSyncStore store = EcruSettingsSyncStore.get(context);
        if (!store.hasPending()) {
            return;
        }
        enqueue(context.getApplicationContext(), 0);
    }

    /**
     * Package-private twin of schedulePendingNow. The worker calls it after a successful send when
     * a newer event is already stored.
     */
    static void scheduleRetry(Context context) {
        EcruSettingsSyncStore store = EcruSettingsSyncStore.get(context);
        if (!store.hasPending()) {
            return;
        }
        enqueue(context.getApplicationContext(), 0);
    }

    /**
     * The snapshot is built before the pending check, so with replaceExisting false an existing
     * event is kept and the new snapshot is dropped. Every caller in this class passes true.
     */
    private static void queueSnapshot(Context context, String action, long delaySeconds, boolean replaceExisting) {
        LocalDataSource localDS = LocalDataSource.getLocalDS(context);
        String created = LocalDateTime.now().format(DATE_FORMATTER);
        JSONObject request = EcruSettingsSnapshot.buildRequest(context, localDS, action, created);

        EcruSettingsSyncStore store = EcruSettingsSyncStore.get(context);
        if (!replaceExisting && store.hasPending()) {
            return;
        }

        // The returned id lets the worker clear only the event it actually sent, leaving one saved
        // during the request.
        long pendingId = store.savePending(action, created, request.toString());
        AarLogger.i("ECRU settings sync queued: action=" + action
                + ", pendingId=" + pendingId
                + ", delaySeconds=" + delaySeconds);
        enqueue(context, delaySeconds);
    }

    private static void enqueue(Context context, long delaySeconds) {
        // The job runs only with a connected network. After Result.retry, WorkManager waits with
        // exponential backoff starting at 30 seconds.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(EcruSettingsSyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(WORK_NAME);

        // A zero delay means the job runs as soon as the network constraint is met.
        if (delaySeconds > 0) {
            builder.setInitialDelay(delaySeconds, TimeUnit.SECONDS);
        }

        // REPLACE cancels any queued or running job with the same name before adding this one.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                builder.build()
        );
    }
}
