/*
 * Accumulates binary event records in an in-memory byte stream, each being a fixed 17-byte header
 * optionally followed by a payload. It also tracks whether the source and destination are
 * connected, based on the connect and disconnect events it records.
 */
package com.example.swsdumper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// Buffered log of application events
public final class EventLog extends ByteArrayOutputStream {
    public final int sessionId;

    public boolean srcConnected = true;
    public boolean dstConnected = true;

    public EventLog(int id) {
        sessionId = id;
    }

    // Append raw data (if any) as a record to the log buffer
    public final synchronized void record(TransferEvent type, byte[] data, int length) {
        // Header layout is 1 byte type code, 8 bytes epoch milliseconds, 4 bytes session id and 4
        // bytes payload length (1+8+4+4 = 17), big-endian as ByteBuffer defaults.
        ByteBuffer header = ByteBuffer.allocate(17);
        header.put(type.code);
        header.putLong(System.currentTimeMillis());
        header.putInt(sessionId);
        header.putInt(length);
        write(header.array(), 0, header.capacity());
        if (data != null)
            write(data, 0, length);

        // Only the four connect and disconnect types change a flag; every other type leaves both
        // flags as they were.
        switch (type) {
            case DE_CONNECT_SRC:
                srcConnected = true;
                break;
            case DE_DISCONNECT_SRC:
                srcConnected = false;
                break;
            case DE_CONNECT_DST:
                dstConnected = true;
                break;
            case DE_DISCONNECT_DST:
                dstConnected = false;
                break;
            default:
                break;
        }
    }
}
