package com.velnotra.switchpasspos.diagnostics;

import android.content.Context;

/**
 * Stand-in for a diagnostic log upload that this build does not have: it only tells whether
 * there are logs to send. Nothing is uploaded.
 */
public final class DiagnosticLogUploadStub {

    private DiagnosticLogUploadStub() {
    }

    public static Preparation prepare(Context context) {
        return new Preparation(DiagnosticLogStore.hasLogs(context));
    }

    public static final class Preparation {
        private final boolean available;

        private Preparation(boolean available) {
            this.available = available;
        }

        /** True when logs exist. */
        public boolean isAvailable() {
            return available;
        }
    }
}
