/*
 * Loads the saved connection values into draft fields. Each edit changes one field and calls
 * render, which redraws the whole screen from the draft and compares it with the stored values to
 * mark pending choices. searchPrinters starts discovery and a watcher thread; either one ends the
 * search through showPrinters, which adds a row for each address found. saveManualIp checks a
 * typed address before it becomes the draft. saveConnection stores the draft, queues the sync, and
 * when the service is running, restarts it on a background thread; the saving flag blocks a second
 * save.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSnapshot;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncManager;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.UdpBroadcastResponder;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.Collections;
import java.util.List;

/**
 * The capture service's connection: printer mode (virtual printer, "inside") or TCP proxy
 * ("outside"), printer brand and paper receipts (printer mode only), and the printer address,
 * found by the Star discovery or typed. Edits stay a draft until Save, which persists them,
 * queues the settings sync and restarts a running service off the UI thread before finishing.
 */
public class SettingsConnectionActivity extends AppCompatActivity {

    private LocalDataSource localDataSource;
    /**
     * Draft values; they are written to storage only in saveConnection.
     */
    private boolean printerMode;
    private boolean starPrinter;
    private boolean paperReceipt;
    private String printerIp;
    /**
     * True when printerIp came from the manual dialog, false when it was picked from a found row;
     * it decides the status text.
     */
    private boolean printerIpTyped;
    /**
     * Cleared by the first showPrinters call, whether that comes from the discovery callback or
     * the watcher thread, so the watcher's empty list is shown only when nothing else arrived.
     */
    private boolean searching;
    private boolean saving;

    private TextView tabPrinterMode;
    private TextView tabProxyMode;
    private View printerTypeRow;
    private View paperRow;
    private View searchButton;
    private View searchProgress;
    private LinearLayout printerIpGroup;
    private TextView noPrintersText;
    private TextView printerStatusText;
    private View manualIpOverlay;
    private EditText manualIpEdit;
    private View saveManualIpButton;
    private ImageView epsonRadio;
    private ImageView starRadio;
    private FrameLayout paperSwitch;
    private ImageView paperThumb;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_connection);
        localDataSource = LocalDataSource.getLocalDS(this);
        printerMode = localDataSource.loadPrinterMode();
        starPrinter = localDataSource.loadPrinterType();
        paperReceipt = localDataSource.loadPaperMode();
        // Normalized the same way as the typed address, so the comparisons in render match like
        // with like.
        printerIp = SettingsSupport.normalizePrinterEndpoint(localDataSource.loadPrinterIp());

        tabPrinterMode = findViewById(R.id.tabPrinterMode);
        tabProxyMode = findViewById(R.id.tabProxyMode);
        printerTypeRow = findViewById(R.id.layoutPrinterTypeRow);
        paperRow = findViewById(R.id.layoutPaperRow);
        searchButton = findViewById(R.id.buttonSearch);
        searchProgress = findViewById(R.id.progressSearch);
        printerIpGroup = findViewById(R.id.groupPrinterIps);
        noPrintersText = findViewById(R.id.textNoPrinters);
        printerStatusText = findViewById(R.id.textPrinterStatus);
        manualIpOverlay = findViewById(R.id.layoutManualIpOverlay);
        manualIpEdit = findViewById(R.id.editManualPrinterIp);
        saveManualIpButton = findViewById(R.id.buttonSaveManualIp);
        epsonRadio = findViewById(R.id.imageEpsonRadio);
        starRadio = findViewById(R.id.imageStarRadio);
        paperSwitch = findViewById(R.id.switchPaperReceipt);
        paperThumb = findViewById(R.id.imagePaperReceiptThumb);

        findViewById(R.id.buttonBack).setOnClickListener(v -> onBackPressed());
        tabPrinterMode.setOnClickListener(v -> setPrinterMode(true));
        tabProxyMode.setOnClickListener(v -> setPrinterMode(false));
        findViewById(R.id.optionEpson).setOnClickListener(v -> setStarPrinter(false));
        findViewById(R.id.optionStar).setOnClickListener(v -> setStarPrinter(true));
        paperSwitch.setOnClickListener(v -> {
            paperReceipt = !paperReceipt;
            render();
        });
        searchButton.setOnClickListener(v -> searchPrinters());
        findViewById(R.id.buttonEnterIpManually).setOnClickListener(v -> showManualIpOverlay());
        // A tap on the dimmed area outside the sheet closes the dialog without saving.
        manualIpOverlay.setOnClickListener(v -> manualIpOverlay.setVisibility(View.GONE));
        // Taps on the sheet must not reach the overlay, which would close it.
        findViewById(R.id.layoutManualIpSheet).setOnClickListener(v -> {
        });
        findViewById(R.id.buttonCancelManualIp).setOnClickListener(v -> manualIpOverlay.setVisibility(View.GONE));
        saveManualIpButton.setOnClickListener(v -> saveManualIp());
        // Save is offered only for text shaped like an address; saveManualIp checks the values.
        manualIpEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button state follows each edit, including the prefill done by
                // showManualIpOverlay.
                saveManualIpButton.setEnabled(SettingsSupport.looksLikePrinterEndpoint(s.toString()));
            }
        });
        findViewById(R.id.buttonSaveConnection).setOnClickListener(v -> saveConnection());

        // The first draw uses the loaded values, before any edit.
        render();
    }

    @Override
    public void onBackPressed() {
        // Back closes the manual address dialog first and leaves the draft as it is.
        if (manualIpOverlay.getVisibility() == View.VISIBLE) {
            manualIpOverlay.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    private void setPrinterMode(boolean printerMode) {
        this.printerMode = printerMode;
        render();
    }

    private void setStarPrinter(boolean star) {
        starPrinter = star;
        render();
    }

    /**
     * A selected tab that differs from the saved mode shows as pending until Save. Brand and
     * paper belong to printer mode only.
     */
    private void render() {
        // The tab backgrounds compare the draft with storage. For example, with printer mode saved
        // and proxy tapped, the printer tab shows as unselected and the proxy tab as pending. Tab
        // text is white only when the draft and the stored mode agree.
        boolean savedPrinterMode = localDataSource.loadPrinterMode();
        tabPrinterMode.setBackgroundResource(!printerMode
                ? R.drawable.bg_connection_tab_left_unselected
                : savedPrinterMode ? R.drawable.bg_connection_tab_left_selected : R.drawable.bg_connection_tab_left_pending);
        tabProxyMode.setBackgroundResource(printerMode
                ? R.drawable.bg_connection_tab_right_unselected
                : !savedPrinterMode ? R.drawable.bg_connection_tab_right_selected : R.drawable.bg_connection_tab_right_pending);
        tabPrinterMode.setTextColor(tabTextColor(printerMode && savedPrinterMode));
        tabProxyMode.setTextColor(tabTextColor(!printerMode && !savedPrinterMode));

        // In proxy mode the rows are hidden, but starPrinter and paperReceipt keep their values
        // and are still saved.
        printerTypeRow.setVisibility(printerMode ? View.VISIBLE : View.GONE);
        paperRow.setVisibility(printerMode ? View.VISIBLE : View.GONE);
        epsonRadio.setImageResource(starPrinter ? R.drawable.bg_radio_unchecked : R.drawable.bg_radio_checked);
        starRadio.setImageResource(starPrinter ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
        paperSwitch.setSelected(paperReceipt);
        paperSwitch.setBackgroundResource(paperReceipt
                ? R.drawable.settings_switch_track_checked
                : R.drawable.settings_switch_track_unchecked);
        // The switch thumb moves by gravity: END when paper is on, START when it is off.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) paperThumb.getLayoutParams();
        params.gravity = (paperReceipt ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL;
        paperThumb.setLayoutParams(params);

        // The cases are checked in order: no address, a typed address, the stored address, and
        // otherwise a found address not yet saved.
        if (printerIp.isEmpty()) {
            printerStatusText.setText(R.string.printer_address_not_set);
        } else if (printerIpTyped) {
            printerStatusText.setText(getString(R.string.saved_manually) + ": " + printerIp);
        } else if (printerIp.equals(SettingsSupport.normalizePrinterEndpoint(localDataSource.loadPrinterIp()))) {
            printerStatusText.setText(getString(R.string.current_saved_ip) + ": " + printerIp);
        } else {
            printerStatusText.setText(getString(R.string.printer_label) + ": " + printerIp);
        }
        // A row is checked when its text equals printerIp, so a typed address that matches a found
        // row checks that row too.
        for (int i = 0; i < printerIpGroup.getChildCount(); i++) {
            if (!(printerIpGroup.getChildAt(i) instanceof TextView)) {
                continue; // a divider between rows
            }
            TextView row = (TextView) printerIpGroup.getChildAt(i);
            boolean selected = row.getText().toString().equals(printerIp);
            row.setSelected(selected);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    selected ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked, 0, 0, 0);
        }
    }

    private int tabTextColor(boolean selected) {
        return ContextCompat.getColor(this, selected ? R.color.white : R.color.app_text_primary);
    }

    /**
     * Star discovery on the local network. The responder never calls back when it fails, so the
     * search also ends when its thread does.
     */
    private void searchPrinters() {
        // A second tap does nothing while a search is running.
        if (searching) {
            return;
        }
        searching = true;
        searchButton.setEnabled(false);
        searchProgress.setVisibility(View.VISIBLE);
        noPrintersText.setVisibility(View.GONE);
        // Rows from an earlier search are removed before the new one starts.
        printerIpGroup.removeAllViews();
        Thread discovery = UdpBroadcastResponder.discoverAll(new Handler(Looper.getMainLooper()), this::showPrinters);
        // The watcher waits for the discovery thread to end. An interrupt sets the flag again and
        // ends the wait early. If no callback has cleared searching by then, an empty list ends
        // the search.
        new Thread(() -> {
            try {
                discovery.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            runOnUiThread(() -> {
                if (searching) {
                    showPrinters(Collections.emptyList());
                }
            });
        }, "connection-printer-search").start();
    }

    private void showPrinters(List<String> ips) {
        // Cleared before the lifecycle check, so the watcher's later empty result is ignored even
        // after the screen closes.
        searching = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        searchButton.setEnabled(true);
        searchProgress.setVisibility(View.GONE);
        noPrintersText.setVisibility(ips.isEmpty() ? View.VISIBLE : View.GONE);
        // 12 dp in pixels, used for the padding above and below each row and between the radio
        // image and the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (String ip : ips) {
            TextView row = new TextView(this);
            row.setText(ip);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setTextColor(ContextCompat.getColor(this, R.color.app_text_primary));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(padding);
            row.setPadding(0, padding, 0, padding);
            row.setOnClickListener(v -> {
                // Picking a found row replaces a typed address, and the status becomes that of a
                // found or stored address.
                printerIp = ip;
                printerIpTyped = false;
                render();
            });
            // Dividers go only between rows. Three addresses give five children, and render skips
            // the dividers because they are plain Views, not TextViews.
            if (printerIpGroup.getChildCount() > 0) {
                View divider = new View(this);
                divider.setBackgroundResource(R.drawable.bg_connection_row_divider);
                printerIpGroup.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            printerIpGroup.addView(row);
        }
        render();
    }

    private void showManualIpOverlay() {
        // The field is prefilled with the current draft address, and the cursor is placed at its
        // end.
        manualIpEdit.setText(printerIp);
        manualIpEdit.setSelection(manualIpEdit.getText().length());
        manualIpOverlay.setVisibility(View.VISIBLE);
    }

    private void saveManualIp() {
        // Normalized before validation, so the stored value has the same form as the one onCreate
        // loads.
        String value = SettingsSupport.normalizePrinterEndpoint(manualIpEdit.getText().toString());
        if (!SettingsSupport.isValidPrinterEndpoint(value)) {
            Toast.makeText(this, R.string.printer_address_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        printerIp = value;
        printerIpTyped = true;
        manualIpOverlay.setVisibility(View.GONE);
        render();
    }

    /**
     * TCP proxy mode always prints paper. Printer mode without paper needs no printer, so it
     * saves the loopback endpoint when no address is chosen, as the host settings do.
     */
    private void saveConnection() {
        if (saving) {
            return;
        }
        // Proxy mode forces paper on. In printer mode, paper follows the switch; for example,
        // printer mode with the switch off gives false.
        boolean paper = !printerMode || paperReceipt;
        String endpoint = printerIp;
        if (endpoint.isEmpty() && printerMode && !paper) {
            endpoint = EcruSettingsSnapshot.PAPER_PRINTING_DISABLED_ENDPOINT;
        }
        // In every other case an address is required: a toast is shown, nothing is saved, and the
        // screen stays open.
        if (endpoint.isEmpty()) {
            Toast.makeText(this, R.string.printer_address_not_set, Toast.LENGTH_SHORT).show();
            return;
        }
        // All four values are stored before the sync is queued.
        localDataSource.savePrinterIp(endpoint);
        localDataSource.savePrinterMode(printerMode);
        localDataSource.savePrinterType(starPrinter);
        localDataSource.savePaperMode(paper);
        EcruSettingsSyncManager.queueModify(this);
        AarLogger.i("Connection settings saved: printerMode=" + printerMode + ", star=" + starPrinter
                + ", paper=" + paper + ", endpoint=" + endpoint);

        // The running service keeps its threads and ignores new extras, so it is stopped first.
        if (!BrandCustomization.isPrintingEnabled() || !localDataSource.loadEcruServiceEnabled()
                || !SettingsSupport.isSwsServiceRunning(this)) {
            // With printing disabled, the service turned off, or the service not running, there is
            // nothing to restart, so the stored values are enough.
            finish();
            return;
        }
        // Both the flag and the disabled button stop a second save during the restart.
        saving = true;
        findViewById(R.id.buttonSaveConnection).setEnabled(false);
        new Thread(() -> {
            // The stop comes first and the start second, on a thread of their own, because both
            // wait for the service to confirm.
            EcruServiceController.stopServiceAndVerify(this, "connection_settings_saved");
            EcruServiceController.ServiceStartResult result =
                    EcruServiceController.startServiceAndVerify(this, localDataSource, "connection_settings_saved");
            AarLogger.i("Connection settings restart result: success=" + result.isSuccess()
                    + ", failureReason=" + result.getFailureReason());
            runOnUiThread(() -> {
                // A failed start only shows a toast; the settings are already stored, and the
                // screen still finishes.
                if (!result.isSuccess()) {
                    Toast.makeText(this, R.string.ecru_service_failed_to_start, Toast.LENGTH_LONG).show();
                }
                finish();
            });
        }, "connection-service-restart").start();
    }
}
