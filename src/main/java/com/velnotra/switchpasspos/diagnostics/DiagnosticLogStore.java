/*
 * Appends UTF-8 lines to a diagnostic log under the app's files directory. All writers share one
 * static lock, and at most one rotated backup is kept beside the live file.
 */
package com.velnotra.switchpasspos.diagnostics;

import android.content.Context;
import android.util.Log;

import com.velnotra.switchpasspos.proxy.AarLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The local diagnostic log: files/diagnostics/diagnostic.log, rotated once to diagnostic.log.1
 * when it passes 512 KB.
 */
public final class DiagnosticLogStore {

    /**
     * Rotation threshold of 524,288 bytes. It is checked before each write, so the live file can
     * grow past it by one line.
     */
    private static final long MAX_BYTES = 512L * 1024L;
    private static final Object LOCK = new Object();

    private DiagnosticLogStore() {
    }

    public static boolean hasLogs(Context context) {
        // A file that does not exist reports length 0, so this is false before the first append.
        return logFile(context).length() > 0L;
    }

    /** Appends one line; a write error is only sent to logcat. */
    static void append(Context context, String line) {
        synchronized (LOCK) {
            File file = logFile(context);
            try {
                File dir = file.getParentFile();
                // If the directory cannot be created, the line is dropped without any logcat
                // message.
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                if (file.length() > MAX_BYTES) {
                    File rotated = new File(dir, file.getName() + ".1");
                    // Deleting first clears the older backup, so only one earlier generation
                    // survives.
                    rotated.delete();
                    file.renameTo(rotated);
                }
                // Append mode keeps the earlier lines, and the stream is closed even when the
                // write throws.
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                Log.w(AarLogger.TAG, "diagnostic log write failed: " + e);
            }
        }
    }

    static File logFile(Context context) {
        return new File(new File(context.getFilesDir(), "diagnostics"), "diagnostic.log");
    }
}
