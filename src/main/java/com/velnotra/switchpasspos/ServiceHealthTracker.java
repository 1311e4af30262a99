/*
 * Keeps a record of the latest service lifecycle events in one private SharedPreferences file:
 * start requests, successful starts, start failures, health checks, missing-service sightings,
 * automatic recoveries and stops. Each record method stamps the current wall-clock time into its
 * own key, overwrites the shared last-trigger key, and writes an info log line. The last-trigger
 * key therefore always holds the trigger of the most recent call of any kind. Some events also
 * update DiagnosticStatusReporter: a successful start or a "settings_toggle_off" stop resets the
 * start failure, and two failure reasons record one. load reads all eleven keys back into an
 * immutable Snapshot, where 0, an empty string or false means never recorded.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnotra.switchpasspos.diagnostics.DiagnosticStatusReporter;
import com.velnotra.switchpasspos.proxy.AarLogger;

/**
 * Holds only static methods; the private constructor below blocks instances, so state lives only
 * in the preferences file.
 */
public final class ServiceHealthTracker {

    /**
     * Name of the preferences file; renaming it would leave previously stored values unread, and
     * load would report defaults.
     */
    private static final String PREFS = "ecru_service_health";

    private static final String KEY_LAST_START_REQUESTED_AT_MS = "lastStartRequestedAtMs";
    private static final String KEY_LAST_FOREGROUND_POLICY_REQUESTED_AT_MS = "lastForegroundPolicyRequestedAtMs";
    private static final String KEY_LAST_SUCCESSFUL_START_AT_MS = "lastSuccessfulStartAtMs";
    private static final String KEY_LAST_HEALTHY_OBSERVED_AT_MS = "lastHealthyObservedAtMs";
    private static final String KEY_LAST_FAILURE_REASON = "lastFailureReason";
    private static final String KEY_LAST_FAILURE_MESSAGE = "lastFailureMessage";
    private static final String KEY_LAST_RECOVERY_TRIGGER = "lastRecoveryTrigger";
    private static final String KEY_LAST_MISSING_SERVICE_OBSERVED_AT_MS = "lastMissingServiceObservedAtMs";
    private static final String KEY_LAST_AUTOMATIC_RECOVERY_ATTEMPT_AT_MS = "lastAutomaticRecoveryAttemptAtMs";
    private static final String KEY_LAST_STOP_REQUESTED_AT_MS = "lastStopRequestedAtMs";
    /**
     * Both recordStartRequested and recordStopRequested write this key, so it holds the flag from
     * whichever of the two ran last.
     */
    private static final String KEY_LAST_RUNNING_BEFORE_START = "lastRunningBeforeStart";

    private ServiceHealthTracker() {}

    public static void recordStartRequested(
            Context context,
            String trigger,
            boolean runningBefore
    ) {
        // Wall-clock milliseconds, so stored times can jump if the device clock is changed.
        long now = System.currentTimeMillis();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after this call in the same process already sees the new values.
        prefs(context).edit()
                .putLong(KEY_LAST_START_REQUESTED_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .putBoolean(KEY_LAST_RUNNING_BEFORE_START, runningBefore)
                .apply();

        AarLogger.i(
                "ServiceHealthTracker start requested: trigger=" + safe(trigger) +
                        ", runningBefore=" + runningBefore +
                        ", atMs=" + now
        );
    }

    public static void recordForegroundNotificationPolicyRequested(
            Context context,
            String trigger
    ) {
        long now = System.currentTimeMillis();
        prefs(context).edit()
                .putLong(KEY_LAST_FOREGROUND_POLICY_REQUESTED_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .apply();

        AarLogger.i(
                "ServiceHealthTracker foreground policy requested: trigger=" + safe(trigger) +
                        ", atMs=" + now
        );
    }

    /**
     * alreadyRunning only appears in the log line; it is not stored.
     */
    public static void recordStartSucceeded(
            Context context,
            String trigger,
            boolean alreadyRunning
    ) {
        long now = System.currentTimeMillis();
        // Removing both failure keys makes load return empty strings for them until the next
        // recordStartFailed call.
        prefs(context).edit()
                .putLong(KEY_LAST_SUCCESSFUL_START_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .remove(KEY_LAST_FAILURE_REASON)
                .remove(KEY_LAST_FAILURE_MESSAGE)
                .apply();

        AarLogger.i(
                "ServiceHealthTracker start succeeded: trigger=" + safe(trigger) +
                        ", alreadyRunning=" + alreadyRunning +
                        ", atMs=" + now
        );

        // A successful service start clears any recorded startup failure in diagnostics.
        DiagnosticStatusReporter.resetEcruServiceStartFailure(context, safe(trigger));
    }

    public static void recordHealthyObserved(
            Context context,
            String trigger
    ) {
        long now = System.currentTimeMillis();
        prefs(context).edit()
                .putLong(KEY_LAST_HEALTHY_OBSERVED_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .apply();

        AarLogger.i(
                "ServiceHealthTracker healthy observed: trigger=" + safe(trigger) +
                        ", atMs=" + now
        );
    }

    /**
     * No failure timestamp is stored; the time only appears in the log line.
     */
    public static void recordStartFailed(
            Context context,
            String trigger,
            EcruServiceController.FailureReason reason,
            Throwable throwable
    ) {
        long now = System.currentTimeMillis();
        // A null reason is stored as "unknown", and isHostReportableStartFailure returns false for
        // it, so it never reaches diagnostics.
        String reasonName = reason == null ? "unknown" : reason.name();
        // The message joins the exception class and message, for example "IllegalStateException:
        // boom"; a null getMessage gives "IllegalStateException: null", and a null throwable
        // stores an empty string.
        String message = throwable == null ? "" : safe(throwable.getClass().getSimpleName()
                + ": " + throwable.getMessage());

        prefs(context).edit()
                .putString(KEY_LAST_FAILURE_REASON, reasonName)
                .putString(KEY_LAST_FAILURE_MESSAGE, message)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .apply();

        AarLogger.i(
                "ServiceHealthTracker start failed: trigger=" + safe(trigger) +
                        ", failureReason=" + reasonName +
                        ", failureMessage=" + message +
                        ", atMs=" + now
        );

        // Only host-reportable startup failures are mirrored into diagnostics.
        if (isHostReportableStartFailure(reason)) {
            // The raw throwable is passed on, not the formatted message, and it may be null here.
            DiagnosticStatusReporter.recordEcruServiceStartFailure(
                    context,
                    safe(trigger),
                    reasonName,
                    throwable
            );
        }
    }

    /**
     * Only START_EXCEPTION and START_VERIFICATION_FAILED return true; every other value and null
     * return false.
     */
    private static boolean isHostReportableStartFailure(EcruServiceController.FailureReason reason) {
        return reason == EcruServiceController.FailureReason.START_EXCEPTION
                || reason == EcruServiceController.FailureReason.START_VERIFICATION_FAILED;
    }

    public static void recordMissingServiceObserved(
            Context context,
            String trigger
    ) {
        long now = System.currentTimeMillis();
        prefs(context).edit()
                .putLong(KEY_LAST_MISSING_SERVICE_OBSERVED_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .apply();

        AarLogger.i(
                "ServiceHealthTracker missing service observed: trigger=" + safe(trigger) +
                        ", atMs=" + now
        );
    }

    public static void recordAutomaticRecoveryAttempt(
            Context context,
            String trigger
    ) {
        long now = System.currentTimeMillis();
        prefs(context).edit()
                .putLong(KEY_LAST_AUTOMATIC_RECOVERY_ATTEMPT_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safe(trigger))
                .apply();

        AarLogger.i(
                "ServiceHealthTracker automatic recovery attempt: trigger=" + safe(trigger) +
                        ", atMs=" + now
        );
    }

    /**
     * wasRunning goes into the running-before-start key, overwriting whatever recordStartRequested
     * stored there.
     */
    public static void recordStopRequested(
            Context context,
            String trigger,
            boolean wasRunning
    ) {
        long now = System.currentTimeMillis();
        // The trigger is computed once and reused for the write, the log line and the comparison;
        // a null trigger becomes "" and so never matches "settings_toggle_off".
        String safeTrigger = safe(trigger);

        prefs(context).edit()
                .putLong(KEY_LAST_STOP_REQUESTED_AT_MS, now)
                .putString(KEY_LAST_RECOVERY_TRIGGER, safeTrigger)
                .putBoolean(KEY_LAST_RUNNING_BEFORE_START, wasRunning)
                .apply();

        AarLogger.i(
                "ServiceHealthTracker stop requested: trigger=" + safeTrigger +
                        ", runningBefore=" + wasRunning +
                        ", atMs=" + now
        );

        // Turning the service off in settings clears startup failure diagnostics.
        if ("settings_toggle_off".equals(safeTrigger)) {
            DiagnosticStatusReporter.resetEcruServiceStartFailure(context, safeTrigger);
        }
    }

    /**
     * Reads each key with a default of 0L, "" or false, so a fresh install yields a snapshot of
     * all zeros and empty strings.
     */
    public static Snapshot load(Context context) {
        SharedPreferences prefs = prefs(context);
        return new Snapshot(
                prefs.getLong(KEY_LAST_START_REQUESTED_AT_MS, 0L),
                prefs.getLong(KEY_LAST_FOREGROUND_POLICY_REQUESTED_AT_MS, 0L),
                prefs.getLong(KEY_LAST_SUCCESSFUL_START_AT_MS, 0L),
                prefs.getLong(KEY_LAST_HEALTHY_OBSERVED_AT_MS, 0L),
                prefs.getString(KEY_LAST_FAILURE_REASON, ""),
                prefs.getString(KEY_LAST_FAILURE_MESSAGE, ""),
                prefs.getString(KEY_LAST_RECOVERY_TRIGGER, ""),
                prefs.getLong(KEY_LAST_MISSING_SERVICE_OBSERVED_AT_MS, 0L),
                prefs.getLong(KEY_LAST_AUTOMATIC_RECOVERY_ATTEMPT_AT_MS, 0L),
                prefs.getLong(KEY_LAST_STOP_REQUESTED_AT_MS, 0L),
                prefs.getBoolean(KEY_LAST_RUNNING_BEFORE_START, false)
        );
    }

    /**
     * Going through the application context gives every caller the same file, whichever Context it
     * holds.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Turns a null into "", so null is never stored or written as "null" in the log lines.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Immutable copy of the stored values taken at one moment; later record calls do not change an
     * existing instance.
     */
    public static final class Snapshot {
        private final long lastStartRequestedAtMs;
        private final long lastForegroundPolicyRequestedAtMs;
        private final long lastSuccessfulStartAtMs;
        private final long lastHealthyObservedAtMs;
        private final String lastFailureReason;
        private final String lastFailureMessage;
        private final String lastRecoveryTrigger;
        private final long lastMissingServiceObservedAtMs;
        private final long lastAutomaticRecoveryAttemptAtMs;
        private final long lastStopRequestedAtMs;
        private final boolean lastRunningBeforeStart;

        private Snapshot(
                long lastStartRequestedAtMs,
                long lastForegroundPolicyRequestedAtMs,
                long lastSuccessfulStartAtMs,
                long lastHealthyObservedAtMs,
                String lastFailureReason,
                String lastFailureMessage,
                String lastRecoveryTrigger,
                long lastMissingServiceObservedAtMs,
                long lastAutomaticRecoveryAttemptAtMs,
                long lastStopRequestedAtMs,
                boolean lastRunningBeforeStart
        ) {
            this.lastStartRequestedAtMs = lastStartRequestedAtMs;
            this.lastForegroundPolicyRequestedAtMs = lastForegroundPolicyRequestedAtMs;
            this.lastSuccessfulStartAtMs = lastSuccessfulStartAtMs;
            this.lastHealthyObservedAtMs = lastHealthyObservedAtMs;
            // The three string fields are normalised from null to "", so toLogSummary never prints
            // "null" for them.
            this.lastFailureReason = lastFailureReason == null ? "" : lastFailureReason;
            this.lastFailureMessage = lastFailureMessage == null ? "" : lastFailureMessage;
            this.lastRecoveryTrigger = lastRecoveryTrigger == null ? "" : lastRecoveryTrigger;
            this.lastMissingServiceObservedAtMs = lastMissingServiceObservedAtMs;
            this.lastAutomaticRecoveryAttemptAtMs = lastAutomaticRecoveryAttemptAtMs;
            this.lastStopRequestedAtMs = lastStopRequestedAtMs;
            this.lastRunningBeforeStart = lastRunningBeforeStart;
        }

        /**
         * Lists every field in declaration order as key=value pairs, with timestamps as raw epoch
         * milliseconds; an unset time prints as 0.
         */
        public String toLogSummary() {
            return "lastStartRequestedAtMs=" + lastStartRequestedAtMs +
                    ", lastForegroundPolicyRequestedAtMs=" + lastForegroundPolicyRequestedAtMs +
                    ", lastSuccessfulStartAtMs=" + lastSuccessfulStartAtMs +
                    ", lastHealthyObservedAtMs=" + lastHealthyObservedAtMs +
                    ", lastFailureReason=" + lastFailureReason +
                    ", lastFailureMessage=" + lastFailureMessage +
                    ", lastRecoveryTrigger=" + lastRecoveryTrigger +
                    ", lastMissingServiceObservedAtMs=" + lastMissingServiceObservedAtMs +
                    ", lastAutomaticRecoveryAttemptAtMs=" + lastAutomaticRecoveryAttemptAtMs +
                    ", lastStopRequestedAtMs=" + lastStopRequestedAtMs +
                    ", lastRunningBeforeStart=" + lastRunningBeforeStart;
        }
    }
}
