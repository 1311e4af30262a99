/*
 * Routes app logging to logcat and the DiagnosticLogger, and separates network failures from other
 * errors. init must run first: it hands DiagnosticLogger the application context and stores it for
 * DiagnosticStatusReporter, which logNetwork and networkSuccess pass it to. The eNetwork variants
 * decide whether a failure also counts against host communication, and networkSuccess resets that
 * record.
 */
package com.velnotra.switchpasspos.proxy;

import android.content.Context;
import android.util.Log;

import com.velnotra.switchpasspos.diagnostics.DiagnosticLogger;
import com.velnotra.switchpasspos.diagnostics.DiagnosticStatusReporter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Central logging helper for AAR and bridge diagnostics.
 *
 * Logs are written to logcat and to the {@link DiagnosticLogger}.
 * {@link #unwrap(Throwable)} retrieves the real failure when reflection wraps it
 * inside {@link InvocationTargetException}.
 */
public final class AarLogger {

    public static final String TAG = "SwitchPassPOS";

    private static volatile Context appContext;

    private AarLogger() {
    }

    public static void init(Context context) {
        // Storing the application context rather than the given one keeps no Activity referenced.
        // volatile makes the stored value visible to logging calls on other threads.
        appContext = context == null ? null : context.getApplicationContext();
        DiagnosticLogger.initialize(appContext);
    }

    public static void i(String message) {
        // Info lines reach logcat only when debug logging is on, but always go to the diagnostic
        // log.
        if (DiagnosticLogger.isDebugLogEnabled()) {
            Log.i(TAG, message);
        }
        DiagnosticLogger.info("APP", "LOGCAT_INFO", message);
    }

    /**
     * Errors always reach logcat with the full stack trace, regardless of the debug setting.
     */
    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        DiagnosticLogger.error("APP", "LOGCAT_ERROR", message, throwable);
    }

    /**
     * Uses the message as the reason as well.
     */
    public static void eNetwork(String message, Throwable throwable) {
        eNetwork(message, throwable, message);
    }

    public static void eNetwork(String message, Throwable throwable, String reason) {
        logNetwork(message, throwable, reason, true);
    }

    /**
     * Same logging as eNetwork, but never records a host-communication failure.
     */
    public static void eNetworkLocal(String message, Throwable throwable) {
        logNetwork(message, throwable, message, false);
    }

    private static void logNetwork(
            String message,
            Throwable throwable,
            String reason,
            boolean reportToHost
    ) {
        // For an IOException anywhere in the cause chain, logcat gets a one-line summary without a
        // stack trace, while the diagnostic log keeps the throwable. Any other error goes through
        // e with its full trace and is never recorded against the host.
        if (isNetworkFailure(throwable)) {
            String summary = compact(throwable);
            Log.e(TAG, message + ": " + summary);
            DiagnosticLogger.error(
                    "NETWORK",
                    "NETWORK_FAILURE",
                    message + ": " + summary,
                    throwable
            );
            if (reportToHost) {
                DiagnosticStatusReporter.recordHostCommunicationFailure(
                        appContext,
                        summary,
                        reason
                );
            }
            return;
        }

        e(message, throwable);
    }

    public static void networkSuccess(String message) {
        DiagnosticStatusReporter.resetHostCommunicationFailure(appContext, message);
    }

    /**
     * Describes the deepest cause as its simple class name plus trimmed message. For example, a
     * root SocketTimeoutException with message "connect timed out" gives "SocketTimeoutException:
     * connect timed out". An empty message gives just the name, and null input gives "unknown".
     */
    public static String compact(Throwable throwable) {
        Throwable current = rootCause(throwable);
        if (current == null) {
            return "unknown";
        }
        String type = current.getClass().getSimpleName();
        String cause = current.getMessage() == null ? "" : current.getMessage().trim();
        if (cause.isEmpty()) {
            return type;
        }
        return type + ": " + cause;
    }

    public static boolean isNetworkFailure(Throwable throwable) {
        Throwable current = unwrap(throwable);
        // Walks at most 16 causes, unwrapping reflection wrappers at each step, so a cyclic cause
        // chain cannot loop forever.
        for (int i = 0; current != null && i < 16; i++) {
            if (current instanceof IOException) {
                return true;
            }
            current = unwrap(current.getCause());
        }
        return false;
    }

    public static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        // Peels nested wrappers one by one and stops at a wrapper with no target, returning that
        // wrapper. Input that is not a wrapper, including null, comes back unchanged.
        while (current instanceof InvocationTargetException) {
            Throwable wrapped = ((InvocationTargetException) current).getTargetException();
            if (wrapped == null) {
                break;
            }
            current = wrapped;
        }
        return current;
    }

    private static Throwable rootCause(Throwable throwable) {
        Throwable current = unwrap(throwable);
        Throwable root = current;
        // Same 16-step cap as isNetworkFailure. If the chain is longer, the cause reached at the
        // 16th step is reported as the root.
        for (int i = 0; current != null && current.getCause() != null && i < 16; i++) {
            current = unwrap(current.getCause());
            if (current != null) {
                root = current;
            }
        }
        return root;
    }
}
