/*
 * Start runs its checks in a fixed order: the brand printing flag, a process-wide in-progress
 * guard, an early exit when the service already runs, the printer endpoint and the terminal ID.
 * Only then does it launch, and it polls until the service shows as running. Stop follows the same
 * shape but has no guard and no failure records, and it cancels the uploader status worker once
 * the service is seen stopped. Both poll through waitForServiceState, which sleeps the calling
 * thread, so a call can block for several seconds.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.proxy.ProxyWorkerManager;

/**
 * Starts and stops the ECRU local AAR service through {@code ProxyWorkerManager} and verifies the
 * resulting service state, recording each step with {@code ServiceHealthTracker}.
 */
public final class EcruServiceController {

    /**
     * Together with VERIFY_DELAY_MS this bounds polling to about 8 × 300 = 2400 ms of sleep before
     * the final check.
     */
    private static final int VERIFY_ATTEMPTS = 8;
    private static final long VERIFY_DELAY_MS = 300L;
    /**
     * The lock is held only while reading or flipping startInProgress, never across the start
     * itself, so a concurrent caller returns at once instead of queuing behind the running start.
     */
    private static final Object START_LOCK = new Object();
    private static boolean startInProgress;

    /**
     * PRINTING_DISABLED is returned without a ServiceHealthTracker record; every other reason is
     * also passed to recordStartFailed before it is returned.
     */
    public enum FailureReason {
        PRINTING_DISABLED,
        PRINTER_ADDRESS_MISSING,
        PRINTER_ADDRESS_INVALID,
        TERMINAL_ID_MISSING,
        START_EXCEPTION,
        START_VERIFICATION_FAILED
    }

    /**
     * On success failureReason and error are null; alreadyRunning can only be true together with
     * success.
     */
    public static final class ServiceStartResult {
        private final boolean success;
        private final boolean alreadyRunning;
        private final FailureReason failureReason;
        private final Throwable error;

        private ServiceStartResult(boolean success, boolean alreadyRunning, FailureReason failureReason, Throwable error) {
            this.success = success;
            this.alreadyRunning = alreadyRunning;
            this.failureReason = failureReason;
            this.error = error;
        }

        public static ServiceStartResult success(boolean alreadyRunning) {
            return new ServiceStartResult(true, alreadyRunning, null, null);
        }

        /**
         * In this class a non-null error is passed only with START_EXCEPTION.
         */
        public static ServiceStartResult failure(FailureReason failureReason, Throwable error) {
            return new ServiceStartResult(false, false, failureReason, error);
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isAlreadyRunning() {
            return alreadyRunning;
        }

        public FailureReason getFailureReason() {
            return failureReason;
        }

        public Throwable getError() {
            return error;
        }
    }

    /**
     * A failure with a null error means the service was still seen running after polling; a
     * non-null error is the exception thrown while stopping.
     */
    public static final class ServiceStopResult {
        private final boolean success;
        private final Throwable error;

        private ServiceStopResult(boolean success, Throwable error) {
            this.success = success;
            this.error = error;
        }

        public static ServiceStopResult success() {
            return new ServiceStopResult(true, null);
        }

        public static ServiceStopResult failure(Throwable error) {
            return new ServiceStopResult(false, error);
        }

        public boolean isSuccess() {
            return success;
        }

        public Throwable getError() {
            return error;
        }
    }

    private EcruServiceController() {
    }

    /**
     * Returns at the first check that fails, so at most one failure reason is reported and
     * recorded. A successful launch blocks the caller while verification polls.
     */
    public static ServiceStartResult startServiceAndVerify(Context context, LocalDataSource localDS, String reason) {
        Context appContext = context.getApplicationContext();
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("ECRU start skipped: printing is disabled for this brand");
            return ServiceStartResult.failure(FailureReason.PRINTING_DISABLED, null);
        }
        // A second caller that arrives while a start is underway is reported as a success whether
        // or not the service is up yet; alreadyRunning then reflects only the state seen at that
        // moment.
        synchronized (START_LOCK) {
            if (startInProgress) {
                boolean alreadyRunning = SettingsSupport.isSwsServiceRunning(appContext);
                AarLogger.i("ECRU start skipped: reason=" + reason + ", startAlreadyInProgress=true, runningNow=" + alreadyRunning);
                if (alreadyRunning) {
                    ServiceHealthTracker.recordStartSucceeded(appContext, reason, true);
                    AarUploaderStatusWorker.schedule(appContext);
                }
                return ServiceStartResult.success(alreadyRunning);
            }
            startInProgress = true;
        }
        // The finally block clears the guard on every exit, including early returns and
        // exceptions; without it, later starts would be skipped forever.
        try {
            boolean runningBefore = SettingsSupport.isSwsServiceRunning(appContext);
            AarLogger.i("ECRU start requested: reason=" + reason + ", runningBefore=" + runningBefore
                    + ", foregroundNotificationPolicy=global_startForegroundService");
            ServiceHealthTracker.recordStartRequested(appContext, reason, runningBefore);
            ServiceHealthTracker.recordForegroundNotificationPolicyRequested(appContext, reason);
            // A running service short-circuits the endpoint and terminal checks, so invalid
            // settings are not detected in this case.
            if (runningBefore) {
                ServiceHealthTracker.recordStartSucceeded(appContext, reason, true);
                AarUploaderStatusWorker.schedule(appContext);
                return ServiceStartResult.success(true);
            }

            // The normalized value, not the stored raw one, is what is checked here and later
            // handed to ProxyWorkerManager.
            String printerEndpoint = SettingsSupport.normalizePrinterEndpoint(localDS.loadPrinterIp());
            if (printerEndpoint.isEmpty()) {
                AarLogger.i("ECRU start skipped: printer address not set");
                ServiceHealthTracker.recordStartFailed(appContext, reason, FailureReason.PRINTER_ADDRESS_MISSING, null);
                return ServiceStartResult.failure(FailureReason.PRINTER_ADDRESS_MISSING, null);
            }
            if (!SettingsSupport.isValidPrinterEndpoint(printerEndpoint)) {
                AarLogger.i("ECRU start skipped: printer address invalid");
                ServiceHealthTracker.recordStartFailed(appContext, reason, FailureReason.PRINTER_ADDRESS_INVALID, null);
                return ServiceStartResult.failure(FailureReason.PRINTER_ADDRESS_INVALID, null);
            }
            // Trimming makes a whitespace-only ID count as missing.
            String terminalId = localDS.loadTerminalId().trim();
            if (terminalId.isEmpty()) {
                AarLogger.i("ECRU start skipped: terminal ID missing");
                ServiceHealthTracker.recordStartFailed(appContext, reason, FailureReason.TERMINAL_ID_MISSING, null);
                return ServiceStartResult.failure(FailureReason.TERMINAL_ID_MISSING, null);
            }

            try {
                new ProxyWorkerManager(appContext).start(printerEndpoint, localDS);
            } catch (Exception e) {
                // The unwrapped cause is what gets logged, recorded and returned to the caller.
                Throwable cause = AarLogger.unwrap(e);
                AarLogger.e("ECRU start failed while preparing global foreground-notification launch", cause);
                ServiceHealthTracker.recordStartFailed(appContext, reason, FailureReason.START_EXCEPTION, cause);
                return ServiceStartResult.failure(FailureReason.START_EXCEPTION, cause);
            }
            // Blocks for up to about 2.4 s while the service comes up.
            boolean runningAfter = waitForServiceState(appContext, true);
            AarLogger.i("ECRU start verification: runningAfter=" + runningAfter);
            if (!runningAfter) {
                ServiceHealthTracker.recordStartFailed(appContext, reason, FailureReason.START_VERIFICATION_FAILED, null);
                return ServiceStartResult.failure(FailureReason.START_VERIFICATION_FAILED, null);
            }
            ServiceHealthTracker.recordStartSucceeded(appContext, reason, false);
            AarUploaderStatusWorker.schedule(appContext);
            return ServiceStartResult.success(false);
        } finally {
            synchronized (START_LOCK) {
                startInProgress = false;
            }
        }
    }

    /**
     * Reports success when printing is disabled or the service is already down. In the latter case
     * the uploader worker is still cancelled and ProxyWorkerManager is not touched. A failing stop
     * is only logged, not recorded with ServiceHealthTracker.
     */
    public static ServiceStopResult stopServiceAndVerify(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("ECRU stop skipped: printing is disabled for this brand");
            return ServiceStopResult.success();
        }
        boolean runningBefore = SettingsSupport.isSwsServiceRunning(appContext);
        AarLogger.i("ECRU stop requested: reason=" + reason + ", runningBefore=" + runningBefore);
        ServiceHealthTracker.recordStopRequested(appContext, reason, runningBefore);
        if (!runningBefore) {
            AarUploaderStatusWorker.cancel(appContext);
            return ServiceStopResult.success();
        }

        try {
            new ProxyWorkerManager(appContext).stop();
        } catch (Exception e) {
            Throwable cause = AarLogger.unwrap(e);
            AarLogger.e("ECRU stop failed while stopping AAR worker/service", cause);
            return ServiceStopResult.failure(cause);
        }

        boolean stopped = waitForServiceState(appContext, false);
        // The uploader worker is cancelled only after the stop is confirmed; if polling times out
        // it stays scheduled.
        if (stopped) {
            AarUploaderStatusWorker.cancel(appContext);
        }
        AarLogger.i("ECRU stop verification: stopped=" + stopped);
        return stopped
                ? ServiceStopResult.success()
                : ServiceStopResult.failure(null);
    }

    /**
     * Returns true as soon as the observed state matches. With printing disabled the service is
     * treated as not running without being queried. Example: the service appears 700 ms after
     * launch, so the checks at 0, 300 and 600 ms fail and the check at 900 ms succeeds.
     */
    private static boolean waitForServiceState(Context context, boolean expectedRunning) {
        if (!BrandCustomization.isPrintingEnabled()) {
            return !expectedRunning;
        }
        for (int i = 0; i < VERIFY_ATTEMPTS; i++) {
            if (SettingsSupport.isSwsServiceRunning(context) == expectedRunning) {
                return true;
            }
            try {
                Thread.sleep(VERIFY_DELAY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops sleeping; the final check
                // below still runs once.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // This extra check means up to nine observations in total, and it gives an interrupted
        // wait one last look.
        return SettingsSupport.isSwsServiceRunning(context) == expectedRunning;
    }
}
