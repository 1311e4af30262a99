package com.velnotra.switchpasspos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncStore;
import com.velnotra.switchpasspos.proxy.ProxyWorkerManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PosStandIn;
import stubs.PrinterStandIn;

/** Job S3: connection settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsConnectionActivityTest {
    @Rule
    public HostRule rule = new HostRule("5e771e0000000002");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null if the test fails before starting the printer, which is why tearDown checks it
     * before closing.
     */
    private PrinterStandIn printer;

    @After
    public void tearDown() throws Exception {
        System.clearProperty("velnotra.discovery.address");
        new ProxyWorkerManager(app).stop();
        shadowOf(getMainLooper()).idle();
        if (printer != null) printer.close();
    }

    /**
     * The running virtual printer becomes a TCP proxy in front of the printer found by the Star
     * search (the address also typed); Save restarts the service, which forwards to that printer.
     */
    @Test
    public void searchFindsThePrinterAndSaveRestartsTheServiceAsItsProxy() throws Exception {
        printer = PrinterStandIn.start();
        System.setProperty("velnotra.discovery.address", PrinterStandIn.ADDRESS);
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        // The service starts as a virtual printer without paper; the test then switches it to
        // proxy mode.
        rule.lds.savePrinterIp("127.0.0.1");
        rule.lds.savePrinterMode(true);
        rule.lds.savePaperMode(false);
        rule.lds.saveEcruServiceEnabled(true);
        assertTrue(EcruServiceController.startServiceAndVerify(app, rule.lds, "test").isSuccess());

        SettingsConnectionActivity screen = Robolectric.buildActivity(SettingsConnectionActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.textPrinterStatus);
        assertEquals(screen.getString(R.string.current_saved_ip) + ": 127.0.0.1", status.getText().toString());
        // The proxy tab hides the paper row, so paper mode cannot be chosen there.
        screen.findViewById(R.id.tabProxyMode).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutPaperRow).getVisibility());
        screen.findViewById(R.id.buttonSearch).performClick();
        LinearLayout found = screen.findViewById(R.id.groupPrinterIps);
        // Waits until the search has added exactly one found address.
        HostRule.await(() -> found.getChildCount() == 1);
        assertEquals(PrinterStandIn.ADDRESS, ((TextView) found.getChildAt(0)).getText().toString());
        found.getChildAt(0).performClick();
        assertEquals(screen.getString(R.string.printer_label) + ": " + PrinterStandIn.ADDRESS, status.getText().toString());

        screen.findViewById(R.id.buttonEnterIpManually).performClick();
        EditText typed = screen.findViewById(R.id.editManualPrinterIp);
        // An octet of 256 is out of range, so the manual entry is rejected and the overlay stays
        // open.
        typed.setText("10.200.0.256");
        screen.findViewById(R.id.buttonSaveManualIp).performClick();
        assertEquals(screen.getString(R.string.printer_address_invalid), ShadowToast.getTextOfLatestToast());
        typed.setText(PrinterStandIn.ADDRESS);
        screen.findViewById(R.id.buttonSaveManualIp).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutManualIpOverlay).getVisibility());
        assertEquals(screen.getString(R.string.saved_manually) + ": " + PrinterStandIn.ADDRESS, status.getText().toString());

        // Save restarts the service and finishes the screen; the await covers the restart.
        screen.findViewById(R.id.buttonSaveConnection).performClick();
        HostRule.await(screen::isFinishing);
        assertEquals(PrinterStandIn.ADDRESS, rule.lds.loadPrinterIp());
        // Saving in proxy mode leaves printer mode off and paper mode on, and queues a sync for
        // the host.
        assertFalse(rule.lds.loadPrinterMode());
        assertTrue(rule.lds.loadPaperMode());
        assertTrue(EcruSettingsSyncStore.get(app).hasPending());
        assertTrue(SettingsSupport.isSwsServiceRunningQuietly(app));
        byte[] job = PosStandIn.epson(PosStandIn.CARD_SALE, false);
        PosStandIn.print(9100, null, 0, job);
        HostRule.await(() -> printer.jobs.size() == 1);
    }
}
