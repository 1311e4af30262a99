/*
 * Writes the flag to LocalDataSource, switches DiagnosticLogger to match and logs the change, but
 * only when the settings are present and carry a debugLog flag. Null arguments or absent settings
 * return without effect.
 */
package com.velnotra.switchpasspos.settings;

import android.content.Context;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.diagnostics.DiagnosticLogger;
import com.velnotra.switchpasspos.proxy.AarLogger;

/**
 * Persists and applies host settings. A missing debugLog leaves the stored value untouched.
 */
public final class HostAppSettingsApplier {
    /**
     * The private constructor means the class is used only through the static apply method.
     */
    private HostAppSettingsApplier() {
    }

    public static void apply(Context context, LocalDataSource localDataSource, HostAppSettings hostSettings) {
        if (context == null || localDataSource == null || hostSettings == null || !hostSettings.isPresent())
            return;
        Boolean debugLog = hostSettings.getDebugLog();
        if (debugLog == null) return;
        localDataSource.saveDebugLog(debugLog);
        DiagnosticLogger.setDebugLogEnabled(debugLog);
        AarLogger.i("Host app_settings applied: debugLog=" + debugLog);
    }
}
