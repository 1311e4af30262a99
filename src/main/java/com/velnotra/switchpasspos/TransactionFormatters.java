/*
 * Turns raw transaction fields into display text. Amounts in hundredths become two-decimal
 * strings, timestamps become hour and minute, place and time become a list title, and dates become
 * archive labels. A parse failure returns the raw input unchanged.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class TransactionFormatters {
    private static final DateTimeFormatter INPUT_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter OUTPUT_TIME_FORMAT =
            DateTimeFormatter.ofPattern("H:mm");
    private static final DateTimeFormatter ARCHIVE_DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.US);

    private TransactionFormatters() {
    }

    @Nullable
    public static String formatAmount(@Nullable String rawAmount) {
        try {
            BigDecimal amount = new BigDecimal(rawAmount);
            return amount.movePointLeft(2).setScale(2, RoundingMode.DOWN).toPlainString();
        } catch (Exception e) {
            return rawAmount;
        }
    }

    @Nullable
    public static String formatCreatedTime(@Nullable String rawCreated) {
        try {
            return LocalDateTime.parse(rawCreated, INPUT_DATE_FORMAT).format(OUTPUT_TIME_FORMAT);
        } catch (Exception e) {
            return rawCreated;
        }
    }

    @NonNull
    public static String formatPlaceAndTime(@NonNull Context context,
                                            @Nullable String place,
                                            @Nullable String rawCreated) {
        String createdTime = formatCreatedTime(rawCreated);
        // A null or whitespace-only place selects the title without a place. Otherwise the place
        // is trimmed.
        if (place == null || place.trim().isEmpty()) {
            return context.getString(R.string.transaction_list_title_without_place, createdTime);
        }
        return context.getString(R.string.transaction_list_title_with_place, place.trim(), createdTime);
    }

    @NonNull
    public static String formatArchiveDate(@Nullable LocalDate date) {
        if (date == null) {
            return "";
        }
        return date.format(ARCHIVE_DATE_FORMAT);
    }
}
