package com.example.swsdumper;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Proxy mode on one port: forwards each POS connection unchanged to the printer on the same port,
 * and the printer's answers back, recording the session in an EventLog that the relay turns into
 * receipts once the POS has sent everything. A POS connection is closed at once when the printer
 * cannot be reached.
 */
public class TcpProxyConnection extends ConnectionThread {
    private static final AtomicInteger sessions = new AtomicInteger();
    public final InetAddress printerAddr;
    public final int port;
    public final ReceiptRelay relay;

    public TcpProxyConnection(InetAddress printerAddr, int port, ReceiptRelay relay) {
        this.printerAddr = printerAddr;
        this.port = port;
        this.relay = relay;
        listen(port);
    }

    @Override
    protected void serve(Socket pos) {
        EventLog session = new EventLog(sessions.incrementAndGet());
        try (Socket client = pos; Socket printer = new Socket(printerAddr, port)) {
            session.record(TransferEvent.DE_CONNECT_SRC, null, 0);
            session.record(TransferEvent.DE_CONNECT_DST, null, 0);
            Thread answers = new Thread(() -> pump(printer, client, session, TransferEvent.DE_DATA_SENT));
            answers.start();
            pump(client, printer, session, TransferEvent.DE_DATA_RECEIVED);
            session.record(TransferEvent.DE_DISCONNECT_SRC, null, 0);
            printer.shutdownOutput();
            relay.relay(session, client.getInetAddress().getHostAddress() + ":" + port);
            // The printer closes its side once it has printed; a silent one is cut off.
            answers.join(10000);
            session.record(TransferEvent.DE_DISCONNECT_DST, null, 0);
        } catch (IOException | InterruptedException e) {
            Log.e("SWS Trace", "Proxy session " + session.sessionId + " failed: " + e.getMessage());
        }
    }

    /**
     * Copies until the end of the stream or an error, recording each chunk as type.
     */
    private static void pump(Socket from, Socket to, EventLog session, TransferEvent type) {
        byte[] buffer = new byte[4096];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
                session.record(type, buffer, n);
            }
        } catch (IOException e) {
        }
    }
}
