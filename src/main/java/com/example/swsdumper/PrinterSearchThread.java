package com.example.swsdumper;

import android.os.Handler;
import android.util.Log;
import android.widget.EditText;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Searches for printers with the Star discovery probe (the one discovery format the printers here
 * answer) and posts the first printer's address into output. The probe goes to the address in the
 * system property velnotra.discovery.address, 255.255.255.255 when unset. Listens for two seconds
 * and stops early when interrupted; output is left as it is when no printer answers.
 */
public class PrinterSearchThread extends Thread {
    private final Handler mainHandler;
    private final EditText output;

    public PrinterSearchThread(boolean starPrinter, Handler mainHandler, EditText output) {
        this.mainHandler = mainHandler;
        this.output = output;
    }

    @Override
    public void run() {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            InetAddress target = InetAddress.getByName(System.getProperty("velnotra.discovery.address", "255.255.255.255"));
            socket.send(new DatagramPacket(ServerThread.STAR_PROBE, ServerThread.STAR_PROBE.length, target, ServerThread.DISCOVERY_PORT));
            socket.setSoTimeout(200);
            long stopAt = System.currentTimeMillis() + 2000;
            byte[] buffer = new byte[1024];
            while (!isInterrupted() && System.currentTimeMillis() < stopAt) {
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (ServerThread.isStarReply(answer)) {
                    String address = answer.getAddress().getHostAddress();
                    mainHandler.post(() -> output.setText(address));
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("SWS Trace", "Printer search failed: " + e.getMessage());
        }
    }
}
