/*
 * Sets up process-wide services when the application process starts. Logging comes first, then
 * pending diagnostic retries, the periodic workers, the crash handler, update promotion and
 * settings-sync queueing. A last check restarts the ECRU service when the stored preference asks
 * for it. The crash handler chains to whichever default handler was installed before it.
 */
package com.velnotra.switchpasspos;

import android.app.Application;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.diagnostics.DiagnosticFullStatusSnapshotWorker;
import com.velnotra.switchpasspos.diagnostics.DiagnosticStatusReporter;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncManager;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.update.AppUpdateManager;

public class SwitchPassPosApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is set up first so that every later step here, including the startup log line
        // below, can write through it.
        AarLogger.init(this);
        DiagnosticStatusReporter.retryPendingAsync(this);
        DiagnosticFullStatusSnapshotWorker.schedule(this);
        AarLogger.i("Application onCreate: package=" + getPackageName()
                + ", applicationId=com.velnotra.ecru"
                + ", settingsAsHome=" + BrandCustomization.isSettingsHome()
                + ", transactionsEnabled=" + BrandCustomization.isTransactionsEnabled());
        installCrashLogging();
        AppUpdateManager.promoteInstalledUpdateIfNeeded(this);
        EcruSettingsSyncManager.queueInstallIfNeeded(this);
        EcruServiceRecoveryWorker.schedule(this);
        AarUploaderStatusWorker.schedule(this);
        PeriodicInitializationWorker.schedule(this);
        IdleInitializationScheduler.schedule(this);
        recoverDesiredEcruServiceState();
    }

    private void installCrashLogging() {
        // The previous handler is captured before it is replaced so that the lambda can hand the
        // crash on to it afterwards. When there was none, the crash is only logged and recorded.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            AarLogger.e("Uncaught exception on thread " + thread.getName(), throwable);
            // The crash is recorded before it is delegated, because the platform's default handler
            // normally ends the process.
            DiagnosticStatusReporter.recordCrash(SwitchPassPosApp.this, AarLogger.compact(throwable));
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * A restart is attempted only when printing is enabled for the brand, the stored preference
     * asks for the service, and it is not already running. The health tracker notes the missing
     * service and the attempt before the start begins.
     */
    private void recoverDesiredEcruServiceState() {
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("Application startup ECRU recovery skipped: printing is disabled for this brand");
            return;
        }
        LocalDataSource localDataSource = LocalDataSource.getLocalDS(this);
        boolean shouldRun = localDataSource.loadEcruServiceEnabled();
        AarLogger.i("Application startup ECRU recovery: desiredEcruServiceEnabled=" + shouldRun);
        if (!shouldRun || SettingsSupport.isSwsServiceRunning(this)) {
            return;
        }
        ServiceHealthTracker.recordMissingServiceObserved(this, "app_on_create");
        ServiceHealthTracker.recordAutomaticRecoveryAttempt(this, "app_on_create");
        // Start-and-verify runs on its own named thread so that onCreate returns without waiting
        // for it. The result is only logged.
        new Thread(() -> {
            EcruServiceController.ServiceStartResult result = EcruServiceController.startServiceAndVerify(this, localDataSource, "app_on_create");
            AarLogger.i("Application startup ECRU recovery result: success=" + result.isSuccess()
                    + ", alreadyRunning=" + result.isAlreadyRunning()
                    + ", failureReason=" + result.getFailureReason());
        }, "app-ecru-recovery").start();
    }
}
