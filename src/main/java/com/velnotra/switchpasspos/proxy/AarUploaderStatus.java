/*
 * Immutable status snapshot in one of three forms built by the factories: unavailable, available
 * but unreadable, or readable with an error code, message and optional time. toCompactDescription
 * renders whichever form applies as one log-friendly line.
 */
package com.velnotra.switchpasspos.proxy;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

public final class AarUploaderStatus {

    /**
     * DateTimeFormatter is immutable, so one static instance serves every call. The pattern has no
     * zone, so times print in the device's local zone without an offset.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final boolean available;
    private final boolean readable;
    private final Integer error;
    private final String message;
    private final Long whenMs;
    private final String details;

    private AarUploaderStatus(boolean available, boolean readable, Integer error, String message, Long whenMs, String details) {
        this.available = available;
        this.readable = readable;
        this.error = error;
        // A null message or details becomes an empty string, so getMessage never returns null.
        this.message = message == null ? "" : message;
        this.whenMs = whenMs;
        this.details = details == null ? "" : details;
    }

    public static AarUploaderStatus unavailable(String details) {
        return new AarUploaderStatus(false, false, null, "", null, details);
    }

    public static AarUploaderStatus unreadable(String details) {
        return new AarUploaderStatus(true, false, null, "", null, details);
    }

    /**
     * The Calendar is reduced to epoch milliseconds. Null leaves the time unset, and it is then
     * omitted from the description.
     */
    public static AarUploaderStatus readable(Integer error, String message, Calendar when) {
        Long whenMs = when == null ? null : when.getTimeInMillis();
        return new AarUploaderStatus(true, true, error, message, whenMs, "");
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isReadable() {
        return readable;
    }

    /**
     * Only a readable status with a non-null, non-zero error counts as a failure. Error 0 or null
     * is not a failure, and neither is an unavailable or unreadable status.
     */
    public boolean isFailure() {
        return readable && error != null && error != 0;
    }

    public Integer getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public Long getWhenMs() {
        return whenMs;
    }

    /**
     * For example, unreadable("no access") gives "unreadable=no access", and a readable status
     * with a null error prints "error=null".
     */
    public String toCompactDescription() {
        if (!available) {
            return "unavailable=" + details;
        }
        if (!readable) {
            return "unreadable=" + details;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("error=").append(error);
        builder.append(", message=").append(safe(message));
        if (whenMs != null) {
            builder.append(", when=").append(formatWhen(whenMs));
        }
        return builder.toString();
    }

    private static String formatWhen(long epochMillis) {
        return DATE_FORMATTER.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    /**
     * Line breaks in the message become spaces, so the description stays on one line.
     */
    private static String safe(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }
}
