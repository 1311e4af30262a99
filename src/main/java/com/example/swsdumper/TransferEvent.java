package com.example.swsdumper;

// Events which may occur during a session
public enum TransferEvent {
    DE_INVALID (0),

    // Client (source) or destination connected or disconnected
    DE_CONNECT_SRC (1),
    DE_CONNECT_DST (2),
    DE_DISCONNECT_SRC (3),
    DE_DISCONNECT_DST (4),

    // Data sent or received
    DE_DATA_SENT (5),
    DE_DATA_RECEIVED (6);

    /**
     * A single-byte code, written as the first byte of every EventLog record.
     */
    public final byte code;
    TransferEvent(int val) {code = (byte)val; }
}
