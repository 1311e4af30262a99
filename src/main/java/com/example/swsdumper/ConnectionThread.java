package com.example.swsdumper;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A listening thread of MySwsService. Its socket is bound in the constructor, so
 * MySwsService.stopConnection can close it at any time; run() ends once it is closed. A port that
 * cannot be bound leaves serverSocket null and run() ends at once.
 */
public abstract class ConnectionThread extends Thread {
    public volatile Closeable serverSocket = null;

    /**
     * Binds the TCP port on every address of this device.
     */
    protected void listen(int port) {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            Log.e("SWS Trace", "Port " + port + " not available: " + e.getMessage());
        }
    }

    /**
     * Accepts connections until serverSocket is closed and serves each one on a thread of its own.
     */
    @Override
    public void run() {
        while (serverSocket instanceof ServerSocket) {
            try {
                Socket client = ((ServerSocket) serverSocket).accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Serves one accepted connection and closes it.
     */
    protected void serve(Socket client) {
    }
}
