package com.example.swsdumper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One print job: its text lines and raster rows in print order, as read() takes them from a POS's
 * Epson ESC/POS or Star line-mode commands. MySwsService's queue starts with an empty one, which
 * the relay drops.
 */
public class QueueItem {
    static final int EOT = 0x04, ACK = 0x06, DLE = 0x10, DC4 = 0x14, ESC = 0x1B, GS = 0x1D, RS = 0x1E;
    /**
     * Epson real-time status (DLE EOT n): online, no error, paper present.
     */
    static final int EPSON_STATUS = 0x12;
    /**
     * Star automatic status (ESC ACK SOH): 9 bytes, no error.
     */
    static final byte[] STAR_STATUS = {0x23, (byte) 0x86, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Text lines (String) and raster rows (byte[]: one bit a dot, most significant first, 1 black).
     */
    public final ArrayList<Object> lines = new ArrayList<>();
    public boolean hasImage = false;
    /**
     * Who printed it: the POS's address and the port.
     */
    public String ref = null;
    private InputStream in;
    private OutputStream copy;
    private int barHeight = 162;
    private int barWidth = 3;

    public QueueItem(MySwsService service) {
    }

    /**
     * Reads commands until a paper cut (true: more may follow) or the end of the stream (false).
     * Status queries are answered on answers unless it is null; every byte read is also written to
     * copy unless it is null, flushed whenever the POS pauses.
     */
    public boolean read(InputStream in, OutputStream answers, OutputStream copy, boolean starMode) throws IOException {
        this.in = in;
        this.copy = copy;
        StringBuilder line = new StringBuilder();
        boolean raster = false;
        for (int b = next(); b >= 0; b = next()) {
            int c = b == ESC || b == GS || b == DLE ? next() : -1;
            if (raster && b == 'b') {
                rows(next() + 256 * next(), 1);
            } else if (b == '\n') {
                lines.add(line.toString());
                line.setLength(0);
            } else if (b == ESC && c == '*') {
                int m = next();
                if (m == 'r') raster = starRaster(raster);
                else skip((m < 32 ? 1 : 3) * (next() + 256 * next()));
            } else if (b == ESC && c == 'd' && starMode) {
                next();
                return end(line, true);
            } else if (b == ESC && c == ACK) {
                if (next() == 1 && answers != null) answers.write(STAR_STATUS);
            } else if (b == ESC) {
                skip(escParams(c, starMode));
            } else if (b == GS && c == 'V') {
                if (next() >= 65) next();
                return end(line, true);
            } else if (b == GS && c == 'v') {
                skip(2);
                int width = next() + 256 * next();
                rows(width, next() + 256 * next());
            } else if (b == GS && c == 'k') {
                barcode();
            } else if (b == GS && c == 'r') {
                next();
                if (answers != null) answers.write(0);
            } else if (b == GS && (c == 'h' || c == 'w')) {
                if (c == 'h') barHeight = Math.max(1, next());
                else barWidth = Math.max(1, next());
            } else if (b == GS && c == '(') {
                next();
                skip(next() + 256 * next());
            } else if (b == GS) {
                skip(c == 'L' || c == 'W' || c == '$' || c == 'P' ? 2 : 1);
            } else if (b == DLE && c == EOT) {
                next();
                if (answers != null) answers.write(EPSON_STATUS);
            } else if (b == DLE) {
                skip(c == DC4 ? 3 : 1);
            } else if (b == '\t') {
                line.append(' ');
            } else if (b >= ' ') {
                line.append((char) b);
            }
        }
        return end(line, false);
    }

    /**
     * The text lines, without trailing blanks.
     */
    public String text() {
        StringBuilder text = new StringBuilder();
        for (Object line : lines) {
            if (line instanceof String) text.append(((String) line).stripTrailing()).append('\n');
        }
        return text.toString().trim();
    }

    /**
     * The printout: 576 dots wide (80 mm paper) or as wide as its widest raster row.
     */
    public Bitmap render() {
        int width = 576;
        int height = 0;
        for (Object line : lines) {
            if (line instanceof byte[]) width = Math.max(width, ((byte[]) line).length * 8);
            height += line instanceof byte[] ? 1 : 24;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(20);
        paint.setColor(Color.BLACK);
        int[] pixels = new int[width];
        int y = 0;
        for (Object line : lines) {
            if (line instanceof String) {
                canvas.drawText((String) line, 0, y + 20, paint);
                y += 24;
                continue;
            }
            byte[] row = (byte[]) line;
            for (int x = 0; x < width; x++) {
                pixels[x] = x / 8 < row.length && (row[x / 8] & (0x80 >> (x % 8))) != 0 ? Color.BLACK : Color.WHITE;
            }
            bitmap.setPixels(pixels, 0, width, 0, y++, width, 1);
        }
        return bitmap;
    }

    private boolean end(StringBuilder line, boolean cut) {
        if (line.length() > 0) lines.add(line.toString());
        return cut;
    }

    private int next() throws IOException {
        if (copy != null && in.available() == 0) copy.flush();
        int b = in.read();
        if (b >= 0 && copy != null) copy.write(b);
        return b;
    }

    private void skip(int count) throws IOException {
        for (int n = 0; n < count && next() >= 0; n++) ;
    }

    /**
     * count raster rows of width bytes each.
     */
    private void rows(int width, int count) throws IOException {
        for (int r = 0; r < count && width > 0; r++) {
            byte[] row = new byte[width];
            for (int x = 0; x < width; x++) {
                int b = next();
                if (b < 0) return;
                row[x] = (byte) b;
            }
            lines.add(row);
            hasImage = true;
        }
    }

    /**
     * Star raster commands after ESC * r: A enters raster mode, B leaves it, Y n NUL feeds n blank
     * rows; the others end with NUL. Returns whether raster mode is on.
     */
    private boolean starRaster(boolean raster) throws IOException {
        int command = next();
        if (command == 'A' || command == 'B') return command == 'A';
        if (command == 'C' || command == 'R') return raster;
        int n = 0;
        for (int d = next(); d > 0; d = next()) {
            if (d >= '0' && d <= '9') n = n * 10 + d - '0';
        }
        for (int r = 0; command == 'Y' && r < n; r++) lines.add(new byte[0]);
        return raster;
    }

    /**
     * GS k: a Code 128 barcode in code set B ("{B" first) is drawn with Code128Encoder; other
     * symbologies are skipped.
     */
    private void barcode() throws IOException {
        int m = next();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (m <= 6) {
            for (int d = next(); d > 0; d = next()) data.write(d);
        } else {
            for (int n = next(); n > 0; n--) data.write(next());
        }
        byte[] code = data.toByteArray();
        if (m == 73 && code.length > 2 && code[0] == '{' && code[1] == 'B') {
            ByteChunk bars = new Code128Encoder(barWidth, barHeight).encode((byte) 104, Arrays.copyOfRange(code, 2, code.length));
            int width = bars.data.length / barHeight;
            for (int r = 0; r < barHeight; r++) lines.add(Arrays.copyOfRange(bars.data, r * width, r * width + width));
            hasImage = true;
        }
    }

    /**
     * Parameter bytes of ESC c: Epson and Star differ for E (bold: Epson has an on/off byte) and i
     * (Star: character size, two bytes; Epson: partial cut); ESC GS and ESC RS are Star prefixes of
     * a letter and one byte; ESC SO and ESC DC4 are Star's double width on and off.
     */
    private static int escParams(int c, boolean starMode) {
        switch (c) {
            case '@': case '0': case '2': case '4': case '5': case 'F': case 'm': case 0x0E: case DC4:
                return 0;
            case 'E':
                return starMode ? 0 : 1;
            case 'i':
                return starMode ? 2 : 0;
            case 'c': case '$': case GS: case RS:
                return 2;
            case 'p':
                return 3;
            default:
                return 1;
        }
    }
}
