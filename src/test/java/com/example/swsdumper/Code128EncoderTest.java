/*
 * Encodes a mixed text into a bitmap and decodes it back by measuring bar and space runs, then
 * checks the start and stop values, the characters and the check value.
 */
package com.example.swsdumper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Code128EncoderTest {
    @Test
    public void barsDecodeBackToDigitsAndLetters() {
        // The decoding below reads this as 2 dots per module and 3 rows, of which the first and
        // third must match.
        Code128Encoder encoder = new Code128Encoder(2, 3);
        // check value 88: in the range a shift of letters or digits would move
        String text = "AB12cd9w";
        ByteChunk chunk = encoder.encode((byte) 104, text.getBytes());
        int rowBytes = chunk.data.length / 3;
        byte[] row = Arrays.copyOf(chunk.data, rowBytes);
        assertArrayEquals(row, Arrays.copyOfRange(chunk.data, 2 * rowBytes, 3 * rowBytes));

        // widths of alternating bars and spaces, in modules
        List<Integer> widths = new ArrayList<>();
        int run = 0;
        for (int bit = 0; bit < rowBytes * 8; bit++) {
            boolean bar = (row[bit / 8] & (0x80 >> (bit % 8))) != 0;
            if (bar == (widths.size() % 2 == 0)) {
                run++;
            } else {
                // Halving a dot run gives its width in modules; the run still open when the loop
                // ends is never added.
                widths.add(run / 2);
                run = 1;
            }
        }
        // symbols of 3 bars and 3 spaces, then the stop's last bar and the blank margin
        List<Integer> values = new ArrayList<>();
        for (int s = 0; s + 6 < widths.size(); s += 6) {
            for (int v = 0; v < encoder.patterns.length; v++) {
                if (Arrays.equals(Arrays.copyOf(encoder.patterns[v], 6), widths.subList(s, s + 6).stream().mapToInt(Integer::intValue).toArray())) {
                    values.add(v);
                }
            }
        }
        // 8 characters plus start, check and stop make 11 symbols of 6 widths each, plus the
        // stop's final bar, so 67 widths.
        assertEquals("nothing after the stop", 6 * (text.length() + 3) + 1, widths.size());
        int n = values.size();
        assertEquals(List.of(104, 106), List.of(values.get(0), values.get(n - 1)));
        StringBuilder decoded = new StringBuilder();
        int sum = 104;
        // Data values lie between the start and the check value, and each is weighted by its
        // position. Adding 32 gives the character, so A comes from value 33.
        for (int i = 1; i < n - 2; i++) {
            decoded.append((char) (values.get(i) + 32));
            sum += values.get(i) * i;
        }
        assertEquals(text, decoded.toString());
        // For this text the sum is 1942, and 1942 mod 103 is 88.
        assertEquals(sum % 103, (int) values.get(n - 2));
    }
}
