/*
 * The settings screen that starts and stops MySwsService. onStart restores every widget from
 * AppPrefs, shows the local IP and starts a LastReceiptUpdater with a main-looper Handler. Radio
 * clicks write their choice back at once, and the launch button checks the printer address, saves
 * it, loads receipt templates from a raw JSON resource and hands everything to a ProxyWorker that
 * starts the service. currentThread holds one background thread at a time, either the receipt
 * updater or a printer search, and each replacement interrupts the one before it.
 */
package com.example.swsdumper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.prefs.AppPrefs;

import com.example.swsdumper.data.local.NotificationParams;
import com.example.swsdumper.data.local.PrinterParams;
import com.example.swsdumper.data.local.ReceiptParams;
import com.example.swsdumper.data.local.SwsHostParams;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Iterator;

import org.json.JSONArray;

public class MainActivity extends Activity {
    /**
     * The one background thread owned by this screen; it is interrupted before being replaced and
     * again in onDestroy.
     */
    Thread currentThread = null;
    /**
     * Last worker built here; a recreated activity starts with null even while the service still
     * runs, so the stop path builds a bare one.
     */
    ProxyWorker Worker = null;

    @Override
    public void onStart() {
        super.onStart();
        PermissionsActivity.prepare();
        AppPrefs appPrefs = AppPrefs.getInstance(this);
        EditText addressText = this.findViewById(R.id.editTextText);
        if (addressText != null) {
            // The empty default leaves the field blank until an address has been saved by a
            // successful start.
            addressText.setText(appPrefs.prefs.getString("velnoTraPrinterAddr", ""));
        }

        TextView terminalText = this.findViewById(R.id.tidText);
        if (terminalText != null) {
            terminalText.setText("Terminal ID: " + appPrefs.prefs.getString("SwSTerminalID", ""));
        }

        TextView ipText = this.findViewById(R.id.selfIP);
        InetAddress localAddress = ServerThread.getLocalAddress();
        // Skipped when no local address is found or the view is missing from the layout.
        if (localAddress != null && ipText != null) {
            String addressString = localAddress.toString();
            // InetAddress.toString() starts with "/" when there is no host name
            addressString = addressString.substring(1);
            ipText.setText("Local IP: " + addressString);
        }

        // True selects the virtual printer, false (the default) the TCP proxy; it also decides
        // below whether the printer-type and paper rows are shown.
        boolean printerMode = appPrefs.prefs.getBoolean("SwSProxyMode", false);
        RadioGroup group = this.findViewById(R.id.rgProxy);
        if (group != null) {
            int checkedId = R.id.rbTcpProxy;
            if (printerMode) {
                checkedId = R.id.rbVirtPrinter;
            }

            group.check(checkedId);
        }

        group = this.findViewById(R.id.rgPrinterType);
        if (group != null) {
            int printerTypeId;
            // True selects Star, false (the default) Epson.
            if (appPrefs.prefs.getBoolean("SwSPrinterType", false)) {
                printerTypeId = R.id.rbStar;
            } else {
                printerTypeId = R.id.rbEpson;
            }

            group.check(printerTypeId);
        }

        group = this.findViewById(R.id.rgPaper);
        if (group != null) {
            int paperId;
            // Paper printing defaults to true, the same default used when the launch handler
            // builds PrinterParams.
            if (appPrefs.prefs.getBoolean("SwSPrintPaper", true)) {
                paperId = R.id.rbAlways;
            } else {
                paperId = R.id.rbNever;
            }

            group.check(paperId);
        }

        View layout = this.findViewById(R.id.printerLayout);
        if (layout != null) {
            // INVISIBLE, not GONE, so hidden rows still keep their space in the layout.
            int visibility;
            if (printerMode) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }

            layout.setVisibility(visibility);
        }

        // The paper row follows the same rule as the printer row: visible only in virtual printer
        // mode.
        layout = this.findViewById(R.id.paperLayout);
        if (layout != null) {
            int visibility;
            if (printerMode) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.INVISIBLE;
            }

            layout.setVisibility(visibility);
        }

        // The button text follows the real service state rather than the saved mode, so it stays
        // right when the service outlives the activity.
        this.setLaunchButtonText(this.isSwsServiceRunning());
        // The old updater or search thread is told to stop before currentThread is overwritten and
        // its reference lost.
        if (this.currentThread != null) {
            this.currentThread.interrupt();
        }

        // A Handler bound to the main looper gives the updater a way to run work on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        ImageView receiptView = this.findViewById(R.id.lastReceipt);

        // receiptView may be null if the layout lacks it; it is passed on unchecked.
        this.currentThread = new LastReceiptUpdater(receiptView, handler);
        this.currentThread.start();
    }

    /**
     * Acts as a toggle: a running service is stopped, otherwise the address is checked and the
     * service started.
     */
    public void onStartStarClick(View view) {
        if (this.isSwsServiceRunning()) {
            if (this.Worker == null) {
                // A worker with all-null parameters is enough here because stopWorking uses only
                // the owner context; null swsParams also leaves its uploader null.
                this.Worker = new ProxyWorker(this, null, null, null, null);
            }

            this.Worker.stopWorking();
            this.setLaunchButtonText(false);
        } else {
            EditText addressText = this.findViewById(R.id.editTextText);
            String address = addressText.getText().toString();
            // An empty field shows a toast and returns focus to it without touching saved
            // settings.
            if (address.isEmpty()) {
                Toast.makeText(this, "Printer address not set", Toast.LENGTH_SHORT).show();
                addressText.requestFocus();
            } else {
                boolean addressValid;
                // Labeled block: the catch breaks out with addressValid false, the normal path
                // falls through to true. getByName accepts literal IPs and also resolves host
                // names; any exception counts as invalid.
                validation: {
                    try {
                        InetAddress.getByName(address);
                    } catch (Exception e) {
                        addressValid = false;
                        break validation;
                    }

                    addressValid = true;
                }

                if (!addressValid) {
                    Toast.makeText(this, "Printer address invalid", Toast.LENGTH_SHORT).show();
                    addressText.requestFocus();
                } else {
                    AppPrefs appPrefs = AppPrefs.getInstance(this);
                    // Saved before PrinterParams is built, because the address passed on is read
                    // back from prefs rather than from the local variable.
                    appPrefs.prefs.edit().putString("velnoTraPrinterAddr", address).apply();
                    // arr stays null if the template resource cannot be read or parsed, and the
                    // service still starts with ReceiptParams(null).
                    JSONArray arr = null;
                    try {
                        InputStream tmpl = this.getResources().openRawResource(R.raw.templates);
                        byte[] buffer = new byte[tmpl.available()];
                        tmpl.read(buffer);
                        tmpl.close();
                        // new String(buffer) decodes with the platform default charset.
                        arr = new JSONArray(new String(buffer));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Uploads are enabled only if the host URL passes ProxyWorker's https host
                    // check; the terminal ID comes from prefs and may be empty.
                    this.Worker = new ProxyWorker(this, new SwsHostParams("https://api.northwind.example", "YOUR_API_PASSWORD", appPrefs.prefs.getString("SwSTerminalID", ""), "PC", 978, "en")
                            , new PrinterParams(appPrefs.prefs.getString("velnoTraPrinterAddr", ""), appPrefs.prefs.getBoolean("SwSProxyMode", false), appPrefs.prefs.getBoolean("SwSPrinterType", false), appPrefs.prefs.getBoolean("SwSPrintPaper", true))
                            , new NotificationParams("Northwind", "ECRU service is running")
                            , new ReceiptParams(arr));
                    // Settings travel only as start-intent extras, so radio changes made while the
                    // service runs take effect after the next stop and start.
                    this.Worker.startWorking();
                    this.setLaunchButtonText(true);
                }
            }
        }
    }

    /**
     * Replaces the current background thread with a PrinterSearchThread given the saved printer
     * type and the address field; the receipt updater stays stopped until onStart runs again.
     */
    public void sendBroadcast()
    {
        if( currentThread != null ) currentThread.interrupt();
        final Handler handler = new Handler(Looper.getMainLooper());
        EditText addressText = findViewById(R.id.editTextText);
        AppPrefs appPrefs = AppPrefs.getInstance(this);
        boolean starPrinter = appPrefs.prefs.getBoolean("SwSPrinterType", false);
        currentThread = new PrinterSearchThread(starPrinter, handler, addressText);
        currentThread.start();
    }

    /**
     * Scans the running services for this app's service class name; returns false when none match,
     * including when the list is empty.
     */
    private boolean isSwsServiceRunning() {
        ActivityManager manager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on how many services are listed.
        Iterator<ActivityManager.RunningServiceInfo> iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
        String className = MySwsService.class.getName();

        ActivityManager.RunningServiceInfo info;
        String serviceClass;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            info = iterator.next();
            serviceClass = info.service.getClassName();
        } while(!className.equals(serviceClass));

        return true;
    }

    /**
     * The label reads "Stop TCP proxy" or "Start TCP proxy" whichever mode is saved.
     */
    private void setLaunchButtonText(boolean running) {
        Button button = this.findViewById(R.id.button4);
        if (button != null) {
            String action;
            if (running) {
                action = "Stop";
            } else {
                action = "Start";
            }

            button.setText(action + " TCP proxy");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sws_activity_main);
    }

    @Override
    public void onDestroy() {
        // Stops the updater or search thread so it does not outlive the screen; the service itself
        // keeps running.
        if (this.currentThread != null) {
            this.currentThread.interrupt();
        }

        super.onDestroy();
    }

    /**
     * Reads the Always button after the click has updated the group, so the saved value matches
     * the new selection.
     */
    public void onPaperModeClick(View view) {
        AppPrefs.getInstance(this).setPrintPaper(((RadioButton) this.findViewById(R.id.rbAlways)).isChecked());
    }

    public void onPrinterTypeClick(View view) {
        AppPrefs.getInstance(this).setPrinterType(((RadioButton) this.findViewById(R.id.rbStar)).isChecked());
    }

    /**
     * Saves the mode and shows or hides the printer-type and paper rows at once, the same rule
     * onStart applies when the screen returns.
     */
    public void onProxyModeClick(View view) {
        AppPrefs appPrefs = AppPrefs.getInstance(this);
        boolean asPrinter = ((RadioButton)this.findViewById(R.id.rbVirtPrinter)).isChecked();
        appPrefs.setPrinterMode(asPrinter);
        View layout = this.findViewById(R.id.printerLayout);
        int visibility;
        if (asPrinter) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }

        layout.setVisibility(visibility);
        layout = this.findViewById(R.id.paperLayout);
        if (asPrinter) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }

        layout.setVisibility(visibility);
    }

    public void onSearchClick(View inView)
    {
        // The search button reuses sendBroadcast, which swaps the receipt updater for a printer
        // search.
        sendBroadcast();
    }
}
