/*
 * Opens system and vendor settings screens that let the app stay alive in the background: the
 * battery-optimization exemption, vendor autostart managers, vendor power-control lists, and the
 * notification and overlay permission pages. A coarse device family is derived by substring
 * matching on manufacturer, brand and model, and it selects which hard-coded component candidates
 * are tried. Every launch goes through tryStartActivity, which turns a missing or blocked screen
 * into false, so each opener walks its candidates in priority order and stops at the first that
 * starts. openProtectionSettings combines the live battery check with the vendor autostart screens
 * and reports which kind of screen it opened, while needsProtectionGuidance also consults a stored
 * confirmation flag from LocalDataSource.
 */
package com.velnotra.switchpasspos;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.Locale;

public final class AutostartSettingsHelper {
    /**
     * Chosen by getDeviceFamily; it selects the candidate lists in openDirectAutostartSettings and
     * openGenericAutostartGuidanceSettings.
     */
    public enum DeviceFamily {
        XIAOMI,
        VIVO,
        OPPO,
        HUAWEI,
        SAMSUNG,
        LENOVO,
        OTHER
    }

    /**
     * Separates a vendor autostart screen opening from only a generic settings page opening, or
     * nothing at all.
     */
    public enum AutostartOpenResult {
        OPENED_DIRECT,
        OPENED_GUIDANCE,
        UNAVAILABLE;

        /**
         * True for both OPENED_DIRECT and OPENED_GUIDANCE, so callers that only care whether
         * something opened can ignore the distinction.
         */
        public boolean isOpened() {
            return this != UNAVAILABLE;
        }
    }

    /**
     * ALREADY_PROTECTED is returned only when nothing opened and the app was already exempt from
     * battery optimization at the start and still is.
     */
    public enum OpenResult {
        OPENED,
        ALREADY_PROTECTED,
        UNAVAILABLE
    }

    /**
     * NONE accompanies every result other than OPENED.
     */
    public enum OpenedTarget {
        NONE,
        BATTERY_OPTIMIZATION,
        VENDOR_AUTOSTART
    }

    /**
     * Immutable pair returned by openProtectionSettings so callers get both the outcome and the
     * kind of screen in one value.
     */
    public static final class ProtectionLaunchResult {
        private final OpenResult openResult;
        private final OpenedTarget openedTarget;

        private ProtectionLaunchResult(OpenResult openResult, OpenedTarget openedTarget) {
            this.openResult = openResult;
            this.openedTarget = openedTarget;
        }

        public static ProtectionLaunchResult of(OpenResult openResult, OpenedTarget openedTarget) {
            return new ProtectionLaunchResult(openResult, openedTarget);
        }

        public OpenResult getOpenResult() {
            return openResult;
        }

        public OpenedTarget getOpenedTarget() {
            return openedTarget;
        }
    }

    private AutostartSettingsHelper() {
    }

    /**
     * Guidance stays needed while either the live battery exemption is missing or the stored
     * vendor-autostart confirmation is false; the autostart half comes from the stored flag, not
     * from a system query.
     */
    public static boolean needsProtectionGuidance(Context context, LocalDataSource local) {
        return !isIgnoringBatteryOptimizations(context) || !local.loadVendorAutostartConfirmed();
    }

    public static boolean needsNotificationPermission(Context context) {
        return !isNotificationPermissionGranted(context);
    }

    public static boolean isNotificationPermissionGranted(Context context) {
        // Below API 33 posting notifications needs no runtime permission, so the check counts as
        // granted there.
        if (Build.VERSION.SDK_INT < 33) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is treated as not exempt, which keeps the battery fix on offer
        // rather than hiding it.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean openOverlayPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package URI scopes the screen to this app instead of the global overlay list.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        AarLogger.i("Overlay permission guidance: opening ACTION_MANAGE_OVERLAY_PERMISSION for " + activity.getPackageName());
        return tryStartActivity(activity, intent);
    }

    public static boolean openNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        AarLogger.i("Notification settings guidance: opening ACTION_APP_NOTIFICATION_SETTINGS for " + activity.getPackageName());
        // If the per-app notification screen cannot start, the app details page is tried instead;
        // the result is false only when both fail.
        if (tryStartActivity(activity, intent)) {
            return true;
        }

        Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + activity.getPackageName()));
        AarLogger.i("Notification settings guidance: falling back to ACTION_APPLICATION_DETAILS_SETTINGS for " + activity.getPackageName());
        return tryStartActivity(activity, fallbackIntent);
    }

    /**
     * Tries screens in priority order and returns at the first that starts: the Xiaomi hidden-apps
     * screen, the exemption dialog when not yet exempt, the Vivo fallbacks, the system exemption
     * list, and finally app details. It returns false only when even app details cannot start.
     */
    public static boolean openBackgroundActivitySettings(Activity activity) {
        if (isXiaomiFamily() && openXiaomiBackgroundActivitySettings(activity)) {
            AarLogger.i("Background activity guidance: opened Xiaomi background settings");
            return true;
        }
        if (!isIgnoringBatteryOptimizations(activity) && openBatteryOptimizationRequest(activity)) {
            AarLogger.i("Background activity guidance: opened battery optimization request");
            return true;
        }
        // This block is reached whether or not the app is already exempt, so on Vivo the exemption
        // dialog is tried here even for an exempt app before falling back to the Vivo battery
        // screens.
        if (isVivoFamily()) {
            if (openBatteryOptimizationRequest(activity)) {
                AarLogger.i("Background activity guidance: reopened Vivo background usage prompt");
                return true;
            }
            if (openVivoBatterySettings(activity)) {
                AarLogger.i("Background activity guidance: opened Vivo battery settings fallback");
                return true;
            }
        }

        if (openBatteryOptimizationList(activity)) {
            AarLogger.i("Background activity guidance: opened battery optimization list");
            return true;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + activity.getPackageName()));
        AarLogger.i("Background activity guidance: falling back to ACTION_APPLICATION_DETAILS_SETTINGS for " + activity.getPackageName());
        return tryStartActivity(activity, intent);
    }

    /**
     * The first matching check wins, so order decides ties; a string containing both "honor" and
     * "samsung" maps to HUAWEI. Example: manufacturer "OnePlus", brand "OnePlus", model "LE2123"
     * gives "oneplus oneplus le2123", which matches "oneplus" and yields OPPO. Matching is by
     * substring anywhere, so a model name containing "poco" also counts as XIAOMI.
     */
    public static DeviceFamily getDeviceFamily() {
        String deviceIdentity = getNormalizedDeviceIdentity();
        if (deviceIdentity.contains("xiaomi") || deviceIdentity.contains("redmi") || deviceIdentity.contains("poco")) {
            return DeviceFamily.XIAOMI;
        }
        if (deviceIdentity.contains("vivo") || deviceIdentity.contains("iqoo")) {
            return DeviceFamily.VIVO;
        }
        if (deviceIdentity.contains("oppo") || deviceIdentity.contains("realme") || deviceIdentity.contains("oneplus")) {
            return DeviceFamily.OPPO;
        }
        if (deviceIdentity.contains("huawei") || deviceIdentity.contains("honor")) {
            return DeviceFamily.HUAWEI;
        }
        if (deviceIdentity.contains("samsung")) {
            return DeviceFamily.SAMSUNG;
        }
        if (deviceIdentity.contains("lenovo")) {
            return DeviceFamily.LENOVO;
        }
        return DeviceFamily.OTHER;
    }

    public static boolean isVivoFamilyDevice() {
        return getDeviceFamily() == DeviceFamily.VIVO;
    }

    /**
     * Vendor autostart screens come first; generic settings pages are opened only when none of
     * them starts.
     */
    public static AutostartOpenResult openAutostartSettings(Activity activity) {
        DeviceFamily family = getDeviceFamily();
        if (openDirectAutostartSettings(activity, family)) {
            return AutostartOpenResult.OPENED_DIRECT;
        }
        if (openGenericAutostartGuidanceSettings(activity, family)) {
            return AutostartOpenResult.OPENED_GUIDANCE;
        }
        AarLogger.i("No known autostart guidance settings screen found on this device");
        return AutostartOpenResult.UNAVAILABLE;
    }

    /**
     * Unlike the autostart path, there is no generic fallback, so this returns false on devices
     * without any listed vendor screen.
     */
    public static boolean openBackgroundPowerControlSettings(Activity activity) {
        if (openVendorBackgroundPowerControlSettings(activity)) {
            return true;
        }
        AarLogger.i("No known background power control settings screen found on this device");
        return false;
    }

    /**
     * When the app is not exempt, it tries the exemption dialog, then the exemption list, then
     * vendor autostart screens; when it is already exempt, only vendor autostart screens are
     * tried. The reason argument is used only in log lines.
     */
    public static ProtectionLaunchResult openProtectionSettings(Activity activity, LocalDataSource local, String reason) {
        boolean needsBatteryFix = !isIgnoringBatteryOptimizations(activity);
        boolean opened = false;
        OpenedTarget openedTarget = OpenedTarget.NONE;

        if (needsBatteryFix) {
            opened = openBatteryOptimizationRequest(activity);
            if (opened) {
                openedTarget = OpenedTarget.BATTERY_OPTIMIZATION;
            }
        } else {
            opened = openVendorAutostartSettings(activity);
            if (opened) {
                openedTarget = OpenedTarget.VENDOR_AUTOSTART;
            }
        }
        // Skipped when the app is already exempt, since the exemption list would offer nothing
        // new.
        if (!opened && needsBatteryFix) {
            opened = openBatteryOptimizationList(activity);
            if (opened) {
                openedTarget = OpenedTarget.BATTERY_OPTIMIZATION;
            }
        }
        // This also runs when the app is already exempt and the first vendor attempt failed, so
        // the vendor candidates are tried a second time in that case.
        if (!opened) {
            opened = openVendorAutostartSettings(activity);
            if (opened) {
                openedTarget = OpenedTarget.VENDOR_AUTOSTART;
            }
        }
        if (opened) {
            AarLogger.i("Autostart guidance opened: reason=" + reason + ", batteryMissing=" + needsBatteryFix);
            return ProtectionLaunchResult.of(OpenResult.OPENED, openedTarget);
        }
        // The exemption is queried again here, so ALREADY_PROTECTED needs the app to be exempt
        // both at the start and now; it is reported even though no vendor autostart screen was
        // opened.
        if (!needsBatteryFix && isIgnoringBatteryOptimizations(activity)) {
            AarLogger.i("Autostart guidance already satisfied on this device: reason=" + reason);
            return ProtectionLaunchResult.of(OpenResult.ALREADY_PROTECTED, OpenedTarget.NONE);
        }
        AarLogger.i("Autostart guidance unavailable: reason=" + reason + ", batteryMissing=" + needsBatteryFix);
        return ProtectionLaunchResult.of(OpenResult.UNAVAILABLE, OpenedTarget.NONE);
    }

    /**
     * Shows the system prompt asking to exempt this package; any failure to start, including a
     * SecurityException, comes back as false from tryStartActivity.
     */
    private static boolean openBatteryOptimizationRequest(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        AarLogger.i("Battery optimization request: opening ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS for " + activity.getPackageName());
        return tryStartActivity(activity, intent);
    }

    /**
     * Opens the system-wide exemption list without package data, so the user has to find the app
     * in it.
     */
    private static boolean openBatteryOptimizationList(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        AarLogger.i("Battery optimization request: opening ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        return tryStartActivity(activity, intent);
    }

    /**
     * The action strings are tried in order, and the first that starts wins.
     */
    private static boolean openBatterySettingsRoot(Activity activity) {
        Intent[] candidates = new Intent[]{
            new Intent("android.settings.BATTERY_SAVER_SETTINGS"),
            new Intent(Intent.ACTION_POWER_USAGE_SUMMARY)
        };
        for (Intent candidate : candidates) {
            if (tryStartActivity(activity, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explicit Settings components are tried before the action-based battery pages in
     * openBatterySettingsRoot.
     */
    private static boolean openVivoBatterySettings(Activity activity) {
        Intent[] candidates = new Intent[]{
            componentIntent("com.android.settings", "com.android.settings.Settings$BatterySettingsActivity"),
            componentIntent("com.android.settings", "com.android.settings.SubSettings"),
            componentIntent("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary")
        };
        for (Intent candidate : candidates) {
            if (tryStartActivity(activity, candidate)) {
                return true;
            }
        }
        return openBatterySettingsRoot(activity);
    }

    /**
     * The package name is passed under both a plain key and a MIUI-prefixed key, together with the
     * app label from app_name.
     */
    private static boolean openXiaomiBackgroundActivitySettings(Activity activity) {
        Intent intent = componentIntent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        intent.putExtra("package_name", activity.getPackageName());
        intent.putExtra("package_label", activity.getString(R.string.app_name));
        intent.putExtra("miui.intent.extra.PACKAGE_NAME", activity.getPackageName());
        return tryStartActivity(activity, intent);
    }

    /**
     * The first candidate that starts wins, so the Vivo screens take priority over the Huawei and
     * Honor ones.
     */
    private static boolean openVendorBackgroundPowerControlSettings(Activity activity) {
        Intent[] candidates = new Intent[]{
            componentIntent("com.vivo.abeui", "com.vivo.abeui.highpower.ExcessivePowerManagerActivity"),
            componentIntent("com.vivo.abeui", "com.vivo.abeui.highpower.HighPowerAppsActivity"),
            componentIntent("com.vivo.abeui", "com.vivo.abeui.highpower.HighPowerAppListActivity"),
            componentIntent("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity"),
            componentIntent("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.HighPowerAppsActivity"),
            componentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.optimize.process.ProtectActivity")
        };

        for (Intent candidate : candidates) {
            if (tryStartActivity(activity, candidate)) {
                // getComponent is non-null here because every candidate was built by
                // componentIntent.
                AarLogger.i("Background power control guidance: opened vendor settings " + candidate.getComponent().flattenToShortString());
                return true;
            }
        }
        return false;
    }

    /**
     * SAMSUNG and LENOVO get an empty list, so this always returns false for them and
     * openAutostartSettings moves straight to generic guidance. OTHER and unmatched values try a
     * single component.
     */
    private static boolean openDirectAutostartSettings(Activity activity, DeviceFamily family) {
        Intent[] candidates;
        switch (family) {
            case XIAOMI:
                candidates = new Intent[]{
                    componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                };
                break;
            case VIVO:
                candidates = new Intent[]{
                    componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                    componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManager"),
                    componentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")
                };
                break;
            case OPPO:
                candidates = new Intent[]{
                    componentIntent("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
                    componentIntent("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
                    componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                    componentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                    componentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")
                };
                break;
            case HUAWEI:
                candidates = new Intent[]{
                    componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                    componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                    componentIntent("com.hihonor.systemmanager", "com.hihonor.systemmanager.optimize.process.ProtectActivity"),
                    componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")
                };
                break;
            case SAMSUNG:
            case LENOVO:
                candidates = new Intent[0];
                break;
            case OTHER:
            default:
                candidates = new Intent[]{
                    componentIntent("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity")
                };
                break;
        }

        for (Intent candidate : candidates) {
            if (tryStartActivity(activity, candidate)) {
                AarLogger.i("Autostart guidance: opened direct vendor settings target=" + describeIntentTarget(candidate));
                return true;
            }
        }
        return false;
    }

    private static boolean openGenericAutostartGuidanceSettings(Activity activity, DeviceFamily family) {
        Intent[] candidates;
        // OPPO and LENOVO go straight to the main settings screen; other families first try the
        // special-app-access and settings-search actions, with main settings as the last resort.
        if (family == DeviceFamily.OPPO || family == DeviceFamily.LENOVO) {
            candidates = new Intent[]{
                new Intent(Settings.ACTION_SETTINGS)
            };
        } else {
            candidates = new Intent[]{
                new Intent("android.settings.MANAGE_SPECIAL_APP_ACCESSES"),
                new Intent("android.intent.action.MANAGE_SPECIAL_APP_ACCESSES"),
                new Intent("android.settings.APP_SEARCH_SETTINGS"),
                new Intent("android.search.action.SEARCH_SETTINGS"),
                new Intent(Settings.ACTION_SETTINGS)
            };
        }

        for (Intent candidate : candidates) {
            if (tryStartActivity(activity, candidate)) {
                AarLogger.i("Autostart guidance: opened generic settings target=" + describeIntentTarget(candidate) + ", family=" + family);
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the family from Build fields on each call.
     */
    private static boolean openVendorAutostartSettings(Activity activity) {
        return openDirectAutostartSettings(activity, getDeviceFamily());
    }

    private static boolean isVivoFamily() {
        return getDeviceFamily() == DeviceFamily.VIVO;
    }

    private static boolean isXiaomiFamily() {
        return getDeviceFamily() == DeviceFamily.XIAOMI;
    }

    /**
     * Null Build fields become empty strings, and trim removes the stray spaces left when outer
     * fields are empty. Lowercasing with Locale.US keeps the substring matches independent of the
     * device locale, such as the Turkish dotless i.
     */
    private static String getNormalizedDeviceIdentity() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String brand = Build.BRAND == null ? "" : Build.BRAND;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return (manufacturer + " " + brand + " " + model).trim().toLowerCase(Locale.US);
    }

    private static Intent componentIntent(String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        // FLAG_ACTIVITY_NEW_TASK launches the vendor screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * True means only that startActivity returned without throwing. ActivityNotFoundException is
     * the ordinary case of a screen that is not installed and is not logged; a SecurityException,
     * such as one from a non-exported vendor activity, is logged at info; anything else is logged
     * as an error. Every failure returns false so candidate loops can continue.
     */
    private static boolean tryStartActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ignored) {
            return false;
        } catch (SecurityException securityException) {
            AarLogger.i(
                "Protection settings screen blocked by Android/OEM permissions: target="
                    + describeIntentTarget(intent)
                    + ", message="
                    + securityException.getMessage()
            );
            return false;
        } catch (Exception exception) {
            AarLogger.e("Failed to open protection settings", AarLogger.unwrap(exception));
            return false;
        }
    }

    /**
     * Returns the short component form for explicit intents, otherwise the action, otherwise
     * "unknown".
     */
    private static String describeIntentTarget(Intent intent) {
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            return componentName.flattenToShortString();
        }
        String action = intent.getAction();
        return action == null ? "unknown" : action;
    }
}
