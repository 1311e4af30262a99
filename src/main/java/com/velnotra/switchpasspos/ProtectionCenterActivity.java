/*
 * Shows a list of device protection settings, where each row shows a status and opens the matching
 * system or vendor settings page when tapped. Every status refresh goes through syncStatus, which
 * asks ProtectionStatusEvaluator for a fresh snapshot, updates the value labels and logs the
 * result. It runs on every resume, on start unless a battery-usage return is pending, after a
 * successful autostart open, and from delayed handler callbacks. Two pending flags link a settings
 * trip to its return: an in-memory one for the app details page, which onResume turns into delayed
 * re-checks, and a persisted one for background activity, which the next onResume consumes and
 * logs.
 */
package com.velnotra.switchpasspos;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.proxy.EcruNotificationSupport;

import java.util.Locale;

public class ProtectionCenterActivity extends AppCompatActivity {

    /**
     * Source of the persisted pending-result and autostart flags, and also passed to the evaluator
     * on each sync.
     */
    private LocalDataSource localDataSource;
    private TextView textProtectionBackgroundActivityValue;
    private TextView textProtectionAutostartValue;
    private TextView textProtectionBackgroundPowerControlValue;
    private TextView textProtectionNotificationsValue;
    private TextView textProtectionOverlayValue;
    private TextView textProtectionLockInRecentsValue;
    /**
     * Set just before launching app details and cleared either when onResume schedules the delayed
     * checks or when the launch fails; while it is set, onStart skips its sync because onResume
     * syncs anyway.
     */
    private boolean batteryUsageDelayedChecksPending;
    /**
     * Limits the notification visibility toast to once per activity instance; it is a plain field,
     * so a recreated activity can show the toast again.
     */
    private boolean foregroundNotificationWarningShown;
    /**
     * Main-thread handler used only for the delayed battery checks, so their callbacks can safely
     * touch views.
     */
    private final Handler delayedBatteryUsageCheckHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context through LocaleManager before the activity uses it, so
        // resources loaded here come from the wrapped context.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protection_center);
        // The data source and views must be set here because onStart and onResume both call
        // syncStatus, which reads them.
        localDataSource = LocalDataSource.getLocalDS(this);
        bindViews();
        bindListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When returning from app details, onResume will sync and schedule the delayed checks, so
        // a sync here would only duplicate that work.
        if (!batteryUsageDelayedChecksPending) {
            syncStatus();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs before syncStatus so the persisted flag saved by openBackgroundActivity is consumed
        // and logged on the first resume after leaving.
        logPendingBatteryOptimizationResultIfNeeded();
        syncStatus();
        // Runs after the immediate sync, so a return from app details gets one sync now plus the
        // delayed ones.
        scheduleBatteryUsageDelayedChecksIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued delayed checks so none of them runs syncStatus after the activity is
        // destroyed.
        delayedBatteryUsageCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void bindViews() {
        textProtectionBackgroundActivityValue = findViewById(R.id.textProtectionBackgroundActivityValue);
        textProtectionAutostartValue = findViewById(R.id.textProtectionAutostartValue);
        textProtectionBackgroundPowerControlValue = findViewById(R.id.textProtectionBackgroundPowerControlValue);
        textProtectionNotificationsValue = findViewById(R.id.textProtectionNotificationsValue);
        textProtectionOverlayValue = findViewById(R.id.textProtectionOverlayValue);
        textProtectionLockInRecentsValue = findViewById(R.id.textProtectionLockInRecentsValue);
    }

    private void bindListeners() {
        findViewById(R.id.buttonBack).setOnClickListener(v -> finish());
        findViewById(R.id.rowProtectionBackgroundActivity).setOnClickListener(v -> openBackgroundActivity());
        findViewById(R.id.rowProtectionAutostart).setOnClickListener(v -> openAutostart());
        findViewById(R.id.rowProtectionBackgroundPowerControl).setOnClickListener(v -> openBackgroundPowerControl());
        findViewById(R.id.rowProtectionBatteryUsage).setOnClickListener(v -> openBatteryUsageDetails());
        findViewById(R.id.rowProtectionNotifications).setOnClickListener(v -> openNotificationSettings());
        findViewById(R.id.rowProtectionOverlay).setOnClickListener(v -> openOverlaySettings());
        // This row opens no settings page; it only shows a guidance dialog.
        findViewById(R.id.rowProtectionLockInRecents).setOnClickListener(v -> showLockInRecentsGuidanceDialog());
    }

    /**
     * Returns the snapshot so the delayed checks can inspect it without evaluating again. A
     * granted state uses the primary color. Autostart and background power control always show the
     * manual label whatever the snapshot holds, and the overlay row shows the recommended label,
     * not the open label, when it is missing.
     */
    private ProtectionStatusEvaluator.Snapshot syncStatus() {
        ProtectionStatusEvaluator.Snapshot snapshot = ProtectionStatusEvaluator.evaluate(this, localDataSource);

        applyValue(
                textProtectionBackgroundActivityValue,
                snapshot.isBackgroundActivityGranted()
                        ? R.string.protection_status_granted
                        : R.string.protection_status_open,
                snapshot.isBackgroundActivityGranted()
                        ? R.color.welcome_primary
                        : R.color.app_text_secondary
        );
        applyValue(
                textProtectionAutostartValue,
                R.string.protection_status_manual,
                R.color.app_text_secondary
        );
        applyValue(
                textProtectionBackgroundPowerControlValue,
                R.string.protection_status_manual,
                R.color.app_text_secondary
        );
        applyValue(
                textProtectionNotificationsValue,
                snapshot.isNotificationPermissionGranted()
                        ? R.string.protection_status_granted
                        : R.string.protection_status_open,
                snapshot.isNotificationPermissionGranted()
                        ? R.color.welcome_primary
                        : R.color.app_text_secondary
        );
        applyValue(
                textProtectionOverlayValue,
                snapshot.isOverlayGranted()
                        ? R.string.protection_status_granted
                        : R.string.protection_status_recommended,
                snapshot.isOverlayGranted()
                        ? R.color.welcome_primary
                        : R.color.app_text_secondary
        );
        // Hidden on every sync; applyValue never receives this view, so nothing makes it visible
        // again.
        textProtectionLockInRecentsValue.setVisibility(View.GONE);
        showForegroundNotificationWarningIfNeeded(snapshot);

        // Logs the two confirmation flags too, even though no label on this screen reflects them.
        AarLogger.i("ProtectionCenter sync: serviceRunning="
                + snapshot.isServiceRunning()
                + ", backgroundActivityGranted="
                + snapshot.isBackgroundActivityGranted()
                + ", notificationPermissionGranted="
                + snapshot.isNotificationPermissionGranted()
                + ", overlayGranted="
                + snapshot.isOverlayGranted()
                + ", vendorAutostartConfirmed="
                + snapshot.isVendorAutostartConfirmed()
                + ", lockInRecentsConfirmed="
                + snapshot.isLockInRecentsConfirmed());
        return snapshot;
    }

    private void showForegroundNotificationWarningIfNeeded(ProtectionStatusEvaluator.Snapshot snapshot) {
        // isServiceRunning is already false when printing is off, but checking both here skips the
        // diagnostics call in that case.
        if (foregroundNotificationWarningShown
                || !BrandCustomization.isPrintingEnabled()
                || !snapshot.isServiceRunning()) {
            return;
        }

        // The flag is set only when the toast is actually shown, so a later sync can still warn if
        // the notification visibility becomes risky after a refresh that found no risk.
        if (!EcruNotificationSupport.collectDiagnostics(this).isVisibilityRisky()) {
            return;
        }

        foregroundNotificationWarningShown = true;
        Toast.makeText(this, R.string.ecru_service_notifications_disabled, Toast.LENGTH_LONG).show();
    }

    /**
     * Forces the view visible and resolves the color through ContextCompat, so one call sets the
     * text, the color and the visibility.
     */
    private void applyValue(@NonNull TextView target, int textResId, int colorResId) {
        target.setVisibility(View.VISIBLE);
        target.setText(textResId);
        target.setTextColor(ContextCompat.getColor(this, colorResId));
    }

    private void openBackgroundActivity() {
        // When the exemption is already granted, only a toast is shown and no pending flag is
        // saved.
        if (AutostartSettingsHelper.isIgnoringBatteryOptimizations(this)) {
            Toast.makeText(this, R.string.protection_center_background_activity_already_granted, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean opened = AutostartSettingsHelper.openBackgroundActivitySettings(this);
        // Saved whether or not a page opened, so the next onResume logs the exemption state in
        // both cases.
        localDataSource.savePendingBatteryOptimizationResult(true);
        if (opened) {
            return;
        }

        // Reached only when no settings page could be opened.
        showGuidanceDialog(
                R.string.protection_center_background_activity_guidance_title,
                getString(R.string.protection_center_oem_step_background_activity),
                false,
                null,
                null
        );
    }

    private void openAutostart() {
        AutostartSettingsHelper.DeviceFamily deviceFamily = AutostartSettingsHelper.getDeviceFamily();
        String guidance = getAutostartGuidanceMessage(deviceFamily);
        // One device family gets no toast. Every other family sees the path text as a toast, and
        // the same text is reused for the fallback dialog.
        if (deviceFamily != AutostartSettingsHelper.DeviceFamily.XIAOMI) {
            Toast.makeText(this, guidance, Toast.LENGTH_LONG).show();
        }

        AutostartSettingsHelper.AutostartOpenResult result = AutostartSettingsHelper.openAutostartSettings(this);
        if (result.isOpened()) {
            // Only a direct open records autostart as confirmed; any other successful result
            // leaves the stored flag as it was.
            if (result == AutostartSettingsHelper.AutostartOpenResult.OPENED_DIRECT) {
                localDataSource.saveVendorAutostartConfirmed(true);
            }
            syncStatus();
            return;
        }

        showGuidanceDialog(
                R.string.protection_center_autostart_guidance_title,
                guidance,
                false,
                null,
                null
        );
    }

    /**
     * Unlisted families fall to the default path text. Each path string is formatted with the app
     * name as its only argument.
     */
    private String getAutostartGuidanceMessage(AutostartSettingsHelper.DeviceFamily deviceFamily) {
        int resourceId;
        switch (deviceFamily) {
            case SAMSUNG:
                resourceId = R.string.protection_center_autostart_guidance_samsung_path;
                break;
            case HUAWEI:
                resourceId = R.string.protection_center_autostart_guidance_huawei_path;
                break;
            case OPPO:
                resourceId = R.string.protection_center_autostart_guidance_oppo_path;
                break;
            case VIVO:
                resourceId = R.string.protection_center_autostart_guidance_vivo_path;
                break;
            default:
                resourceId = R.string.protection_center_autostart_guidance_default_path;
                break;
        }
        return getString(resourceId, getString(R.string.app_name));
    }

    private void openBackgroundPowerControl() {
        // Returns early when a settings page opened; otherwise a vendor-specific step text is
        // shown in a dialog.
        if (AutostartSettingsHelper.openBackgroundPowerControlSettings(this)) {
            return;
        }

        VendorProtectionGuide guide = VendorProtectionGuideRepository.getCurrentGuide();
        showGuidanceDialog(
                R.string.protection_center_background_power_guidance_title,
                getBackgroundPowerControlGuidanceMessage(guide),
                false,
                null,
                null
        );
    }

    private void showLockInRecentsGuidanceDialog() {
        showGuidanceDialog(
                R.string.protection_center_lock_in_recents_guidance_title,
                getString(R.string.protection_center_oem_step_recents),
                false,
                null,
                null
        );
    }

    /**
     * The guidance toast is shown before the launch attempt, so it appears even if the launch
     * fails.
     */
    private void openBatteryUsageDetails() {
        Toast.makeText(this, getBatteryUsageGuidance(), Toast.LENGTH_LONG).show();

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        try {
            // Set before startActivity so it is already true when onResume runs on return; reset
            // on failure so the next resume schedules no checks.
            batteryUsageDelayedChecksPending = true;
            startActivity(intent);
        } catch (ActivityNotFoundException error) {
            batteryUsageDelayedChecksPending = false;
            AarLogger.e("Unable to open application details settings", error);
            Toast.makeText(this, R.string.autostart_settings_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void scheduleBatteryUsageDelayedChecksIfNeeded() {
        if (!batteryUsageDelayedChecksPending) {
            return;
        }

        // Cleared before posting so a later resume without a new launch does not schedule the
        // checks again.
        batteryUsageDelayedChecksPending = false;
        // The system may report the new state with a delay after returning from settings
        scheduleDelayedBatteryUsageCheck(1000L);
        scheduleDelayedBatteryUsageCheck(3000L);
    }

    private void scheduleDelayedBatteryUsageCheck(long delayMs) {
        delayedBatteryUsageCheckHandler.postDelayed(() -> {
            ProtectionStatusEvaluator.Snapshot snapshot = syncStatus();
            AarLogger.i("ProtectionCenter delayed battery usage check: delayMs=" + delayMs
                    + ", backgroundActivityGranted=" + snapshot.isBackgroundActivityGranted());
            // Removing all callbacks on this handler is what cancels the 3000 ms check once the
            // 1000 ms check reports the exemption as granted.
            if (snapshot.isBackgroundActivityGranted()) {
                delayedBatteryUsageCheckHandler.removeCallbacksAndMessages(null);
            }
        }, delayMs);
    }

    /**
     * Joins manufacturer, brand and model into one lowercase string and tests vendor substrings in
     * a fixed order, so the first group that matches wins even if a later group would also match;
     * a device that matches no group gets the default text.
     */
    private String getBatteryUsageGuidance() {
        String manufacturer = normalizeDeviceValue(Build.MANUFACTURER);
        String brand = normalizeDeviceValue(Build.BRAND);
        String model = normalizeDeviceValue(Build.MODEL);
        String joined = manufacturer + ' ' + brand + ' ' + model;

        if (joined.contains("iqoo")
                || joined.contains("vivo")) {
            return getString(R.string.protection_center_battery_usage_guidance_vivo);
        }
        if (joined.contains("samsung")) {
            return getString(R.string.protection_center_battery_usage_guidance_samsung);
        }
        if (joined.contains("xiaomi")
                || joined.contains("redmi")
                || joined.contains("poco")) {
            return getString(R.string.protection_center_battery_usage_guidance_xiaomi);
        }
        if (joined.contains("oppo")
                || joined.contains("realme")
                || joined.contains("oneplus")) {
            return getString(R.string.protection_center_battery_usage_guidance_oppo);
        }
        if (joined.contains("huawei") || joined.contains("honor")) {
            return getString(R.string.protection_center_battery_usage_guidance_huawei);
        }
        return getString(R.string.protection_center_battery_usage_guidance_default);
    }

    @NonNull
    private String normalizeDeviceValue(String value) {
        // Null becomes empty. Locale.US makes the lowercasing independent of the device locale, so
        // tests against ASCII substrings behave the same everywhere, for example under the Turkish
        // dotless i rules.
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }

    private void showGuidanceDialog(
            int titleResId,
            String message,
            boolean confirmDelayed,
            @Nullable Integer confirmButtonResId,
            @Nullable Runnable confirmAction
    ) {
        VendorProtectionGuide guide = VendorProtectionGuideRepository.getCurrentGuide();
        // The title resource is formatted with the current guide's manufacturer label as its
        // argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(titleResId, guide.getManufacturerLabel()))
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null);

        // A confirm button is added only when all three of these are set; otherwise the dialog has
        // just Cancel, which dismisses it.
        if (confirmDelayed && confirmButtonResId != null && confirmAction != null) {
            builder.setPositiveButton(confirmButtonResId, (dialog, which) -> confirmAction.run());
        }

        builder.show();
    }

    private String getBackgroundPowerControlGuidanceMessage(VendorProtectionGuide guide) {
        // The guide's vendor family selects a dedicated step text; every other device gets the
        // generic one.
        if (guide.isVivoFamily()) {
            return getString(R.string.protection_center_oem_step_background_power_control_vivo);
        }
        return getString(R.string.protection_center_oem_step_background_power_control);
    }

    private void openNotificationSettings() {
        // The helper reports false when no page could be opened, and the toast tells the user.
        if (!AutostartSettingsHelper.openNotificationSettings(this)) {
            Toast.makeText(this, R.string.notification_settings_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void openOverlaySettings() {
        if (!AutostartSettingsHelper.openOverlayPermissionSettings(this)) {
            Toast.makeText(this, R.string.overlay_settings_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void logPendingBatteryOptimizationResultIfNeeded() {
        if (!localDataSource.loadPendingBatteryOptimizationResult()) {
            return;
        }

        // Cleared before the exemption is read, so each trip to settings is logged once even if
        // later resumes follow.
        localDataSource.savePendingBatteryOptimizationResult(false);
        boolean granted = AutostartSettingsHelper.isIgnoringBatteryOptimizations(this);
        AarLogger.i("ProtectionCenter background activity result: granted=" + granted);
    }
}
