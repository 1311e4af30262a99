package com.example.swsdumper;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

/**
 * The printer server of MySwsService: answers the Star discovery probe on UDP 22222, so a POS
 * searching for printers finds this device. starMode tells the service's printer type.
 */
public class ServerThread extends ConnectionThread {
    public static final int DISCOVERY_PORT = 22222;
    /**
     * The probe a Star search broadcasts: "STR_BCAST", zeros, "RQ1.0.0", 0, 0, 28, "d1".
     */
    public static final byte[] STAR_PROBE = {
        'S', 'T', 'R', '_', 'B', 'C', 'A', 'S', 'T', 0, 0, 0, 0, 0, 0, 0,
        'R', 'Q', '1', '.', '0', '.', '0', 0, 0, 28, 'd', '1'
    };
    public final boolean starMode;

    public ServerThread(boolean starMode) {
        this.starMode = starMode;
        try {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(DISCOVERY_PORT));
            serverSocket = socket;
        } catch (IOException e) {
            Log.e("SWS Trace", "Discovery port not available: " + e.getMessage());
        }
    }

    /**
     * A Star discovery answer: 302 bytes with "Star" at 0x8C and "PRINTER" at 0x10C.
     */
    public static byte[] starReply() {
        byte[] reply = new byte[302];
        System.arraycopy("STR_BCAST".getBytes(), 0, reply, 0, 9);
        System.arraycopy("RS1.0.0".getBytes(), 0, reply, 16, 7);
        System.arraycopy("Star TSP100".getBytes(), 0, reply, 0x8C, 11);
        System.arraycopy("PRINTER".getBytes(), 0, reply, 0x10C, 7);
        return reply;
    }

    /**
     * Whether the datagram is a Star discovery answer (the checks the app's search makes).
     */
    public static boolean isStarReply(DatagramPacket packet) {
        byte[] data = packet.getData();
        return packet.getLength() >= 302
                && Arrays.equals(Arrays.copyOfRange(data, 0x8C, 0x90), "Star".getBytes())
                && Arrays.equals(Arrays.copyOfRange(data, 0x10C, 0x113), "PRINTER".getBytes());
    }

    @Override
    public void run() {
        DatagramSocket socket = (DatagramSocket) serverSocket;
        byte[] buffer = new byte[64];
        while (socket != null) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                // A probe ("STR_BCAST" ... "RQ"), not another printer's answer
                if (packet.getLength() >= 18 && Arrays.equals(Arrays.copyOf(buffer, 18), Arrays.copyOf(STAR_PROBE, 18))) {
                    byte[] reply = starReply();
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    /**
     * The first IPv4 address of an up, non-loopback interface (no host name, so toString() starts
     * with "/"), or null when there is none.
     */
    public static InetAddress getLocalAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
}
