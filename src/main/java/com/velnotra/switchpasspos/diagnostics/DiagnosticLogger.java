package com.velnotra.switchpasspos.diagnostics;

import android.content.Context;

import com.velnotra.switchpasspos.data.LocalDataSource;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes log lines to the {@link DiagnosticLogStore} while diagnostic logging (the persisted
 * debugLog flag) is on. Thread-safe. Never logs through AarLogger, which calls it.
 */
public final class DiagnosticLogger {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private static volatile Context appContext;
    private static volatile boolean debugLogEnabled;

    private DiagnosticLogger() {
    }

    /** Reads the persisted flag; a null context turns logging into a no-op. */
    public static void initialize(Context context) {
        appContext = context;
        if (context != null) {
            debugLogEnabled = LocalDataSource.getLocalDS(context).loadDebugLog();
        }
    }

    public static boolean isDebugLogEnabled() {
        return debugLogEnabled;
    }

    /** Callers persist the flag themselves (LocalDataSource.saveDebugLog). */
    public static void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public static void info(String source, String event, String message) {
        write("I", source, event, message, null);
    }

    /** throwable may be null. */
    public static void error(String source, String event, String message, Throwable throwable) {
        write("E", source, event, message, throwable);
    }

    private static void write(String level, String source, String event, String message, Throwable throwable) {
        Context context = appContext;
        if (context == null || !debugLogEnabled) {
            return;
        }
        String line = LocalDateTime.now().format(TIME) + " " + level + " " + source + "/" + event + ": " + message;
        if (throwable != null) {
            line += " | " + throwable;
        }
        DiagnosticLogStore.append(context, line);
    }
}
