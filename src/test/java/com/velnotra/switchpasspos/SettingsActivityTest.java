package com.velnotra.switchpasspos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncStore;
import com.velnotra.switchpasspos.proxy.ProxyWorkerManager;
import com.velnotra.switchpasspos.update.AppUpdateStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.PosStandIn;

/** Jobs S1, S2, S4-S8: the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Each test gets its own HostRule built with this fixed identifier; registerDevice, lds and
     * host all come from it.
     */
    @Rule
    public HostRule rule = new HostRule("5e771e0000000001");

    private final Application app = RuntimeEnvironment.getApplication();

    /** Idles until the condition holds, running the screen's 1 s download ticks. */
    private static void awaitTicking(BooleanSupplier condition) {
        // Each poll first advances the main looper clock by one second, so work posted with a
        // delay, such as the download ticks, runs before the condition is checked again.
        HostRule.await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /**
     * Runs after every test, including failed ones, so a capture service left running cannot
     * affect later tests.
     */
    @After
    public void stopService() throws Exception {
        new ProxyWorkerManager(app).stop();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * S1, S2: the switch shows the printer-address toasts, then starts the capture service, whose
     * uploader is healthy after an upload, and stops it.
     */
    @Test
    public void serviceSwitchStartsAndStopsTheCaptureService() throws Exception {
        // The returned terminal ID is compared with the terminalID of the receipt the host
        // receives at the end.
        String terminalId = rule.registerDevice(HostRule.MARKET_HALL, "101");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View serviceSwitch = settings.findViewById(R.id.cardEnableService);
        // No printer address is stored yet, so the first click only shows the not-set toast.
        serviceSwitch.performClick();
        assertEquals(settings.getString(R.string.printer_address_not_set), ShadowToast.getTextOfLatestToast());
        // The last octet, 256, is above 255, so the address is stored but the switch rejects it
        // and the service stays disabled.
        rule.lds.savePrinterIp("10.200.0.256");
        serviceSwitch.performClick();
        assertEquals(settings.getString(R.string.printer_address_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(rule.lds.loadEcruServiceEnabled());

        // A virtual printer that prints no paper.
        rule.lds.savePrinterIp("127.0.0.1");
        // Printer mode on with paper mode off makes the service act as a virtual printer that
        // prints nothing.
        rule.lds.savePrinterMode(true);
        rule.lds.savePaperMode(false);
        serviceSwitch.performClick();
        assertTrue(rule.lds.loadEcruServiceEnabled());
        assertTrue(SettingsSupport.isSwsServiceRunningQuietly(app));
        assertTrue(serviceSwitch.findViewById(R.id.switchEnableService).isSelected());
        assertEquals(settings.getString(R.string.connection_mode_printer),
                ((TextView) settings.findViewById(R.id.textConnectionValue)).getText().toString());
        // Draining the looper lets the service's posted start-up work run before a print job is
        // sent.
        shadowOf(getMainLooper()).idle();
        // Sends a card-sale job in Epson form to port 9100, which the capture service should pick
        // up and upload.
        PosStandIn.print(9100, null, 0, PosStandIn.epson(PosStandIn.CARD_SALE, false));
        // Waits until the uploader reports a finished upload, then checks it is not a failure and
        // that the host's first receipt carries the registered terminal ID.
        HostRule.await(() -> ProxyWorkerManager.readActiveUploaderStatus().getMessage().endsWith("uploaded OK"));
        assertFalse(ProxyWorkerManager.readActiveUploaderStatus().isFailure());
        assertEquals(terminalId, rule.host.receipts.get(0).getString("terminalID"));

        // The same switch toggles back off, which clears the stored flag and stops the service.
        serviceSwitch.performClick();
        assertFalse(rule.lds.loadEcruServiceEnabled());
        assertFalse(SettingsSupport.isSwsServiceRunningQuietly(app));
    }

    /**
     * S4, S6: manual initialization shows the host's error, then fetches the offered update, which
     * downloads, passes its checks and goes to the installer; a wrong hash ends in failed.
     */
    @Test
    public void manualInitializationBringsTheUpdateThatDownloadsAndInstalls() throws Exception {
        // A terminal ID is stored but the device is not registered with the host yet, so the first
        // initialization ends with the host's error in the banner.
        rule.lds.saveTerminalId("T0404");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View initialization = settings.findViewById(R.id.rowInitialization);
        initialization.performClick();
        HostRule.await(() -> HostRule.bannerText(settings).equals("HTTP 200: Terminal is not registered"));
        // Moves the clock on five seconds so delayed main-looper work from the failed attempt has
        // run before the device is registered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

        rule.registerDevice(HostRule.MARKET_HALL, "101");
        // Publishes version 8.5.0 with release notes for this package, so the next initialization
        // finds an update to offer.
        rule.host.publishUpdate(app.getPackageName(), "8.5.0", "Faster receipt upload");
        initialization.performClick();
        HostRule.await(() -> HostRule.bannerText(settings).equals(settings.getString(R.string.initialization_completed)));
        TextView version = settings.findViewById(R.id.textVersionStatusValue);
        assertEquals(settings.getString(R.string.app_update_available, "8.5.0"), version.getText().toString());

        // Tapping the version row starts the download; awaitTicking is needed because progress
        // advances on one-second ticks, and the install overlay appears only after the download
        // and its checks succeed.
        settings.findViewById(R.id.rowVersionStatus).performClick();
        View install = settings.findViewById(R.id.layoutAppUpdateInstallOverlay);
        awaitTicking(() -> install.getVisibility() == View.VISIBLE);
        assertEquals("Faster receipt upload", AppUpdateStore.get(app).loadState().getReleaseNotes());
        // Lets the install button go straight to the installer intent checked below.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.findViewById(R.id.buttonInstallAppUpdate).performClick();
        // The installer intent must view the downloaded APK through this app's file provider and
        // grant read access to it.
        Intent installer = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(app.getPackageName() + ".fileprovider", installer.getData().getAuthority());
        assertTrue(installer.getData().getPath().endsWith("/ecru-8.5.0.apk"));
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Overwrites the hash of the first offered file in the host's update data, so the next
        // download no longer passes its hash check.
        rule.host.data.getJSONObject("update").getJSONArray("files").getJSONObject(0).put("hash", "0".repeat(40));
        initialization.performClick();
        // Initialization offers 8.5.0 again, and this time the download is expected to end with
        // the failed text in the version row.
        HostRule.await(() -> version.getText().toString().equals(settings.getString(R.string.app_update_available, "8.5.0")));
        settings.findViewById(R.id.rowVersionStatus).performClick();
        awaitTicking(() -> version.getText().toString().equals(settings.getString(R.string.app_update_download_failed)));
    }

    /** S7: restart setup stops the running service and returns to Welcome as a fresh install. */
    @Test
    public void restartSetupReturnsToWelcomeAsAFreshInstall() throws Exception {
        // Starts from a configured, registered state with the service enabled, Welcome completed
        // and the service already running.
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        rule.lds.savePrinterIp("127.0.0.1");
        rule.lds.saveEcruServiceEnabled(true);
        rule.lds.setWelcomeCompleted(true);
        assertTrue(EcruServiceController.startServiceAndVerify(app, rule.lds, "test").isSuccess());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The reset row only opens a confirmation overlay; the restart button inside it does the
        // reset.
        settings.findViewById(R.id.rowResetToken).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layoutRestartSetupOverlay).getVisibility());
        settings.findViewById(R.id.buttonRestartSetup).performClick();

        assertEquals(settings.getString(R.string.reset_token_completed), ShadowToast.getTextOfLatestToast());
        // Welcome opens with CLEAR_TASK while Settings finishes, so the back stack holds only
        // Welcome.
        Intent welcome = shadowOf(settings).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
        assertFalse(SettingsSupport.isSwsServiceRunningQuietly(app));
        // The terminal ID and printer address are cleared to empty strings, and a restart_setup
        // sync action is queued for the host.
        assertEquals("", rule.lds.loadTerminalId());
        assertEquals("", rule.lds.loadPrinterIp());
        assertFalse(rule.lds.hasCompletedWelcome());
        assertFalse(rule.lds.loadEcruServiceEnabled());
        assertEquals("restart_setup", EcruSettingsSyncStore.get(app).loadPending().getAction());
    }

    /**
     * S1 as home (brand flag isSettingsHome): the home route opens Settings, titled as the main
     * screen, which initializes on resume and stays on Back.
     */
    @Test
    public void settingsAsHomeVariant() throws Exception {
        // The brand flag is read from a system property; it is set before any activity is built
        // and cleared in finally so other tests see the default.
        System.setProperty("velnotra.brand.isSettingsHome", "true");
        try {
            rule.registerDevice(HostRule.MARKET_HALL, "101");
            rule.lds.saveBusinessType(true);
            // The edit-mode extra opens the business-type screen as an edit from Settings rather
            // than as part of first setup.
            Intent edit = new Intent(app, BusinessTypeActivity.class).putExtra("settingsEditMode", true);
            BusinessTypeActivity businessType = Robolectric.buildActivity(BusinessTypeActivity.class, edit).setup().get();
            businessType.findViewById(R.id.cardRestaurantFuel).performClick();
            businessType.findViewById(R.id.buttonFinishSetup).performClick();
            // After the type change the restart intent must point at SettingsActivity, since
            // Settings is the home screen in this variant.
            businessType.findViewById(R.id.buttonRestartNow).performClick();
            Intent home = shadowOf(businessType).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), home.getComponent().getClassName());

            // Built from the intent the business-type screen started, as the home route would open
            // it.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, home).setup().get();
            assertEquals(settings.getString(R.string.main_screen_title),
                    ((TextView) settings.findViewById(R.id.textSettingsTitle)).getText().toString());
            assertEquals(View.GONE, settings.findViewById(R.id.buttonBack).getVisibility());
            assertEquals(settings.getString(R.string.business_type_restaurant_fuel),
                    ((TextView) settings.findViewById(R.id.textInterfaceValue)).getText().toString());
            // Waits for the host to record exactly one action, the initialization that runs on
            // resume.
            HostRule.await(() -> rule.host.actions.size() == 1);
            // As home, Back must not finish Settings.
            settings.onBackPressed();
            assertFalse(settings.isFinishing());
        } finally {
            System.clearProperty("velnotra.brand.isSettingsHome");
        }
    }

    /** S5: the logging switch records and syncs; with logs, "send logs" says upload is unavailable. */
    @Test
    public void diagnosticLoggingSwitchAndSendLogs() {
        // The send-logs row stays hidden until diagnostic logging is turned on.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View sendLogs = settings.findViewById(R.id.rowSendDiagnosticLogs);
        assertEquals(View.GONE, sendLogs.getVisibility());
        settings.findViewById(R.id.rowDiagnosticLogging).performClick();
        assertTrue(rule.lds.loadDebugLog());
        assertTrue(settings.findViewById(R.id.switchDiagnosticLogging).isSelected());
        // Turning logging on also queues a modify action for settings sync.
        assertEquals("modify", EcruSettingsSyncStore.get(app).loadPending().getAction());
        assertEquals(View.VISIBLE, sendLogs.getVisibility());
        sendLogs.performClick();
        assertEquals(settings.getString(R.string.diagnostic_log_upload_unavailable), ShadowToast.getTextOfLatestToast());
        // A second click turns logging off again.
        settings.findViewById(R.id.rowDiagnosticLogging).performClick();
        assertFalse(rule.lds.loadDebugLog());
    }

    /** S8: the protection centre shows the statuses and opens the system settings screens. */
    @Test
    public void protectionCentreShowsTheStatusesAndOpensTheSettingsScreens() {
        // Granted before the centre is built, so its notification status reads as granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The autostart card starts ProtectionCenterActivity; that started intent is used to build
        // the centre under test.
        settings.findViewById(R.id.cardAutostart).performClick();
        ActivityController<ProtectionCenterActivity> controller =
                Robolectric.buildActivity(ProtectionCenterActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        ProtectionCenterActivity centre = controller.get();
        assertEquals(centre.getString(R.string.protection_status_open), text(centre, R.id.textProtectionBackgroundActivityValue));
        assertEquals(centre.getString(R.string.protection_status_manual), text(centre, R.id.textProtectionAutostartValue));
        assertEquals(centre.getString(R.string.protection_status_granted), text(centre, R.id.textProtectionNotificationsValue));
        assertEquals(centre.getString(R.string.protection_status_recommended), text(centre, R.id.textProtectionOverlayValue));

        // Each row starts the matching system settings screen, checked by the action of the next
        // started intent.
        centre.findViewById(R.id.rowProtectionBackgroundActivity).performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(centre).getNextStartedActivity().getAction());
        centre.findViewById(R.id.rowProtectionNotifications).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(centre).getNextStartedActivity().getAction());
        centre.findViewById(R.id.rowProtectionOverlay).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(centre).getNextStartedActivity().getAction());

        // Battery-optimization exemption and overlay permission are changed in the shadows, then
        // pause and resume make the centre read its statuses again.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(centre.getString(R.string.protection_status_granted), text(centre, R.id.textProtectionBackgroundActivityValue));
        assertEquals(centre.getString(R.string.protection_status_granted), text(centre, R.id.textProtectionOverlayValue));
    }

    /**
     * Reads the current text of a TextView in the given activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
