/*
 * Finds printers on the local network by sending one fixed UDP request to port 22222 on a
 * broadcast address and collecting the source addresses of replies that pass a length and marker
 * check. discoverAll does the work on a thread it starts and returns, so callers can interrupt it.
 * Once listening ends, the deduplicated address list is posted to the given Handler. discover
 * wraps discoverAll and forwards only the first address. When discovery fails with an exception,
 * no callback runs.
 */
package com.velnotra.switchpasspos.network;

import android.os.Handler;

import com.velnotra.switchpasspos.proxy.AarLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class UdpBroadcastResponder {

    public interface Callback {

        void onPrinterFound(String ip);
    }
    private UdpBroadcastResponder() {
    }

    public interface ResultsCallback {

        void onPrintersFound(List<String> ips);
    }

    /**
     * Reports the first responder in arrival order. When no printer replied, the callback is not
     * invoked at all.
     */
    public static Thread discover(Handler uiHandler, Callback callback) {
        return discoverAll(uiHandler, ips -> {
            if (!ips.isEmpty()) {
                callback.onPrinterFound(ips.get(0));
            }
        });
    }

    public static Thread discoverAll(Handler uiHandler, ResultsCallback callback) {
        Thread thread = new Thread(() -> {
            DatagramSocket socket = null;
            try {
                AarLogger.i("UDP discover: started");

                socket = new DatagramSocket();
                socket.setBroadcast(true);

                // Fixed request payload sent unchanged on every discovery; nothing in it depends
                // on state or arguments.
                byte[] discover = new byte[]{
                    'S', 'T', 'R', '_', 'B', 'C', 'A', 'S',
                    'T', 0, 0, 0,
                    0, 0, 0, 0,
                    'R', 'Q', '1', '.', '0', '.', '0', 0,
                    0, 28, 'd', '1'
                };

                // The target can be overridden with the velnotra.discovery.address system
                // property. Without it, the limited broadcast address is used.
                InetAddress addr = InetAddress.getByName(System.getProperty("velnotra.discovery.address", "255.255.255.255"));

                DatagramPacket broadcastPacket = new DatagramPacket(
                        discover,
                        discover.length,
                        addr,
                        22222
                );

                AarLogger.i("UDP discover: sending broadcast to 255.255.255.255:22222");
                socket.send(broadcastPacket);

                // A single receive waits up to 1200 ms, and the loop checks the 1800 ms deadline
                // only between receives. A receive begun at 1700 ms can therefore keep the thread
                // listening until about 2900 ms.
                int receiveTimeoutMs = 1200;
                long totalListenMs = 1800;

                socket.setSoTimeout(receiveTimeoutMs);

                // Insertion-ordered set: a printer that answers twice is listed once, at the
                // position of its first reply.
                Set<String> printerAddrs = new LinkedHashSet<>();
                long stopAt = System.currentTimeMillis() + totalListenMs;

                while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < stopAt) {
                    try {
                        byte[] buf = new byte[4096];
                        DatagramPacket response = new DatagramPacket(buf, buf.length);

                        socket.receive(response);

                        AarLogger.i("UDP discover: received response from "
                                + response.getAddress().getHostAddress()
                                + ", length=" + response.getLength());

                        // Both marker ranges end below 302 bytes; the later one ends at 0x113,
                        // which is 275. This check keeps the comparisons inside the bytes this
                        // packet filled, because getData returns the whole 4096-byte buffer.
                        if (response.getLength() < 302) {
                            AarLogger.i("UDP discover: response rejected by signature checks");
                            continue;
                        }

                        byte[] responseData = response.getData();

                        // Bytes 0x10C up to but excluding 0x113, seven in all, must spell PRINTER,
                        // and bytes 0x8C to 0x8F must spell Star. A reply is accepted only if both
                        // match.
                        boolean hasPrinterMarker
                                = Arrays.equals(
                                        Arrays.copyOfRange(responseData, 0x10C, 0x113),
                                        "PRINTER".getBytes()
                                );

                        boolean hasStarMarker
                                = Arrays.equals(
                                        Arrays.copyOfRange(responseData, 0x8C, 0x90),
                                        "Star".getBytes()
                                );

                        if (!hasPrinterMarker || !hasStarMarker) {
                            AarLogger.i("UDP discover: response rejected by signature checks");
                            continue;
                        }

                        String ip = response.getAddress().getHostAddress();

                        AarLogger.i("UDP discover: valid printer response, ip=" + ip);
                        printerAddrs.add(ip);

                    } catch (SocketTimeoutException ignored) {
                    }
                }

                // Copied into a fixed list before posting. The post happens only on the normal
                // path; an exception skips it and goes to the error log instead.
                List<String> result = new ArrayList<>(printerAddrs);

                uiHandler.post(() -> callback.onPrintersFound(result));

            } catch (Exception e) {
                AarLogger.e("UDP discover failed", e);
            } finally {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                }
            }
        });

        thread.start();
        return thread;
    }
}
