/*
 * Turns a byte string into a packed bit row for a barcode, where a set bit marks bar and a clear
 * bit marks space. encode frames the data with the caller's start value, a weighted modulo-103
 * check value, the stop value and a margin value. It then walks each value's row in patterns and
 * writes every bar or space width as moduleWidth bits. The packed row is copied repeatCount times
 * and returned with the bit length of one copy. The table and both sizes are fixed at
 * construction, so one instance can encode any number of strings.
 */
package com.example.swsdumper;

import java.nio.ByteBuffer;

public final class Code128Encoder {

    /**
     * Number of bits each module is drawn as; every width in patterns is multiplied by it, so 2
     * doubles the row's bit length, and 0 makes encode return an empty row with a bit count of 0.
     */
    public final int moduleWidth;
    /**
     * How many copies of the packed row encode returns; each copy starts on a byte boundary, while
     * the reported bit count covers one copy only.
     */
    public final int repeatCount;
    /**
     * Row k gives alternating bar and space widths in modules for symbol value k, bar first. Rows
     * 0 to 105 end in 0 and so draw six elements, and row 106 draws seven. Row 107 draws only a
     * 10-module space, because its one nonzero width sits at an odd, space, index.
     */
    public final int[][] patterns;

    public Code128Encoder(final int moduleWidth, final int repeatCount) {
        this.patterns = new int[][]
        {
            new int[]{ 2, 1, 2, 2, 2, 2, 0}, //  0
            new int[]{ 2, 2, 2, 1, 2, 2, 0}, //  1
            new int[]{ 2, 2, 2, 2, 2, 1, 0}, //  2
            new int[]{ 1, 2, 1, 2, 2, 3, 0}, //  3
            new int[]{ 1, 2, 1, 3, 2, 2, 0}, //  4
            new int[]{ 1, 3, 1, 2, 2, 2, 0}, //  5
            new int[]{ 1, 2, 2, 2, 1, 3, 0}, //  6
            new int[]{ 1, 2, 2, 3, 1, 2, 0}, //  7
            new int[]{ 1, 3, 2, 2, 1, 2, 0}, //  8
            new int[]{ 2, 2, 1, 2, 1, 3, 0}, //  9
            new int[]{ 2, 2, 1, 3, 1, 2, 0}, // 10
            new int[]{ 2, 3, 1, 2, 1, 2, 0}, // 11
            new int[]{ 1, 1, 2, 2, 3, 2, 0}, // 12
            new int[]{ 1, 2, 2, 1, 3, 2, 0}, // 13
            new int[]{ 1, 2, 2, 2, 3, 1, 0}, // 14
            new int[]{ 1, 1, 3, 2, 2, 2, 0}, // 15
            new int[]{ 1, 2, 3, 1, 2, 2, 0}, // 16
            new int[]{ 1, 2, 3, 2, 2, 1, 0}, // 17
            new int[]{ 2, 2, 3, 2, 1, 1, 0}, // 18
            new int[]{ 2, 2, 1, 1, 3, 2, 0}, // 19
            new int[]{ 2, 2, 1, 2, 3, 1, 0}, // 20
            new int[]{ 2, 1, 3, 2, 1, 2, 0}, // 21
            new int[]{ 2, 2, 3, 1, 1, 2, 0}, // 22
            new int[]{ 3, 1, 2, 1, 3, 1, 0}, // 23
            new int[]{ 3, 1, 1, 2, 2, 2, 0}, // 24
            new int[]{ 3, 2, 1, 1, 2, 2, 0}, // 25
            new int[]{ 3, 2, 1, 2, 2, 1, 0}, // 26
            new int[]{ 3, 1, 2, 2, 1, 2, 0}, // 27
            new int[]{ 3, 2, 2, 1, 1, 2, 0}, // 28
            new int[]{ 3, 2, 2, 2, 1, 1, 0}, // 29
            new int[]{ 2, 1, 2, 1, 2, 3, 0}, // 30
            new int[]{ 2, 1, 2, 3, 2, 1, 0}, // 31
            new int[]{ 2, 3, 2, 1, 2, 1, 0}, // 32
            new int[]{ 1, 1, 1, 3, 2, 3, 0}, // 33
            new int[]{ 1, 3, 1, 1, 2, 3, 0}, // 34
            new int[]{ 1, 3, 1, 3, 2, 1, 0}, // 35
            new int[]{ 1, 1, 2, 3, 1, 3, 0}, // 36
            new int[]{ 1, 3, 2, 1, 1, 3, 0}, // 37
            new int[]{ 1, 3, 2, 3, 1, 1, 0}, // 38
            new int[]{ 2, 1, 1, 3, 1, 3, 0}, // 39
            new int[]{ 2, 3, 1, 1, 1, 3, 0}, // 40
            new int[]{ 2, 3, 1, 3, 1, 1, 0}, // 41
            new int[]{ 1, 1, 2, 1, 3, 3, 0}, // 42
            new int[]{ 1, 1, 2, 3, 3, 1, 0}, // 43
            new int[]{ 1, 3, 2, 1, 3, 1, 0}, // 44
            new int[]{ 1, 1, 3, 1, 2, 3, 0}, // 45
            new int[]{ 1, 1, 3, 3, 2, 1, 0}, // 46
            new int[]{ 1, 3, 3, 1, 2, 1, 0}, // 47
            new int[]{ 3, 1, 3, 1, 2, 1, 0}, // 48
            new int[]{ 2, 1, 1, 3, 3, 1, 0}, // 49
            new int[]{ 2, 3, 1, 1, 3, 1, 0}, // 50
            new int[]{ 2, 1, 3, 1, 1, 3, 0}, // 51
            new int[]{ 2, 1, 3, 3, 1, 1, 0}, // 52
            new int[]{ 2, 1, 3, 1, 3, 1, 0}, // 53
            new int[]{ 3, 1, 1, 1, 2, 3, 0}, // 54
            new int[]{ 3, 1, 1, 3, 2, 1, 0}, // 55
            new int[]{ 3, 3, 1, 1, 2, 1, 0}, // 56
            new int[]{ 3, 1, 2, 1, 1, 3, 0}, // 57
            new int[]{ 3, 1, 2, 3, 1, 1, 0}, // 58
            new int[]{ 3, 3, 2, 1, 1, 1, 0}, // 59
            new int[]{ 3, 1, 4, 1, 1, 1, 0}, // 60
            new int[]{ 2, 2, 1, 4, 1, 1, 0}, // 61
            new int[]{ 4, 3, 1, 1, 1, 1, 0}, // 62
            new int[]{ 1, 1, 1, 2, 2, 4, 0}, // 63
            new int[]{ 1, 1, 1, 4, 2, 2, 0}, // 64
            new int[]{ 1, 2, 1, 1, 2, 4, 0}, // 65
            new int[]{ 1, 2, 1, 4, 2, 1, 0}, // 66
            new int[]{ 1, 4, 1, 1, 2, 2, 0}, // 67
            new int[]{ 1, 4, 1, 2, 2, 1, 0}, // 68
            new int[]{ 1, 1, 2, 2, 1, 4, 0}, // 69
            new int[]{ 1, 1, 2, 4, 1, 2, 0}, // 70
            new int[]{ 1, 2, 2, 1, 1, 4, 0}, // 71
            new int[]{ 1, 2, 2, 4, 1, 1, 0}, // 72
            new int[]{ 1, 4, 2, 1, 1, 2, 0}, // 73
            new int[]{ 1, 4, 2, 2, 1, 1, 0}, // 74
            new int[]{ 2, 4, 1, 2, 1, 1, 0}, // 75
            new int[]{ 2, 2, 1, 1, 1, 4, 0}, // 76
            new int[]{ 4, 1, 3, 1, 1, 1, 0}, // 77
            new int[]{ 2, 4, 1, 1, 1, 2, 0}, // 78
            new int[]{ 1, 3, 4, 1, 1, 1, 0}, // 79
            new int[]{ 1, 1, 1, 2, 4, 2, 0}, // 80
            new int[]{ 1, 2, 1, 1, 4, 2, 0}, // 81
            new int[]{ 1, 2, 1, 2, 4, 1, 0}, // 82
            new int[]{ 1, 1, 4, 2, 1, 2, 0}, // 83
            new int[]{ 1, 2, 4, 1, 1, 2, 0}, // 84
            new int[]{ 1, 2, 4, 2, 1, 1, 0}, // 85
            new int[]{ 4, 1, 1, 2, 1, 2, 0}, // 86
            new int[]{ 4, 2, 1, 1, 1, 2, 0}, // 87
            new int[]{ 4, 2, 1, 2, 1, 1, 0}, // 88
            new int[]{ 2, 1, 2, 1, 4, 1, 0}, // 89
            new int[]{ 2, 1, 4, 1, 2, 1, 0}, // 90
            new int[]{ 4, 1, 2, 1, 2, 1, 0}, // 91
            new int[]{ 1, 1, 1, 1, 4, 3, 0}, // 92
            new int[]{ 1, 1, 1, 3, 4, 1, 0}, // 93
            new int[]{ 1, 3, 1, 1, 4, 1, 0}, // 94
            new int[]{ 1, 1, 4, 1, 1, 3, 0}, // 95
            new int[]{ 1, 1, 4, 3, 1, 1, 0}, // 96
            new int[]{ 4, 1, 1, 1, 1, 3, 0}, // 97
            new int[]{ 4, 1, 1, 3, 1, 1, 0}, // 98
            new int[]{ 1, 1, 3, 1, 4, 1, 0}, // 99
            new int[]{ 1, 1, 4, 1, 3, 1, 0}, // 100
            new int[]{ 3, 1, 1, 1, 4, 1, 0}, // 101
            new int[]{ 4, 1, 1, 1, 3, 1, 0}, // 102
            new int[]{ 2, 1, 1, 4, 1, 2, 0}, // 103
            new int[]{ 2, 1, 1, 2, 1, 4, 0}, // 104
            new int[]{ 2, 1, 1, 2, 3, 2, 0}, // 105
            new int[]{ 2, 3, 3, 1, 1, 1, 2}, // 106
            new int[]{ 0, 10, 0, 0, 0, 0, 0} // 107
        };
        this.moduleWidth = moduleWidth;
        this.repeatCount = repeatCount;
    }

    public final ByteChunk encode(final byte characterSet, final byte[] bytes) {
        final int length = bytes.length;

        // Reformat the data to include the character set and checksum characters.
        final ByteBuffer bb = ByteBuffer.allocate(length + 4);

        // Add the start character.
        bb.put(characterSet);
        // Data bytes are stored raw and shifted only when drawn, so bb ends up holding start,
        // data, check, 106 and 107, which fills its length + 4 bytes exactly.
        bb.put(bytes);

        // Compute the checksum.
        int sum = characterSet;
        // Data positions are weighted 1, 2, 3 and so on, and the start value enters with weight 1
        // through the initial sum. Worked: characterSet 104 with data "AB" gives 104 + 33×1 + 34×2
        // = 205, and 205 % 103 = 102 becomes the check value.
        for (int i = 0; i < length; ++i) {
            byte c = bytes[i];
            // Set B: a printable byte moves down by 32 before weighting. This shift must match the
            // one in the drawing loop, or the check value and the drawn bars disagree.
            if (c >= ' ') {
                c -= 32;
            }
            sum += c * (i + 1);
        }
        bb.put((byte) (sum % 103));

        bb.put((byte) 106); // Stop character.
        // Value 107 is the trailing margin, and it is counted in newLength, which the capacity
        // formula relies on.
        bb.put((byte) 107);

        // Create bits to describe the data.
        final byte[] newData = bb.array();
        final int newLength = newData.length;
        // 11 modules a symbol, 13 for the stop and 10 for the margin
        final int bitCapacity = (newLength * 11 + 1) * this.moduleWidth;
        final ByteBuffer byteBits = ByteBuffer.allocate((bitCapacity + 7) / 8);

        // bitIndex is the next free bit of bitAccumulator counted from the most significant end,
        // and it carries over between symbols, so elements pack with no gaps.
        int bitIndex = 0;
        byte bitAccumulator = 0;
        for (int i = 0; i < newLength; ++i) {
            byte c = newData[i];
            // Same shift as the checksum loop, for the data bytes only: the start, check and stop
            // values are drawn as they are.
            if (i >= 1 && i <= length && c >= ' ') {
                c -= 32;
            }
            // The % 108 keeps 106 and 107 in range; a shifted printable byte lands in 0 to 95, and
            // a byte below 32 is used unshifted.
            final int[] patternAry = this.patterns[c % 108];
            // Even indices are bars and odd indices are spaces, so widths alternate starting with
            // a bar.
            for (int digitIdx = 0; digitIdx < 7; ++digitIdx) {
                final int digit = patternAry[digitIdx];
                for (int count = 0; count < digit; ++count) {
                    for (int slice = 0; slice < this.moduleWidth; ++slice) {
                        if (digitIdx % 2 == 0) {
                            // Bits fill from the high end, so the first module drawn is bit 7 of
                            // the first byte; space bits stay 0 because the accumulator is cleared
                            // after each flush.
                            bitAccumulator |= 0x80 >> bitIndex;
                        }
                        ++bitIndex;
                        // A full byte is flushed and the accumulator is reset before the next
                        // module.
                        if (bitIndex == 8) {
                            byteBits.put(bitAccumulator);
                            bitIndex = 0;
                            bitAccumulator = 0;
                        }
                    }
                }
            }
        }

        // Pad out the last byte.
        if (bitIndex != 0) {
            // The unused low bits stay 0 and read as space. In the 134-bit example the loop writes
            // 16 full bytes and leaves bitIndex at 6, so this puts the 17th byte and the count
            // becomes 16×8 + 6 = 134.
            byteBits.put(bitAccumulator);
        }

        // Duplicate the bits the correct number of times.
        final byte[] oneBarcodeBytes = byteBits.array();
        // Each copy is the whole padded array, so the bit count passed to ByteChunk describes one
        // copy and not the total. A repeatCount of 0 gives an empty array with the same count.
        final ByteBuffer returnBytes = ByteBuffer.allocate(
                oneBarcodeBytes.length * this.repeatCount);
        for (int i = 0; i < this.repeatCount; ++i) {
            returnBytes.put(oneBarcodeBytes);
        }

        // Full bytes, plus the bits used in a padded last byte.
        return new ByteChunk(returnBytes.array(),
                (oneBarcodeBytes.length - (bitIndex == 0 ? 0 : 1)) * 8 + bitIndex);
    }
}
