/*
 * Drives the settings screen: it renders stored terminal state (service switch, device IP,
 * connection mode, business type, diagnostic logging, app update status) and turns taps into saved
 * state changes, service start or stop, host initialization requests and update download or
 * install. syncUiFromState is the shared re-render path, and most handlers save to LocalDataSource
 * or the update store before calling it. Network and service work runs on short-lived background
 * threads that post their results back with runOnUiThread, while boolean in-progress fields, set
 * and cleared on the UI thread, block duplicate requests. onStart registers the update-state
 * receiver, onStop removes it together with the one-second live poll, and onResume re-checks
 * service health, pending permissions and automatic initialization.
 */
package com.velnotra.switchpasspos;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDS;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.diagnostics.DiagnosticLogStore;
import com.velnotra.switchpasspos.diagnostics.DiagnosticLogUploadStub;
import com.velnotra.switchpasspos.diagnostics.DiagnosticLogger;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncManager;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.HostSessionManager.SessionResult;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.network.InitializationApi.InitializationResult;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.proxy.EcruNotificationSupport;
import com.velnotra.switchpasspos.settings.AppSettings;
import com.velnotra.switchpasspos.update.AppUpdateManager;
import com.velnotra.switchpasspos.update.AppUpdateState;
import com.velnotra.switchpasspos.update.AppUpdateStore;
import com.velnotra.switchpasspos.update.ReleaseNotesProvider;

import java.net.InetAddress;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Delay before each live poll of the download state while an update is downloading. The poll
     * reschedules itself through bindAppUpdateUi, so the real period is this delay plus the time
     * refreshDownloadState takes.
     */
    private static final long APP_UPDATE_LIVE_REFRESH_MS = 1_000L;

    private LocalDataSource localDataSource;
    private FrameLayout enableServiceSwitch;
    private ImageView enableServiceThumb;
    private View diagnosticLoggingRow;
    private FrameLayout diagnosticLoggingSwitch;
    private ImageView diagnosticLoggingThumb;
    private View sendDiagnosticLogsRow;
    private TextView deviceIpValue;
    private TextView connectionValue;
    private TextView interfaceValue;
    private View versionStatusRow;
    private TextView versionStatusValue;
    private View releaseNotesInfoButton;
    private View releaseNotesOverlay;
    private TextView releaseNotesTitle;
    private TextView releaseNotesMessage;
    private View appUpdateInstallOverlay;
    private TextView appUpdateInstallMessage;
    private TextView restartSetupConfirmMessage;
    private View restartSetupOverlay;
    private View initializationRow;
    private View hostRequestLoadingView;
    private AppSettings appSettings;
    /**
     * Set just before the permission dialog is launched from the enable toggle, so the launcher
     * callback resumes the enable flow instead of only re-rendering.
     */
    private boolean pendingServiceStartAfterNotificationPermission;
    /**
     * When set, a permission result runs the post-start advisory checks once and clears the flag;
     * when clear, the callback only re-renders.
     */
    private boolean pendingNotificationProtectionFollowUp;
    /**
     * True only while setEnableServiceSwitchState applies a state, so onEnableServiceChanged
     * returns early if it runs during that update.
     */
    private boolean syncingServiceSwitch;
    /**
     * Shared by the automatic resume initialization and the manual row tap, so either one blocks
     * the other until its result is handled on the UI thread.
     */
    private boolean initializationRequestInProgress;
    private boolean updateMetadataRequestInProgress;
    /**
     * Stops showInstallConfirmationOverlay from rebinding the dialog while it is already up; only
     * hideInstallConfirmationOverlay clears it.
     */
    private boolean installConfirmationShowing;
    private TopCountdownBannerController settingsBannerController;
    /**
     * Main-looper handler for the live download poll; its callbacks are removed in onStop and each
     * time the poll is rescheduled.
     */
    private final Handler appUpdateLiveRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Polls with confirmation enabled, so the install dialog opens as soon as a download reaches
     * the ready state.
     */
    private final Runnable appUpdateLiveRefreshRunnable = () -> refreshAppUpdateDownloadStateInBackground(true);
    /**
     * Makes register and unregister idempotent across onStart and onStop, and lets the live poll
     * be scheduled only while the activity is started.
     */
    private boolean appUpdateReceiverRegistered;
    /**
     * Single-flight flag for the update-state refresh. It is set on the UI thread before the
     * worker starts and cleared in the posted result, so calls made in between are dropped,
     * including ones that ask for the confirmation dialog.
     */
    private boolean appUpdateStateRefreshInProgress;
    /**
     * Refreshes with confirmation enabled on each update-state broadcast, so a download that
     * finishes in the background can open the install dialog while this screen is visible.
     */
    private final BroadcastReceiver appUpdateStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAppUpdateDownloadStateInBackground(true);
        }
    };
    /**
     * The start-pending flag takes priority: it is cleared and the enable flow continues with the
     * grant result, whether granted or denied. Otherwise the follow-up flag decides whether the
     * advisory checks run before the re-render.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                AarLogger.i("Notification permission result after ECRU enable: granted=" + granted);
                if (pendingServiceStartAfterNotificationPermission) {
                    pendingServiceStartAfterNotificationPermission = false;
                    continueEnableServiceAfterNotificationPermission(granted);
                    return;
                }
                if (!pendingNotificationProtectionFollowUp) {
                    syncUiFromState();
                    return;
                }
                pendingNotificationProtectionFollowUp = false;
                handlePostStartAdvisoryChecks("service_enabled_after_notification_permission");
                syncUiFromState();
            }
    );

    /**
     * The base context is wrapped through LocaleManager here, before the activity attaches it,
     * because resource lookups from onCreate onward go through this base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    /**
     * The data source and settings are created before bindViews and bindListeners because the
     * listeners read localDataSource as soon as they fire; the first full render is left to
     * onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AarLogger.i("SettingsActivity onCreate: package=" + getPackageName()
                + ", applicationId=com.velnotra.ecru"
                + ", settingsAsHome=" + BrandCustomization.isSettingsHome());
        setContentView(R.layout.activity_settings);
        localDataSource = LocalDataSource.getLocalDS(this);
        appSettings = new AppSettings(this);
        bindViews();
        bindListeners();
    }

    /**
     * The receiver is registered before the first render so that bindAppUpdateUi, reached through
     * syncUiFromState, sees the registered flag and can start the live poll; the follow-up refresh
     * does not open the install dialog.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerAppUpdateReceiver();
        syncUiFromState();
        refreshAppUpdateDownloadStateInBackground(false);
    }

    /**
     * The poll is stopped before unregistering; with the flag false, a refresh that completes
     * later re-renders without scheduling another poll.
     */
    @Override
    protected void onStop() {
        stopAppUpdateLiveRefresh();
        unregisterAppUpdateReceiver();
        super.onStop();
    }

    /**
     * Runs on each return to the screen, including after the battery optimization or install
     * permission settings screens. The pending battery result is logged first, then a missing
     * service that should run is restarted, then the UI, install permission state, automatic
     * initialization and download state are refreshed in that order.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logPendingBatteryOptimizationResultIfNeeded();
        recoverDesiredEcruServiceIfMissing();
        syncUiFromState();
        refreshPendingAppUpdateInstallPermissionState();
        requestSettingsHomeInitializationRefreshIfNeeded();
        refreshAppUpdateDownloadStateInBackground(false);
    }

    /**
     * Looks up the views and applies brand-dependent visibility. The rows hidden here are the ones
     * bindListeners leaves without click handlers, so a hidden row never gets one.
     */
    private void bindViews() {
        enableServiceSwitch = findViewById(R.id.switchEnableService);
        enableServiceThumb = findViewById(R.id.imageEnableServiceThumb);
        diagnosticLoggingRow = findViewById(R.id.rowDiagnosticLogging);
        diagnosticLoggingSwitch = findViewById(R.id.switchDiagnosticLogging);
        diagnosticLoggingThumb = findViewById(R.id.imageDiagnosticLoggingThumb);
        sendDiagnosticLogsRow = findViewById(R.id.rowSendDiagnosticLogs);
        deviceIpValue = findViewById(R.id.textDeviceIpValue);
        connectionValue = findViewById(R.id.textConnectionValue);
        interfaceValue = findViewById(R.id.textInterfaceValue);
        versionStatusRow = findViewById(R.id.rowVersionStatus);
        versionStatusValue = findViewById(R.id.textVersionStatusValue);
        releaseNotesInfoButton = findViewById(R.id.buttonReleaseNotesInfo);
        releaseNotesOverlay = findViewById(R.id.layoutReleaseNotesOverlay);
        releaseNotesTitle = findViewById(R.id.textReleaseNotesTitle);
        releaseNotesMessage = findViewById(R.id.textReleaseNotesMessage);
        appUpdateInstallOverlay = findViewById(R.id.layoutAppUpdateInstallOverlay);
        appUpdateInstallMessage = findViewById(R.id.textAppUpdateInstallMessage);
        restartSetupConfirmMessage = findViewById(R.id.textRestartSetupConfirmMessage);
        initializationRow = findViewById(R.id.rowInitialization);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        settingsBannerController = new TopCountdownBannerController(findViewById(R.id.includeSettingsBanner));
        restartSetupOverlay = findViewById(R.id.layoutRestartSetupOverlay);
        // Only these two views are null-checked; the other views are used without checks and must
        // exist in the layout.
        if (releaseNotesInfoButton != null) {
            releaseNotesInfoButton.setContentDescription(getString(R.string.app_update_release_notes_content_description));
        }
        if (restartSetupConfirmMessage != null) {
            restartSetupConfirmMessage.setText(getString(
                    R.string.restart_setup_confirm_message,
                    getString(R.string.restart_setup_brand_name)
            ));
        }

        TextView title = findViewById(R.id.textSettingsTitle);
        // On the settings-home variant the title switches to the main screen title and the back
        // button is hidden, which matches onBackPressed sending the task to the background instead
        // of finishing.
        if (BrandCustomization.isSettingsHome()) {
            title.setText(R.string.main_screen_title);
        }

        View buttonBack = findViewById(R.id.buttonBack);
        if (BrandCustomization.isSettingsHome()) {
            buttonBack.setVisibility(View.GONE);
        } else {
            buttonBack.setOnClickListener(v -> finish());
        }

        // A tap on the dimmed overlay dismisses it, while the empty listener on the sheet makes it
        // consume taps inside it so they never reach the overlay.
        restartSetupOverlay.setOnClickListener(v -> hideRestartSetupOverlay());
        findViewById(R.id.layoutRestartSetupSheet).setOnClickListener(v -> {
        });

        if (BrandCustomization.isPrintingLocked()) {
            findViewById(R.id.cardEnableService).setVisibility(View.GONE);
            findViewById(R.id.cardAutostart).setVisibility(View.GONE);
            findViewById(R.id.rowDeviceIp).setVisibility(View.GONE);
            findViewById(R.id.rowConnection).setVisibility(View.GONE);
        }
        if (!BrandCustomization.isBusinessTypeSelectionEnabled()) {
            findViewById(R.id.rowInterface).setVisibility(View.GONE);
        }
    }

    /**
     * Printing-related handlers are registered only when printing is not locked, and the interface
     * row only when business type selection is enabled; the remaining rows are always wired.
     */
    private void bindListeners() {
        if (!BrandCustomization.isPrintingLocked()) {
            // The requested state is the opposite of the switch's selected flag; during a sync it
            // is forced to false, and onEnableServiceChanged also returns early in that case.
            findViewById(R.id.cardEnableService).setOnClickListener(v ->
                    onEnableServiceChanged(!syncingServiceSwitch && !isEnableServiceSwitchChecked())
            );
            findViewById(R.id.cardAutostart).setOnClickListener(v -> openProtectionCenter());
            findViewById(R.id.rowConnection).setOnClickListener(v ->
                    startActivity(new Intent(this, SettingsConnectionActivity.class))
            );

            if (BrandCustomization.isBusinessTypeSelectionEnabled()) {
                findViewById(R.id.rowInterface).setOnClickListener(v ->
                        openBusinessTypeSettings()
                );
            }
        }
        initializationRow.setOnClickListener(v -> requestManualInitialization());
        // Flips the persisted flag rather than the switch view, so the tap always inverts the
        // stored value.
        diagnosticLoggingRow.setOnClickListener(v -> onDiagnosticLoggingChanged(!localDataSource.loadDebugLog()));
        sendDiagnosticLogsRow.setOnClickListener(v -> handleSendDiagnosticLogs());
        versionStatusRow.setOnClickListener(v -> onVersionStatusClicked());
        releaseNotesInfoButton.setOnClickListener(v -> showInstalledReleaseNotes());
        releaseNotesOverlay.setOnClickListener(v -> hideReleaseNotesOverlay());
        findViewById(R.id.layoutReleaseNotesSheet).setOnClickListener(v -> {
        });
        findViewById(R.id.buttonCloseReleaseNotes).setOnClickListener(v -> hideReleaseNotesOverlay());
        appUpdateInstallOverlay.setOnClickListener(v -> hideInstallConfirmationOverlay());
        // Same tap-consuming sheet pattern as the other overlays; a tap on the surrounding overlay
        // cancels the install dialog.
        findViewById(R.id.layoutAppUpdateInstallSheet).setOnClickListener(v -> {
        });
        findViewById(R.id.buttonInstallAppUpdate).setOnClickListener(v -> handleAppUpdateInstallConfirmed());
        findViewById(R.id.buttonCancelAppUpdate).setOnClickListener(v -> hideInstallConfirmationOverlay());
        findViewById(R.id.rowResetToken).setOnClickListener(v -> showRestartSetupOverlay());
        // The overlay is hidden before the reset because resetTokenState finishes this activity
        // and opens the welcome flow.
        findViewById(R.id.buttonRestartSetup).setOnClickListener(v -> {
            hideRestartSetupOverlay();
            resetTokenState();
        });
        findViewById(R.id.buttonCancelRestartSetup).setOnClickListener(v -> hideRestartSetupOverlay());
    }

    /**
     * Re-renders each bound value from one LocalDS snapshot plus live checks. The switch thumb
     * follows the stored desired state while the track colour follows whether the service actually
     * runs, so a switch that is on with an inactive track means the service should run but does
     * not. Both read as off when the brand disables printing.
     */
    private void syncUiFromState() {
        LocalDS state = localDataSource.load();
        boolean printingEnabled = BrandCustomization.isPrintingEnabled();
        boolean serviceRunning = printingEnabled && SettingsSupport.isSwsServiceRunning(this);
        setEnableServiceSwitchState(printingEnabled && state.isEcruServiceEnabled(), serviceRunning);
        InetAddress ipAddress = SettingsSupport.getLocalAddress();
        AppInfoFooterBinder.bindFullFooter(this, findViewById(R.id.includeSettingsAppInfoFooter), localDataSource, false);
        bindAppUpdateUi();
        bindDiagnosticLoggingUi();

        // A null local address shows the unknown placeholder instead of an IP.
        if (ipAddress != null) {
            deviceIpValue.setText(ipAddress.getHostAddress());
        } else {
            deviceIpValue.setText(R.string.device_ip_unknown);
        }

        // An empty normalized endpoint leaves the connection row blank; otherwise the mode flag
        // picks the printer text or the TCP proxy text.
        String printerEndpoint = SettingsSupport.normalizePrinterEndpoint(state.getPrinterIp());
        if (printerEndpoint.isEmpty()) {
            connectionValue.setText("");
        } else if (state.isPrinterMode()) {
            connectionValue.setText(R.string.connection_mode_printer);
        } else {
            connectionValue.setText(R.string.connection_mode_tcp_proxy);
        }

        // Shop has its own label; any other business type shows the restaurant/fuel label.
        interfaceValue.setText(localDataSource.isShopBusinessType()
                ? R.string.business_type_shop
                : R.string.business_type_restaurant_fuel);
    }

    /**
     * The logging switch takes both its position and its colour from the stored flag alone; the
     * send-logs row is visible only while the log store reports stored logs.
     */
    private void bindDiagnosticLoggingUi() {
        boolean trailEnabled = localDataSource.loadDebugLog();
        applyCustomSwitchState(diagnosticLoggingSwitch, diagnosticLoggingThumb, trailEnabled, trailEnabled);
        boolean sendLogsAllowed = DiagnosticLogStore.hasLogs(this);
        sendDiagnosticLogsRow.setVisibility(sendLogsAllowed ? View.VISIBLE : View.GONE);
    }

    /**
     * Choosing the current value only re-renders. The disable message is logged before the flag is
     * cleared and the enable message after it is set, so both are written while the debug flag is
     * on. The new value is persisted, passed to the logger and queued for settings sync before the
     * UI is rebound.
     */
    private void onDiagnosticLoggingChanged(boolean enabled) {
        if (localDataSource.loadDebugLog() == enabled) {
            bindDiagnosticLoggingUi();
            return;
        }

        if (!enabled) {
            AarLogger.i("Manual Diagnostic logging disabled from settings");
        }
        localDataSource.saveDebugLog(enabled);
        DiagnosticLogger.setDebugLogEnabled(enabled);
        if (enabled) {
            AarLogger.i("Manual Diagnostic logging enabled from settings");
        }
        EcruSettingsSyncManager.queueModify(this);
        bindDiagnosticLoggingUi();
    }

    /**
     * Logs are checked again at tap time because they may have been removed since the row was
     * shown; the rebind then hides the row.
     */
    private void handleSendDiagnosticLogs() {
        if (!DiagnosticLogStore.hasLogs(this)) {
            Toast.makeText(this, R.string.diagnostic_no_logs_available, Toast.LENGTH_SHORT).show();
            bindDiagnosticLoggingUi();
            return;
        }

        if (!DiagnosticLogUploadStub.prepare(this).isAvailable()) {
            Toast.makeText(this, R.string.diagnostic_no_logs_available, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(this, R.string.diagnostic_log_upload_unavailable, Toast.LENGTH_LONG).show();
    }

    /**
     * A brand with printing disabled always ends with the service marked off. Turning off saves
     * the disabled state, queues a sync, clears the vendor autostart confirmation, stops the
     * service and re-renders. Turning on first asks for notification permission when required;
     * otherwise it continues directly as if permission were granted.
     */
    private void onEnableServiceChanged(boolean enable) {
        if (syncingServiceSwitch) {
            return;
        }

        if (!BrandCustomization.isPrintingEnabled()) {
            localDataSource.saveEcruServiceEnabled(false);
            EcruSettingsSyncManager.queueModify(this);
            syncUiFromState();
            return;
        }

        if (!enable) {
            localDataSource.saveEcruServiceEnabled(false);
            EcruSettingsSyncManager.queueModify(this);
            localDataSource.saveVendorAutostartConfirmed(false);
            EcruServiceController.stopServiceAndVerify(this, "settings_toggle_off");
            syncUiFromState();
            return;
        }

        // The permission dialog is asynchronous, so this method returns and the launcher callback
        // continues the flow with the result.
        if (AutostartSettingsHelper.needsNotificationPermission(this)) {
            pendingServiceStartAfterNotificationPermission = true;
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            return;
        }

        continueEnableServiceAfterNotificationPermission(true);
    }

    /**
     * Reached directly or from the permission callback, so printing is checked again. If
     * permission was denied and is still required, the service stays off and the protection hint
     * is shown. Otherwise the desired state is saved as enabled before the verified start, and the
     * reason string records whether notifications were denied. After a successful start the hint
     * appears when permission was denied or guidance is needed, followed by the protection,
     * notification and overlay checks.
     */
    private void continueEnableServiceAfterNotificationPermission(boolean notificationPermissionGranted) {
        if (!BrandCustomization.isPrintingEnabled()) {
            localDataSource.saveEcruServiceEnabled(false);
            EcruSettingsSyncManager.queueModify(this);
            syncUiFromState();
            return;
        }

        if (!notificationPermissionGranted && AutostartSettingsHelper.needsNotificationPermission(this)) {
            localDataSource.saveEcruServiceEnabled(false);
            EcruSettingsSyncManager.queueModify(this);
            showProtectionRecommendationToast();
            syncUiFromState();
            return;
        }

        localDataSource.saveEcruServiceEnabled(true);
        EcruSettingsSyncManager.queueModify(this);

        EcruServiceController.ServiceStartResult startResult = EcruServiceController.startServiceAndVerify(
                this,
                localDataSource,
                notificationPermissionGranted ? "settings_toggle_on" : "settings_toggle_on_notification_denied"
        );

        if (!startResult.isSuccess()) {
            // Configuration failures such as a missing or invalid printer address turn the desired
            // state back off; only the two reasons accepted by isTechnicalServiceStartFailure
            // leave it on.
            if (!isTechnicalServiceStartFailure(startResult)) {
                // Technical start failures keep the desired enabled state so the resume recovery can retry.
                localDataSource.saveEcruServiceEnabled(false);
                EcruSettingsSyncManager.queueModify(this);
            }
            showServiceStartFailure(startResult);
            syncUiFromState();
            return;
        }

        boolean needsProtectionGuidance = AutostartSettingsHelper.needsProtectionGuidance(this, localDataSource);
        if (!notificationPermissionGranted || needsProtectionGuidance) {
            showProtectionRecommendationToast();
        }

        handlePostStartAdvisoryChecks("service_enabled");

        syncUiFromState();
    }

    /**
     * Opens whichever protection screen the helper selects and records the outcome. Opening the
     * battery optimization screen sets a pending flag that onResume logs and clears, while opening
     * vendor autostart or finding the device already protected is saved as confirmed. UNAVAILABLE
     * shows a toast, and the result is returned so the caller can tell whether a screen was
     * opened.
     */
    private AutostartSettingsHelper.ProtectionLaunchResult maybeOpenProtectionSettings(String reason) {
        AutostartSettingsHelper.ProtectionLaunchResult result =
                AutostartSettingsHelper.openProtectionSettings(this, localDataSource, reason);
        if (result.getOpenedTarget() == AutostartSettingsHelper.OpenedTarget.BATTERY_OPTIMIZATION) {
            localDataSource.savePendingBatteryOptimizationResult(true);
        } else if (result.getOpenedTarget() == AutostartSettingsHelper.OpenedTarget.VENDOR_AUTOSTART
                || result.getOpenResult() == AutostartSettingsHelper.OpenResult.ALREADY_PROTECTED) {
            localDataSource.saveVendorAutostartConfirmed(true);
        }
        if (result.getOpenResult() == AutostartSettingsHelper.OpenResult.UNAVAILABLE) {
            Toast.makeText(this, R.string.autostart_settings_unavailable, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Opens protection settings, logs notification diagnostics under the given reason, then checks
     * overlay permission. The overlay settings screen is opened only when that permission is
     * missing and the protection step did not report OPENED; its result is only logged.
     */
    private void handlePostStartAdvisoryChecks(String reason) {
        AutostartSettingsHelper.ProtectionLaunchResult protectionLaunchResult =
                maybeOpenProtectionSettings(reason);

        EcruNotificationSupport.NotificationDiagnostics diagnostics =
                EcruNotificationSupport.collectDiagnostics(this);
        AarLogger.i("SettingsActivity post-start diagnostics: reason=" + reason + ", "
                + diagnostics.toLogSummary());
        if (diagnostics.isVisibilityRisky()) {
            AarLogger.i("Notification visibility looks risky after ECRU start");
        }

        if (AutostartSettingsHelper.canDrawOverlays(this)) {
            AarLogger.i("Overlay permission diagnostics: already granted");
            return;
        }

        AarLogger.i("Overlay permission diagnostics: not granted");
        if (protectionLaunchResult.getOpenResult() != AutostartSettingsHelper.OpenResult.OPENED) {
            AarLogger.i("Overlay permission guidance opened after ECRU start: "
                    + AutostartSettingsHelper.openOverlayPermissionSettings(this));
        }
    }

    /**
     * Registered as not exported, so other apps cannot deliver this action to the receiver.
     */
    private void registerAppUpdateReceiver() {
        if (appUpdateReceiverRegistered) {
            return;
        }
        ContextCompat.registerReceiver(
                this,
                appUpdateStateReceiver,
                new IntentFilter("com.velnotra.ecru.UPDATE_STATE_CHANGED"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        appUpdateReceiverRegistered = true;
    }

    /**
     * Any exception from unregisterReceiver is swallowed and the flag is reset anyway, so a later
     * onStart registers again.
     */
    private void unregisterAppUpdateReceiver() {
        if (!appUpdateReceiverRegistered) {
            return;
        }
        try {
            unregisterReceiver(appUpdateStateReceiver);
        } catch (Exception ignored) {
        }
        appUpdateReceiverRegistered = false;
    }

    /**
     * Refreshes the download state off the UI thread, then re-renders and, when asked, opens the
     * install dialog if the stored state is ready. The re-render goes through bindAppUpdateUi, so
     * a finished refresh queues the next live poll while a download is still running.
     */
    private void refreshAppUpdateDownloadStateInBackground(boolean showConfirmationIfReady) {
        if (appUpdateStateRefreshInProgress) {
            return;
        }
        appUpdateStateRefreshInProgress = true;
        new Thread(() -> {
            AppUpdateManager.refreshDownloadState(this);
            // The flag is cleared before the re-render so that the poll queued by syncUiFromState
            // can start a new refresh.
            runOnUiThread(() -> {
                appUpdateStateRefreshInProgress = false;
                syncUiFromState();
                if (showConfirmationIfReady) {
                    AppUpdateState updateState = AppUpdateStore.get(this).loadState();
                    if (updateState.isReadyToInstall()) {
                        showInstallConfirmationOverlay();
                    }
                }
            });
        }, "settings-update-state-refresh").start();
    }

    /**
     * Without host updates the version row is hidden, only the release notes button can show (when
     * the current notes are non-blank) and the live poll stops. With host updates the row shows
     * status text and colour from the stored state and may queue the next poll.
     */
    private void bindAppUpdateUi() {
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            versionStatusRow.setVisibility(View.GONE);
            String releaseNotes = ReleaseNotesProvider.loadCurrentReleaseNotes(this).trim();
            releaseNotesInfoButton.setVisibility(releaseNotes.isEmpty() ? View.GONE : View.VISIBLE);
            stopAppUpdateLiveRefresh();
            return;
        }

        versionStatusRow.setVisibility(View.VISIBLE);
        AppUpdateState updateState = AppUpdateStore.get(this).loadState();
        versionStatusValue.setText(resolveVersionStatusText(updateState));
        versionStatusValue.setTextColor(resolveVersionStatusColor(updateState));
        String releaseNotes = ReleaseNotesProvider.loadCurrentReleaseNotes(this).trim();
        releaseNotesInfoButton.setVisibility(releaseNotes.isEmpty() ? View.GONE : View.VISIBLE);
        scheduleAppUpdateLiveRefreshIfNeeded(updateState);
    }

    /**
     * Checks run in a fixed order: null or "none" gives the current-version text, then available,
     * downloading (split by whether it waits for network), ready, install permission needed and
     * failed. Any other status also falls back to the current-version text.
     */
    private String resolveVersionStatusText(AppUpdateState updateState) {
        if (updateState == null || "none".equals(updateState.getStatus())) {
            return getString(R.string.app_update_current_version);
        }
        if (updateState.isAvailable()) {
            return getString(R.string.app_update_available, updateState.getLatestVersion());
        }
        if (updateState.isDownloading()) {
            if (AppUpdateManager.isDownloadWaitingForNetwork(this, updateState)) {
                return getString(R.string.app_update_waiting_for_network, updateState.getLatestVersion());
            }
            return getString(R.string.app_update_downloading, updateState.getLatestVersion());
        }
        if ("ready".equals(updateState.getStatus())) {
            return getString(R.string.app_update_ready_to_install, updateState.getLatestVersion());
        }
        if ("install_permission_needed".equals(updateState.getStatus())) {
            return getString(R.string.app_update_install_permission_needed);
        }
        if (updateState.isFailed()) {
            return getString(R.string.app_update_download_failed);
        }
        return getString(R.string.app_update_current_version);
    }

    /**
     * Only an important available update and a failed download use the error colour, and only a
     * ready-to-install state uses the primary colour; an ordinary available update, null and the
     * remaining states use the secondary text colour.
     */
    private int resolveVersionStatusColor(AppUpdateState updateState) {
        if (updateState == null) {
            return ContextCompat.getColor(this, R.color.app_text_secondary);
        }
        if (updateState.isAvailable() && updateState.isImportant()) {
            return ContextCompat.getColor(this, R.color.app_error);
        }
        if (updateState.isDownloading()) {
            return ContextCompat.getColor(this, R.color.app_text_secondary);
        }
        if (updateState.isReadyToInstall()) {
            return ContextCompat.getColor(this, R.color.welcome_primary);
        }
        if (updateState.isFailed()) {
            return ContextCompat.getColor(this, R.color.app_error);
        }
        return ContextCompat.getColor(this, R.color.app_text_secondary);
    }

    /**
     * Acts on the stored state: available starts the download and refreshes with confirmation
     * enabled, failed fetches update metadata from the host again before retrying, and ready opens
     * the install dialog. Any other state ignores the tap.
     */
    private void onVersionStatusClicked() {
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            return;
        }
        AppUpdateState updateState = AppUpdateStore.get(this).loadState();
        if (updateState.isAvailable()) {
            AppUpdateManager.startDownload(this);
            syncUiFromState();
            refreshAppUpdateDownloadStateInBackground(true);
            return;
        }
        if (updateState.isFailed()) {
            requestUpdateMetadataThenStartDownload();
            return;
        }
        if (updateState.isReadyToInstall()) {
            showInstallConfirmationOverlay();
        }
    }

    /**
     * Runs host initialization again to refresh update metadata after a failed download. It needs
     * a non-blank terminal ID, shows the loading view while running and ignores taps while a
     * request is pending. The timestamp is taken on the UI thread before the worker starts and
     * passed to each completion path.
     */
    private void requestUpdateMetadataThenStartDownload() {
        if (updateMetadataRequestInProgress) {
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            Toast.makeText(this, R.string.terminal_id_empty_error, Toast.LENGTH_SHORT).show();
            return;
        }

        updateMetadataRequestInProgress = true;
        HostRequestLoading.setVisible(hostRequestLoadingView, true);
        final long attemptedAtMs = System.currentTimeMillis();
        new Thread(() -> {
            try {
                // First asks for a session token without forcing a refresh; if initialize then
                // fails with an expired-token error, a forced refresh (true) is made and
                // initialize is retried exactly once, and a second failure is reported as it is.
                SessionResult sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    runOnUiThread(() -> finishUpdateMetadataRequest(
                            false,
                            resolveInitializationErrorMessage(sessionResult.getErrorInfo()),
                            attemptedAtMs
                    ));
                    return;
                }

                InitializationResult initializationResult = InitializationApi.initialize(
                        terminalId,
                        sessionResult.getToken()
                );
                if (initializationResult.getType() == InitializationResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(initializationResult.getErrorInfo())) {
                    SessionResult refreshedSessionResult =
                            HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!refreshedSessionResult.isSuccess()) {
                        runOnUiThread(() -> finishUpdateMetadataRequest(
                                false,
                                resolveInitializationErrorMessage(refreshedSessionResult.getErrorInfo()),
                                attemptedAtMs
                        ));
                        return;
                    }
                    initializationResult = InitializationApi.initialize(
                            terminalId,
                            refreshedSessionResult.getToken()
                    );
                }

                // Copied into an effectively final local so the UI-thread lambda can capture it
                // after the retry branch may have reassigned the original.
                InitializationResult finalInitializationResult = initializationResult;
                runOnUiThread(() -> {
                    if (finalInitializationResult.getType() == InitializationResult.Type.SUCCESS) {
                        // The successful result is applied before finishUpdateMetadataRequest
                        // reads the update store, which then decides whether a download starts.
                        InitializationFlowRouter.applySuccessfulInitializationState(
                                this,
                                localDataSource,
                                finalInitializationResult,
                                attemptedAtMs
                        );
                        finishUpdateMetadataRequest(true, "", attemptedAtMs);
                    } else {
                        finishUpdateMetadataRequest(
                                false,
                                resolveInitializationErrorMessage(finalInitializationResult.getErrorInfo()),
                                attemptedAtMs
                        );
                    }
                });
            } catch (Exception e) {
                // Any exception in the worker ends the request with the generic error text and
                // removes the loading view.
                AarLogger.eNetworkLocal("Update metadata refresh failed", e);
                runOnUiThread(() -> finishUpdateMetadataRequest(
                        false,
                        getString(R.string.unexpected_error_see_logs),
                        attemptedAtMs
                ));
            }
        }, "settings-update-metadata-refresh").start();
    }

    /**
     * Called from each completion path of the worker; the in-progress flag and loading view are
     * cleared first. A failure shows its message in a toast, while a success starts the download
     * if the reloaded state is available and otherwise reports that no update exists.
     */
    private void finishUpdateMetadataRequest(boolean success, String errorMessage, long attemptedAtMs) {
        updateMetadataRequestInProgress = false;
        HostRequestLoading.setVisible(hostRequestLoadingView, false);
        if (!success) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            syncUiFromState();
            return;
        }

        AppUpdateState updateState = AppUpdateStore.get(this).loadState();
        if (updateState.isAvailable()) {
            AppUpdateManager.startDownload(this);
            syncUiFromState();
            refreshAppUpdateDownloadStateInBackground(true);
            return;
        }

        Toast.makeText(this, R.string.app_update_no_update_available, Toast.LENGTH_SHORT).show();
        syncUiFromState();
    }

    /**
     * Shows the install dialog only when the stored state is ready to install and the dialog is
     * not already up; the message includes the latest version.
     */
    private void showInstallConfirmationOverlay() {
        if (installConfirmationShowing) {
            return;
        }
        AppUpdateState updateState = AppUpdateStore.get(this).loadState();
        if (!updateState.isReadyToInstall()) {
            return;
        }
        installConfirmationShowing = true;
        appUpdateInstallMessage.setText(getString(
                R.string.app_update_confirmation_message,
                updateState.getLatestVersion()
        ));
        appUpdateInstallOverlay.setVisibility(View.VISIBLE);
    }

    private void hideInstallConfirmationOverlay() {
        installConfirmationShowing = false;
        appUpdateInstallOverlay.setVisibility(View.GONE);
    }

    /**
     * The dialog is hidden before the installer starts, and the UI is re-rendered afterwards.
     */
    private void handleAppUpdateInstallConfirmed() {
        hideInstallConfirmationOverlay();
        AppUpdateManager.startInstall(this, localDataSource);
        syncUiFromState();
    }

    /**
     * On resume, a state waiting for install permission is promoted to ready, keeping its release
     * notes, once package installs are allowed; otherwise nothing changes.
     */
    private void refreshPendingAppUpdateInstallPermissionState() {
        AppUpdateStore updateStore = AppUpdateStore.get(this);
        AppUpdateState updateState = updateStore.loadState();
        if (!"install_permission_needed".equals(updateState.getStatus())) {
            return;
        }

        if (!AppUpdateManager.canRequestPackageInstalls(this)) {
            return;
        }

        updateStore.saveReady(updateState.getReleaseNotes());
        syncUiFromState();
    }

    /**
     * A queued poll is always cleared first so at most one is pending, and the next one is queued
     * only while the receiver is registered and the state is downloading.
     */
    private void scheduleAppUpdateLiveRefreshIfNeeded(AppUpdateState updateState) {
        appUpdateLiveRefreshHandler.removeCallbacks(appUpdateLiveRefreshRunnable);
        if (!appUpdateReceiverRegistered || updateState == null || !updateState.isDownloading()) {
            return;
        }
        appUpdateLiveRefreshHandler.postDelayed(appUpdateLiveRefreshRunnable, APP_UPDATE_LIVE_REFRESH_MS);
    }

    private void stopAppUpdateLiveRefresh() {
        appUpdateLiveRefreshHandler.removeCallbacks(appUpdateLiveRefreshRunnable);
    }

    /**
     * Blank release notes leave the overlay hidden, which matches the button being hidden by
     * bindAppUpdateUi.
     */
    private void showInstalledReleaseNotes() {
        String releaseNotes = ReleaseNotesProvider.loadCurrentReleaseNotes(this).trim();
        if (releaseNotes.isEmpty()) {
            return;
        }
        releaseNotesTitle.setText(getString(R.string.app_update_release_notes_title, "8.4.0")
                + "    2026-08-07T19:10:54");
        releaseNotesMessage.setText(releaseNotes);
        releaseNotesOverlay.setVisibility(View.VISIBLE);
    }

    private void hideReleaseNotesOverlay() {
        releaseNotesOverlay.setVisibility(View.GONE);
    }

    /**
     * Only the settings-home variant initializes automatically on resume. It skips when a request
     * is running, when CashierSessionManager says initialization is not due at the current time,
     * or when the terminal ID is blank. The flag is set directly, so unlike the manual path it
     * neither shows the loading view nor dims the row, but it still blocks manual requests until
     * it ends.
     */
    private void requestSettingsHomeInitializationRefreshIfNeeded() {
        if (!BrandCustomization.isSettingsHome()) {
            return;
        }

        if (initializationRequestInProgress) {
            AarLogger.i("automatic initialization already in progress; skipping duplicate SettingsActivity trigger");
            return;
        }

        long nowMs = System.currentTimeMillis();
        if (!CashierSessionManager.shouldRunInitialization(localDataSource, nowMs)) {
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            AarLogger.i("automatic initialization from SettingsActivity skipped because terminalID is empty");
            return;
        }

        AarLogger.i("automatic initialization starting from SettingsActivity resume: "
                + "lastInitializationAtMs=" + localDataSource.loadLastInitializationAtMs());
        initializationRequestInProgress = true;
        new Thread(() -> {
            InitializationRefreshRunner.RefreshResult result = InitializationRefreshRunner.runIfDue(
                    this,
                    localDataSource,
                    "Settings resume"
            );
            runOnUiThread(() -> finishSettingsHomeInitializationRefreshAttempt(result));
        }, "settings-home-initialization-refresh").start();
    }

    /**
     * The flag is cleared even when the activity is finishing or destroyed; only the UI update and
     * routing are skipped then. On success the UI is refreshed and routing is attempted with the
     * runner's timestamp, and any other result is only logged.
     */
    private void finishSettingsHomeInitializationRefreshAttempt(InitializationRefreshRunner.RefreshResult result) {
        initializationRequestInProgress = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (result.getType() == InitializationRefreshRunner.RefreshResult.Type.SUCCESS) {
            syncUiFromState();
            InitializationFlowRouter.routePassiveThenCashierIfNeeded(
                    this,
                    localDataSource,
                    result.getAttemptedAtMs()
            );
            return;
        }

        AarLogger.i("automatic SettingsActivity initialization finished without success: "
                + "result=" + result.getType()
                + ", message=" + result.getMessage());
    }

    /**
     * Uses the same token and single-retry pattern as the update metadata request, but progress
     * goes through setInitializationRequestInProgress, which also disables the row, and results
     * are reported in the banner instead of a toast.
     */
    private void requestManualInitialization() {
        if (initializationRequestInProgress) {
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            Toast.makeText(this, R.string.terminal_id_empty_error, Toast.LENGTH_SHORT).show();
            return;
        }

        final long attemptedAtMs = System.currentTimeMillis();
        AarLogger.i("Manual initialization requested from settings");
        setInitializationRequestInProgress(true);
        new Thread(() -> {
            try {
                SessionResult sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    runOnUiThread(() -> handleManualInitializationFailure(
                            resolveInitializationErrorMessage(sessionResult.getErrorInfo())
                    ));
                    return;
                }

                InitializationResult initializationResult = InitializationApi.initialize(terminalId, sessionResult.getToken());
                if (initializationResult.getType() == InitializationResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(initializationResult.getErrorInfo())) {
                    SessionResult refreshedSessionResult =
                            HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!refreshedSessionResult.isSuccess()) {
                        runOnUiThread(() -> handleManualInitializationFailure(
                                resolveInitializationErrorMessage(refreshedSessionResult.getErrorInfo())
                        ));
                        return;
                    }
                    initializationResult = InitializationApi.initialize(terminalId, refreshedSessionResult.getToken());
                }

                InitializationResult finalInitializationResult = initializationResult;
                runOnUiThread(() -> handleManualInitializationResult(attemptedAtMs, finalInitializationResult));
            } catch (Exception e) {
                AarLogger.eNetworkLocal("Manual initialization request failed", e);
                runOnUiThread(() -> handleManualInitializationFailure(
                        getString(R.string.unexpected_error_see_logs)
                ));
            }
        }, "settings-manual-initialization").start();
    }

    /**
     * A null result counts as a failure. On success the flag is cleared first, then the state is
     * applied and the UI re-rendered before routing; when routePassiveThenCashierIfNeeded returns
     * false, the success banner is shown here instead.
     */
    private void handleManualInitializationResult(long attemptedAtMs, InitializationResult initializationResult) {
        if (initializationResult == null) {
            handleManualInitializationFailure(getString(R.string.unexpected_error_see_logs));
            return;
        }

        if (initializationResult.getType() == InitializationResult.Type.SUCCESS) {
            setInitializationRequestInProgress(false);
            AarLogger.i("Manual initialization success from settings: cashiers="
                    + initializationResult.isCashiersEnabled()
                    + ", mode=" + initializationResult.getMode());
            InitializationFlowRouter.applySuccessfulInitializationState(
                    this,
                    localDataSource,
                    initializationResult,
                    attemptedAtMs
            );
            syncUiFromState();
            if (!InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, attemptedAtMs)) {
                showManualInitializationBanner(getString(R.string.initialization_completed), true);
            }
            return;
        }

        handleManualInitializationFailure(resolveInitializationErrorMessage(initializationResult.getErrorInfo()));
    }

    /**
     * Progress is cleared before the error appears, so the row can be tapped again while the
     * banner is up.
     */
    private void handleManualInitializationFailure(String errorMessage) {
        setInitializationRequestInProgress(false);
        showManualInitializationBanner(errorMessage, false);
    }

    /**
     * A null or blank message becomes the generic error text, and others are trimmed. The banner
     * stays for 5000 ms; without a banner controller a toast is used, short for success and long
     * for errors.
     */
    private void showManualInitializationBanner(String message, boolean success) {
        String safeMessage = (message == null || message.trim().isEmpty())
                ? getString(R.string.unexpected_error_see_logs)
                : message.trim();
        if (settingsBannerController == null) {
            Toast.makeText(this, safeMessage, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            return;
        }
        if (success) {
            settingsBannerController.showSuccess(safeMessage, 5_000L, null);
        } else {
            settingsBannerController.showError(safeMessage, 5_000L, null);
        }
    }

    /**
     * While a request runs, the row is disabled, made unclickable and dimmed to 45% opacity; the
     * loading view follows the flag even when the row is absent.
     */
    private void setInitializationRequestInProgress(boolean inProgress) {
        initializationRequestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        if (initializationRow == null) {
            return;
        }
        initializationRow.setEnabled(!inProgress);
        initializationRow.setClickable(!inProgress);
        initializationRow.setAlpha(inProgress ? 0.45f : 1f);
    }

    /**
     * Builds the text for a failed host call. For example, code 401 with message " Unauthorized "
     * gives "HTTP 401: Unauthorized", code 0 with "Timeout" gives "Timeout", code 500 with a blank
     * message gives "HTTP 500", and a null error or code 0 with a blank message gives the generic
     * error text.
     */
    private String resolveInitializationErrorMessage(ApiErrorInfo errorInfo) {
        if (errorInfo != null && errorInfo.getMessage() != null && !errorInfo.getMessage().trim().isEmpty()) {
            if (errorInfo.getHttpCode() > 0) {
                return "HTTP " + errorInfo.getHttpCode() + ": " + errorInfo.getMessage().trim();
            }
            return errorInfo.getMessage().trim();
        }
        if (errorInfo != null && errorInfo.getHttpCode() > 0) {
            return "HTTP " + errorInfo.getHttpCode();
        }
        return getString(R.string.unexpected_error_see_logs);
    }

    private void openProtectionCenter() {
        startActivity(new Intent(this, ProtectionCenterActivity.class));
    }

    /**
     * Restarts the service on resume when the brand allows printing, the stored desired state is
     * enabled and the service is not running. The missing service and the recovery attempt are
     * recorded first; the start runs on a worker thread, then the result is logged and the UI
     * re-rendered.
     */
    private void recoverDesiredEcruServiceIfMissing() {
        if (!BrandCustomization.isPrintingEnabled()) {
            return;
        }
        if (!localDataSource.loadEcruServiceEnabled() || SettingsSupport.isSwsServiceRunning(this)) {
            return;
        }

        ServiceHealthTracker.recordMissingServiceObserved(this, "settings_on_resume");
        ServiceHealthTracker.recordAutomaticRecoveryAttempt(this, "settings_on_resume");
        new Thread(() -> {
            EcruServiceController.ServiceStartResult result = EcruServiceController.startServiceAndVerify(
                    this,
                    localDataSource,
                    "settings_on_resume"
            );
            AarLogger.i("SettingsActivity recovery result: success=" + result.isSuccess()
                    + ", alreadyRunning=" + result.isAlreadyRunning()
                    + ", failureReason=" + result.getFailureReason());
            runOnUiThread(this::syncUiFromState);
        }, "settings-ecru-recovery").start();
    }

    private void showProtectionRecommendationToast() {
        Toast.makeText(this, R.string.protection_center_recommended_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens business type selection with settingsEditMode set to true.
     */
    private void openBusinessTypeSettings() {
        Intent intent = new Intent(this, BusinessTypeActivity.class);
        intent.putExtra("settingsEditMode", true);
        startActivity(intent);
    }

    private void showRestartSetupOverlay() {
        restartSetupOverlay.setVisibility(View.VISIBLE);
    }

    private void hideRestartSetupOverlay() {
        restartSetupOverlay.setVisibility(View.GONE);
    }

    /**
     * Records whether the service runs before anything changes, queues the restart-setup sync and
     * stops the service only if it was running; a failed stop is logged and the reset goes on.
     * Local state then returns to a fresh install while the tokens are kept, and the welcome
     * screen starts in a new, cleared task before this activity finishes, so the old back stack
     * does not remain.
     */
    private void resetTokenState() {
        boolean wasRunning = BrandCustomization.isPrintingEnabled()
                && SettingsSupport.isSwsServiceRunning(this);
        EcruSettingsSyncManager.queueRestartSetup(this);
        AarLogger.i("Restart setup requested from settings; serviceRunning=" + wasRunning);

        if (wasRunning) {
            try {
                EcruServiceController.stopServiceAndVerify(this, "reset_token");
            } catch (Exception e) {
                AarLogger.e("Failed to stop service before restart-setup flow", AarLogger.unwrap(e));
            }
        }

        localDataSource.resetToFreshInstallStateKeepTokens();
        AarLogger.i("Restart setup completed; registration state cleared and welcome flow restored");
        Toast.makeText(this, R.string.reset_token_completed, Toast.LENGTH_SHORT).show();

        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(welcomeIntent);
        finish();
    }

    /**
     * Back closes whichever overlay is visible, checking release notes, install and restart setup
     * in that order. With no overlay open, the settings-home variant sends the task to the
     * background instead of finishing.
     */
    @Override
    public void onBackPressed() {
        if (releaseNotesOverlay != null && releaseNotesOverlay.getVisibility() == View.VISIBLE) {
            hideReleaseNotesOverlay();
            return;
        }
        if (appUpdateInstallOverlay != null && appUpdateInstallOverlay.getVisibility() == View.VISIBLE) {
            hideInstallConfirmationOverlay();
            return;
        }
        if (restartSetupOverlay != null && restartSetupOverlay.getVisibility() == View.VISIBLE) {
            hideRestartSetupOverlay();
            return;
        }
        if (BrandCustomization.isSettingsHome()) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The track's selected flag holds the switch's checked state.
     */
    private boolean isEnableServiceSwitchChecked() {
        return enableServiceSwitch.isSelected();
    }

    /**
     * Raises syncingServiceSwitch around the update so onEnableServiceChanged returns early if it
     * runs while the state is being applied.
     */
    private void setEnableServiceSwitchState(boolean switchChecked, boolean visuallyActive) {
        syncingServiceSwitch = true;
        applyCustomSwitchState(enableServiceSwitch, enableServiceThumb, switchChecked, visuallyActive);
        syncingServiceSwitch = false;
    }

    /**
     * The checked state sets the selected flag and the thumb position, END when checked and START
     * otherwise; visuallyActive only picks the track drawable. The cast requires the thumb's
     * layout params to be FrameLayout.LayoutParams.
     */
    private void applyCustomSwitchState(FrameLayout track, ImageView thumb, boolean switchChecked, boolean visuallyActive) {
        track.setSelected(switchChecked);
        track.setBackgroundResource(visuallyActive
                ? R.drawable.settings_switch_track_checked
                : R.drawable.settings_switch_track_unchecked);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) thumb.getLayoutParams();
        params.gravity = (switchChecked ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        thumb.setLayoutParams(params);
    }

    /**
     * Only START_EXCEPTION and START_VERIFICATION_FAILED count as technical; a null result or any
     * other reason gives false, and the caller then turns the desired state back off.
     */
    private boolean isTechnicalServiceStartFailure(EcruServiceController.ServiceStartResult startResult) {
        EcruServiceController.FailureReason failureReason =
                startResult == null ? null : startResult.getFailureReason();
        return failureReason == EcruServiceController.FailureReason.START_EXCEPTION
                || failureReason == EcruServiceController.FailureReason.START_VERIFICATION_FAILED;
    }

    /**
     * Printing disabled only re-renders, and a missing or invalid printer address each get their
     * own toast. Other failures show the exception's simple class name and message when an error
     * is attached, with a null message shown as "null" through String.valueOf, and a generic
     * start-failure toast when there is no error.
     */
    private void showServiceStartFailure(EcruServiceController.ServiceStartResult startResult) {
        if (startResult.getFailureReason() == EcruServiceController.FailureReason.PRINTING_DISABLED) {
            syncUiFromState();
            return;
        }
        if (startResult.getFailureReason() == EcruServiceController.FailureReason.PRINTER_ADDRESS_MISSING) {
            Toast.makeText(this, R.string.printer_address_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        if (startResult.getFailureReason() == EcruServiceController.FailureReason.PRINTER_ADDRESS_INVALID) {
            Toast.makeText(this, R.string.printer_address_invalid, Toast.LENGTH_SHORT).show();
            return;
        }

        Throwable error = startResult.getError();
        if (error != null) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.failed_to_start_proxy,
                            error.getClass().getSimpleName(),
                            String.valueOf(error.getMessage())
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Toast.makeText(this, R.string.ecru_service_failed_to_start, Toast.LENGTH_SHORT).show();
    }

    /**
     * Consumes the flag set when the battery optimization screen was opened. It is cleared before
     * checking so the result is logged once, and then the log records whether the app is now
     * exempt from battery optimization.
     */
    private void logPendingBatteryOptimizationResultIfNeeded() {
        if (!localDataSource.loadPendingBatteryOptimizationResult()) {
            return;
        }
        localDataSource.savePendingBatteryOptimizationResult(false);
        if (AutostartSettingsHelper.isIgnoringBatteryOptimizations(this)) {
            AarLogger.i("Battery optimization request accepted: user allowed the app to run in the background");
            return;
        }
        AarLogger.i("Battery optimization request result: still not granted");
    }
}
