/*
 * Runs its checks in a fixed order: due, terminal ID present, retry throttle. Only then does it
 * record the attempt, get a session token and call initialization. After an expired-token error it
 * fetches a fresh token and retries once; a success is saved through InitializationFlowRouter.
 * Every outcome, including an exception, comes back as a RefreshResult whose type the caller can
 * switch on. A class-wide monitor makes concurrent callers from the different schedulers wait for
 * each other.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

/**
 * The background initialization refresh of the worker, the idle alarm, the watchdog and
 * settings-as-home: runs actionType 1 when 24 h have passed since the last success and no attempt
 * was made in the last hour, and applies a success. Runs one at a time; never throws.
 */
public final class InitializationRefreshRunner {

    /**
     * A second caller blocks here and then repeats every check, so it sees the times the first run
     * saved.
     */
    private static final Object LOCK = new Object();

    private InitializationRefreshRunner() {
    }

    /** Blocking: call from a worker thread. */
    public static RefreshResult runIfDue(Context context, LocalDataSource localDataSource, String source) {
        synchronized (LOCK) {
            // One timestamp serves the checks, the saved attempt time, the saved success time and
            // the result, so all of them agree.
            long nowMs = System.currentTimeMillis();
            try {
                // Checked first, so a recent success reports NOT_DUE even when the terminal ID is
                // empty.
                if (!CashierSessionManager.shouldRunInitialization(localDataSource, nowMs)) {
                    return new RefreshResult(RefreshResult.Type.NOT_DUE, "last initialization is recent", nowMs);
                }
                String terminalId = localDataSource.loadTerminalId().trim();
                if (terminalId.isEmpty()) {
                    return new RefreshResult(RefreshResult.Type.SKIPPED, "terminalID is empty", nowMs);
                }
                // Runs after the due and ID checks but before the attempt time is saved, so a
                // throttled call does not extend the cooldown.
                if (CashierSessionManager.shouldThrottleInitializationRetry(localDataSource, nowMs)) {
                    return new RefreshResult(RefreshResult.Type.THROTTLED, "retryDelayMs="
                            + CashierSessionManager.getInitializationRetryDelayMs(localDataSource, nowMs), nowMs);
                }
                // Saved before the request, so a failed attempt also starts the retry cooldown.
                localDataSource.saveLastInitializationAttemptAtMs(nowMs);
                AarLogger.i(source + " initialization refresh starting");

                // Called with false here and with true only in the retry after an expired-token
                // error.
                HostSessionManager.SessionResult session =
                        HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!session.isSuccess()) {
                    return failed(session, nowMs);
                }
                InitializationApi.InitializationResult result = InitializationApi.initialize(terminalId, session.getToken());
                // The retry happens at most once; a second error of any kind falls through to the
                // FAILED result below.
                if (result.getType() == InitializationApi.InitializationResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    session = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!session.isSuccess()) {
                        return failed(session, nowMs);
                    }
                    result = InitializationApi.initialize(terminalId, session.getToken());
                }
                // Any non-success outcome, from the first call or the retry, is reported with its
                // error signature.
                if (result.getType() != InitializationApi.InitializationResult.Type.SUCCESS) {
                    return new RefreshResult(RefreshResult.Type.FAILED,
                            "initialization failed: " + result.getErrorInfo().getSignature(), nowMs);
                }
                // State is written only on success, with nowMs recorded as the last initialization
                // time.
                InitializationFlowRouter.applySuccessfulInitializationState(context, localDataSource, result, nowMs);
                return new RefreshResult(RefreshResult.Type.SUCCESS, "mode=" + result.getMode()
                        + ", cashiers=" + result.isCashiersEnabled(), nowMs);
            } catch (Exception e) {
                // Exceptions from any step, the token calls and the store included, are logged and
                // turned into a FAILED result instead of propagating.
                AarLogger.eNetworkLocal(source + " initialization refresh failed", e);
                return new RefreshResult(RefreshResult.Type.FAILED, AarLogger.compact(e), nowMs);
            }
        }
    }

    /**
     * Shared by both token attempts so their failure messages have the same form.
     */
    private static RefreshResult failed(HostSessionManager.SessionResult session, long nowMs) {
        return new RefreshResult(RefreshResult.Type.FAILED,
                "session token failed: " + session.getErrorInfo().getSignature(), nowMs);
    }

    /**
     * Immutable outcome of one runIfDue call; the message is a short detail suited to logging.
     */
    public static final class RefreshResult {
        public enum Type { SUCCESS, NOT_DUE, SKIPPED, THROTTLED, FAILED }

        private final Type type;
        private final String message;
        private final long attemptedAtMs;

        /**
         * Package-private, so results are created only inside this package.
         */
        RefreshResult(Type type, String message, long attemptedAtMs) {
            this.type = type;
            this.message = message;
            this.attemptedAtMs = attemptedAtMs;
        }

        public Type getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        /** The time the run started, as saved for a success. */
        public long getAttemptedAtMs() {
            return attemptedAtMs;
        }
    }
}
