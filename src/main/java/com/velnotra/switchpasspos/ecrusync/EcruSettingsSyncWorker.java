/*
 * WorkManager job that sends the stored pending settings event to the host. It loads the event and
 * returns retry until a hardware id is available and, for install events, until onboarding is
 * done. It then posts the body through MerchantTerminalApi. On success it clears the event only if
 * no newer one replaced it, and for installs it records the notification and schedules a
 * diagnostics snapshot. Every failure or exception returns retry, so the exponential backoff set
 * by EcruSettingsSyncManager governs the next attempt.
 */
package com.velnotra.switchpasspos.ecrusync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.diagnostics.DiagnosticFullStatusSnapshotWorker;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.settings.AppSettings;

public final class EcruSettingsSyncWorker extends Worker {

    public EcruSettingsSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        EcruSettingsSyncStore store = EcruSettingsSyncStore.get(context);
        EcruSettingsSyncStore.PendingEvent pending = store.loadPending();
        if (pending == null) {
            // Nothing is pending, for example because an earlier run already sent it, so the job
            // ends successfully without a network call.
            return Result.success();
        }

        String hwid = new AppSettings(context).syncHwid();
        if (hwid.trim().isEmpty()) {
            AarLogger.i("ECRU settings sync postponed: hwid is empty");
            return Result.retry();
        }

        // Onboarding is checked again at send time, so an install report is never sent before
        // onboarding completes.
        if (EcruSettingsSnapshot.isInstallAction(pending.getAction())) {
            LocalDataSource localDS = LocalDataSource.getLocalDS(context);
            if (!localDS.hasCompletedWelcome()) {
                AarLogger.i("ECRU settings sync postponed: install waits for onboarding completion");
                return Result.retry();
            }
        }

        try {
            MerchantTerminalApi.SettingsSyncResult result =
                    MerchantTerminalApi.syncEcruSettings(hwid, pending.getBody());

            if (result.isSuccess()) {
                // This uses the id captured at load, so an event saved while the request was in
                // flight is not erased.
                store.clearPendingIfCurrent(pending.getId());
                if (EcruSettingsSnapshot.isInstallAction(pending.getAction())) {
                    store.markInstallNotificationSent(context);
                    // Only after a confirmed install report: a one-time diagnostic snapshot is
                    // scheduled 60000 ms, one minute, later.
                    DiagnosticFullStatusSnapshotWorker.scheduleOneTime(context, 60000L);
                }
                AarLogger.i("ECRU settings sync sent: action=" + pending.getAction()
                        + ", pendingId=" + pending.getId()
                        + ", httpCode=" + result.getHttpCode());
                // A newer event was saved during the request, so another run is scheduled right
                // away instead of waiting for the next queue call.
                if (store.hasPending()) {
                    EcruSettingsSyncManager.scheduleRetry(context);
                }
                return Result.success();
            }

            AarLogger.i("ECRU settings sync failed: action=" + pending.getAction()
                    + ", pendingId=" + pending.getId()
                    + ", httpCode=" + result.getHttpCode()
                    + ", willRetry=true");
            return Result.retry();
        } catch (Exception e) {
            AarLogger.eNetworkLocal("ECRU settings sync failed", e);
            return Result.retry();
        }
    }
}
