/*
 * Gathers the protection-related states into one immutable Snapshot per call, so a refresh reads
 * one consistent set of values. Because of the short-circuit &&, both service flags are false
 * whenever BrandCustomization reports printing disabled, and in that case neither the stored
 * setting nor the running check is consulted. Permission states come from AutostartSettingsHelper
 * and the two confirmation flags from LocalDataSource.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.annotation.NonNull;

import com.velnotra.switchpasspos.data.LocalDataSource;

public final class ProtectionStatusEvaluator {

    private ProtectionStatusEvaluator() {
        // Utility class
    }

    @NonNull
    public static Snapshot evaluate(@NonNull Context context, @NonNull LocalDataSource localDataSource) {
        boolean printingEnabled = BrandCustomization.isPrintingEnabled();
        return new Snapshot(
                printingEnabled && localDataSource.loadEcruServiceEnabled(),
                printingEnabled && SettingsSupport.isSwsServiceRunning(context),
                AutostartSettingsHelper.isIgnoringBatteryOptimizations(context),
                AutostartSettingsHelper.isNotificationPermissionGranted(context),
                AutostartSettingsHelper.canDrawOverlays(context),
                localDataSource.loadVendorAutostartConfirmed(),
                localDataSource.loadLockInRecentsConfirmed()
        );
    }

    /**
     * Immutable value holder; the private constructor means only evaluate can create one, so its
     * values are fixed at evaluation time.
     */
    public static final class Snapshot {

        /**
         * The stored wish for the service to be on, gated by printing; it can differ from
         * serviceRunning, which reflects the service's actual state.
         */
        private final boolean serviceEnabledDesired;
        private final boolean serviceRunning;
        private final boolean backgroundActivityGranted;
        private final boolean notificationPermissionGranted;
        private final boolean overlayGranted;
        /**
         * Read from local storage and not from the system, so it reflects what was recorded, for
         * example after a direct autostart open.
         */
        private final boolean vendorAutostartConfirmed;
        private final boolean lockInRecentsConfirmed;

        private Snapshot(
                boolean serviceEnabledDesired,
                boolean serviceRunning,
                boolean backgroundActivityGranted,
                boolean notificationPermissionGranted,
                boolean overlayGranted,
                boolean vendorAutostartConfirmed,
                boolean lockInRecentsConfirmed
        ) {
            this.serviceEnabledDesired = serviceEnabledDesired;
            this.serviceRunning = serviceRunning;
            this.backgroundActivityGranted = backgroundActivityGranted;
            this.notificationPermissionGranted = notificationPermissionGranted;
            this.overlayGranted = overlayGranted;
            this.vendorAutostartConfirmed = vendorAutostartConfirmed;
            this.lockInRecentsConfirmed = lockInRecentsConfirmed;
        }

        public boolean isServiceEnabledDesired() {
            return serviceEnabledDesired;
        }

        public boolean isServiceRunning() {
            return serviceRunning;
        }

        public boolean isBackgroundActivityGranted() {
            return backgroundActivityGranted;
        }

        public boolean isNotificationPermissionGranted() {
            return notificationPermissionGranted;
        }

        public boolean isOverlayGranted() {
            return overlayGranted;
        }

        public boolean isVendorAutostartConfirmed() {
            return vendorAutostartConfirmed;
        }

        public boolean isLockInRecentsConfirmed() {
            return lockInRecentsConfirmed;
        }
    }
}
