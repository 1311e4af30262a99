/*
 * Drives MainActivity under Robolectric against a HostStandIn host. The screen shows the saved
 * terminal id, starts and stops the capture service with its button, uploads a printed sale, shows
 * that sale's receipt image and keeps its settings for the next screen. Its search fills in the
 * address given by the discovery property. Each test starts from cleared preferences, no last
 * receipt and a new host, and tearDown stops any running service.
 */
package com.example.swsdumper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPrefs;
import stubs.HostStandIn;
import stubs.PosStandIn;
import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HostStandIn host;
    private PrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        AppPrefs.instance = null; // a new process for every test
        MySwsService.lastReceipt = null;
        host = HostStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("velnotra.discovery.address");
        // A worker built without parameters is enough to stop the service the screen started.
        // Idling lets the stop be carried out before the host closes.
        new ProxyWorker(context, null, null, null, null).stopWorking();
        shadowOf(getMainLooper()).idle();
        host.close();
        if (printer != null) printer.close();
    }

    @Test
    public void screenStartsAndStopsTheServiceSavesItsSettingsAndShowsTheLastReceipt() throws Exception {
        // The screen reads the terminal id from this preferences file and key when it is created.
        context.getSharedPreferences("PreferencesSwSPOS", 0).edit().putString("SwSTerminalID", "T1").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Terminal ID: T1", ((TextView) activity.findViewById(R.id.tidText)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.selfIP)).getText().toString().startsWith("Local IP: "));
        ((EditText) activity.findViewById(R.id.editTextText)).setText("127.0.0.1");
        activity.findViewById(R.id.rbVirtPrinter).performClick();
        activity.findViewById(R.id.rbNever).performClick();
        // After these two radio choices the paper settings must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paperLayout).getVisibility());
        Button button = activity.findViewById(R.id.button4);
        button.performClick();
        // Idling lets the start finish before the label is checked.
        shadowOf(getMainLooper()).idle();
        assertEquals("Stop TCP proxy", button.getText().toString());

        // A card sale printed to port 9100 is uploaded as receipt 000123. The view must then show
        // the very bitmap the service kept, compared by identity.
        PosStandIn.print(9100, null, 0, PosStandIn.epson(PosStandIn.CARD_SALE, false));
        assertEquals("000123", MySwsServiceTest.receipt(host, 1).getString("receipt"));
        ImageView receipt = activity.findViewById(R.id.lastReceipt);
        MySwsServiceTest.await(() -> receipt.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) receipt.getDrawable()).getBitmap() == MySwsService.lastReceipt);

        button.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Start TCP proxy", button.getText().toString());
        // After the stop no service is left running, and a new screen must restore the address and
        // both radio choices.
        assertTrue(context.getSystemService(ActivityManager.class).getRunningServices(10).isEmpty());
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("127.0.0.1", ((EditText) again.findViewById(R.id.editTextText)).getText().toString());
        assertEquals(R.id.rbVirtPrinter, ((RadioGroup) again.findViewById(R.id.rgProxy)).getCheckedRadioButtonId());
        assertEquals(R.id.rbNever, ((RadioGroup) again.findViewById(R.id.rgPaper)).getCheckedRadioButtonId());
    }

    @Test
    public void searchFindsThePrinterStandInAndTheRunningService() throws Exception {
        // With the property set to an address, the search must put that address into the field.
        // The second round points it at the running service instead.
        printer = PrinterStandIn.start();
        System.setProperty("velnotra.discovery.address", PrinterStandIn.ADDRESS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText address = activity.findViewById(R.id.editTextText);
        View search = searchButton(activity.getWindow().getDecorView());
        search.performClick();
        MySwsServiceTest.await(() -> address.getText().toString().equals(PrinterStandIn.ADDRESS));

        // The arguments are the printer address, virtual-printer mode, starMode on and no paper.
        MySwsServiceTest.start(context, "127.0.0.1", true, true, false);
        System.setProperty("velnotra.discovery.address", "127.0.0.1");
        search.performClick();
        MySwsServiceTest.await(() -> address.getText().toString().equals("127.0.0.1"));
    }

    /** The screen's one plain button besides button4. */
    private static View searchButton(View view) {
        // Searches depth-first. Excluding CompoundButton skips the radio buttons, and the search
        // returns the first match, or null when there is none.
        if (view instanceof Button && !(view instanceof CompoundButton) && view.getId() != R.id.button4) return view;
        for (int n = 0; view instanceof ViewGroup && n < ((ViewGroup) view).getChildCount(); n++) {
            View found = searchButton(((ViewGroup) view).getChildAt(n));
            if (found != null) return found;
        }
        return null;
    }
}
