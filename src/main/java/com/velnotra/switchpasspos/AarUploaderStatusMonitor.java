/*
 * Reads the active uploader status once and logs it under a caller-supplied prefix. It then
 * updates the failure record in DiagnosticStatusReporter. An unavailable status is only logged. An
 * unreadable or failed status records a failure, and a readable, non-failed status resets it.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnotra.switchpasspos.diagnostics.DiagnosticStatusReporter;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.proxy.AarUploaderStatus;
import com.velnotra.switchpasspos.proxy.ProxyWorkerManager;

/**
 * One-shot helper for observing the active ECRU proxy uploader status.
 */
public final class AarUploaderStatusMonitor {

    private AarUploaderStatusMonitor() {
    }

    public static void check(@NonNull Context context, @Nullable String trigger) {
        AarUploaderStatus status = ProxyWorkerManager.readActiveUploaderStatus();
        // A null or blank trigger gives the plain prefix; a trigger of "boot" gives "boot AAR
        // uploader status".
        String marker = trigger == null || trigger.trim().isEmpty()
                ? "AAR uploader status"
                : trigger + " AAR uploader status";

        // Checked first, so an uploader that is not available neither records nor resets a
        // failure.
        if (!status.isAvailable()) {
            AarLogger.i(marker + " skipped: " + status.toCompactDescription());
            return;
        }

        if (!status.isReadable()) {
            AarLogger.i(marker + " unreadable: " + status.toCompactDescription());
            DiagnosticStatusReporter.recordAarUploaderFailure(context, status.toCompactDescription());
            return;
        }

        if (status.isFailure()) {
            AarLogger.i(marker + " failure: " + status.toCompactDescription());
            DiagnosticStatusReporter.recordAarUploaderFailure(context, status.toCompactDescription());
            return;
        }

        // The reset happens only after all three checks pass, and before the ok log line.
        DiagnosticStatusReporter.resetAarUploaderFailure(context);
        AarLogger.i(marker + " ok: " + status.toCompactDescription());
    }
}
