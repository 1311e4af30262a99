package com.example.swsdumper;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Virtual printer mode on one port: acts as an Epson (ESC/POS) or, in starMode, a Star line-mode
 * printer toward each POS connection, answering its status queries, and hands every job (ended by
 * a paper cut or by the POS closing the connection) to its ReceiptRelay. When printerAddr is not
 * null (paper printing on) the POS's bytes also go unchanged to the printer on the same port; an
 * unreachable printer only costs the paper.
 */
public class VirtualPrinterConnection extends ConnectionThread {
    public final MySwsService service;
    public final InetAddress printerAddr;
    public final int port;
    public final boolean starMode;
    public final ReceiptRelay relay;

    public VirtualPrinterConnection(MySwsService service, InetAddress printerAddr, int port, boolean starMode, ProxyCallBack callBack) {
        this.service = service;
        this.printerAddr = printerAddr;
        this.port = port;
        this.starMode = starMode;
        relay = new ReceiptRelay(service, service.queue, callBack);
        listen(port);
    }

    @Override
    protected void serve(Socket pos) {
        try (Socket client = pos; Socket printer = connectPrinter()) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream paper = printer == null ? null : new BufferedOutputStream(printer.getOutputStream());
            for (boolean more = true; more; ) {
                QueueItem job = new QueueItem(service);
                job.ref = client.getInetAddress().getHostAddress() + ":" + port;
                more = job.read(in, client.getOutputStream(), paper, starMode);
                relay.publish(job);
            }
            if (paper != null) paper.flush();
        } catch (IOException e) {
            Log.e("SWS Trace", "Virtual printer session failed: " + e.getMessage());
        }
    }

    private Socket connectPrinter() {
        if (printerAddr == null) return null;
        try {
            return new Socket(printerAddr, port);
        } catch (IOException e) {
            Log.e("SWS Trace", "Printer " + printerAddr + " not reachable, no paper: " + e.getMessage());
            return null;
        }
    }
}
