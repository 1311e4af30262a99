/*
 * Builds and shows an alert describing an API error: show joins the HTTP code, message and error
 * code into one labelled text, with blank lines between the parts. safeValue swaps a short "not
 * available" string in for any missing text value. A single OK button dismisses the dialog.
 */
package com.velnotra.switchpasspos;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.velnotra.switchpasspos.network.ApiErrorInfo;

public final class ApiErrorDialogs {

    /**
     * The private constructor means the class is never instantiated, and its methods are called
     * statically.
     */
    private ApiErrorDialogs() {
    }

    public static void show(@NonNull Context context, int titleResId, @NonNull ApiErrorInfo errorInfo) {
        StringBuilder message = new StringBuilder();
        // HTTP code 0 is shown as "not available".
        message.append(context.getString(R.string.http_error_code_label)).append(" ")
                .append(errorInfo.getHttpCode() == 0
                        ? context.getString(R.string.not_available_short)
                        : errorInfo.getHttpCode())
                .append("\n\n")
                .append(context.getString(R.string.message_label)).append(" ")
                .append(safeValue(context, errorInfo.getMessage()))
                .append("\n\n")
                .append(context.getString(R.string.error_code_label)).append(" ")
                .append(safeValue(context, errorInfo.getErrorCode()));
        new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(message.toString())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Null, empty or whitespace-only text yields the placeholder. Any other value is returned
     * untrimmed, so " x " stays " x ".
     */
    private static String safeValue(@NonNull Context context, String value) {
        return value == null || value.trim().isEmpty() ? context.getString(R.string.not_available_short) : value;
    }
}
