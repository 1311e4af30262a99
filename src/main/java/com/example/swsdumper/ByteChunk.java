/*
 * Pairs a byte array with the count of its bytes that are in use.
 */
package com.example.swsdumper;

public final class ByteChunk {
    public final byte[] data;
    public final int length;

    public ByteChunk(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }
}
