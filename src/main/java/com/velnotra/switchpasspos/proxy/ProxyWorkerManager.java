package com.velnotra.switchpasspos.proxy;

import android.content.Context;
import android.content.Intent;

import com.example.swsdumper.ProxyCallBack;
import com.example.swsdumper.ProxyWorker;
import com.example.swsdumper.data.local.NotificationParams;
import com.example.swsdumper.data.local.PrinterParams;
import com.example.swsdumper.data.local.ReceiptParams;
import com.example.swsdumper.data.local.SwsHostParams;
import com.velnotra.switchpasspos.BrandCustomization;
import com.velnotra.switchpasspos.R;
import com.velnotra.switchpasspos.currency.CurrencyResolver;
import com.velnotra.switchpasspos.data.LocalDataSource;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Starts and stops the capture library's service through its own {@link ProxyWorker}, so the
 * service gets the upload callback, and reads that uploader's status. The worker started last is
 * kept for the process.
 */
public final class ProxyWorkerManager {

    /** The library uploads only to its partner hosts; runs redirect it with velnotra.host.url. */
    private static final String UPLOAD_URL = "https://api.northwind.example";

    private static volatile ProxyWorker activeWorker;

    private final Context context;

    public ProxyWorkerManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the service for the printer at the endpoint (host only: the service always uses
     * ports 9100/9101) with the saved printer settings, terminal id and currency.
     */
    public void start(String printerEndpoint, LocalDataSource localDS) throws Exception {
        EcruNotificationSupport.prepareAarForegroundChannel(context);
        String host = printerEndpoint.trim();
        if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String language = localDS.loadUiLanguage().trim();
        SwsHostParams hostParams = new SwsHostParams(
                UPLOAD_URL,
                // The terminal's device id, the password HostSessionManager sends too.
                localDS.loadHwid(),
                localDS.loadTerminalId(),
                "SPP",
                Integer.parseInt(CurrencyResolver.resolveEffectiveCurrency(null, localDS.loadTerminalCurrency())),
                language.isEmpty() ? "en" : language);
        ProxyWorker worker = new ProxyWorker(
                context,
                hostParams,
                new PrinterParams(host, localDS.loadPrinterMode(), localDS.loadPrinterType(), localDS.loadPaperMode()),
                new NotificationParams(context.getString(R.string.app_name), "ECRU service is running"),
                new ReceiptParams(readTemplates()));
        worker.startWorking();
        activeWorker = worker;
    }

    public void stop() throws Exception {
        ProxyWorker worker = activeWorker;
        if (worker != null) {
            worker.stopWorking();
        } else {
            context.stopService(new Intent(context, AarBridge.getServiceClass()));
        }
        activeWorker = null;
    }

    public static AarUploaderStatus readActiveUploaderStatus() {
        ProxyWorker worker = activeWorker;
        if (!BrandCustomization.isPrintingEnabled() || worker == null) {
            return AarUploaderStatus.unavailable(worker == null ? "no active worker" : "printing disabled");
        }
        try {
            ProxyCallBack.CurrentStatus status = worker.getStatus();
            if (status == null) {
                return AarUploaderStatus.unreadable("no status");
            }
            return AarUploaderStatus.readable(status.getError(), status.getMessage(), status.getWhen());
        } catch (Exception e) {
            return AarUploaderStatus.unreadable(AarLogger.compact(e));
        }
    }

    /** The receipt templates of the library's raw resource. */
    private JSONArray readTemplates() throws Exception {
        try (InputStream in = context.getResources().openRawResource(com.example.swsdumper.R.raw.templates)) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
