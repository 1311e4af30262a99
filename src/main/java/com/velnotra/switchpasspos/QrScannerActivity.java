/*
 * Accepts a scan only when, after normalization, it is an uppercase hex token in the hyphenated
 * 8-4-4-4-12 shape, and returns it to the caller as a RESULT_OK extra. Normalization uppercases
 * the text, drops every character other than hex digits and hyphens, and cuts the result to 36
 * characters before the pattern test. An invalid scan shows a timed error banner unless one is
 * already showing, and decoding then restarts.
 */
package com.velnotra.switchpasspos;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Scans the cashier token QR code.
 */
public class QrScannerActivity extends BaseStyledQrScannerActivity {

    /**
     * Key the caller reads the accepted token from.
     */
    public static final String EXTRA_SCAN_RESULT = "scanResult";

    /**
     * Anchored, so a match must be exactly 36 characters: 32 hex digits and four hyphens.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "^[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}$"
    );

    private TopCountdownBannerController bannerController;

    @Override
    protected int getScannerTitleResId() {
        return R.string.scan_cashier_token;
    }

    @Override
    protected boolean shouldShowTopBanner() {
        return true;
    }

    @Override
    protected void onScannerViewsReady() {
        // The banner exists only after the scanner views are ready, which is why the other uses
        // check it for null.
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeScannerBanner));
    }

    @Override
    protected void onDestroy() {
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onBarcodeScanned(String rawResult) {
        String cleaned = normalizeScannedToken(rawResult);

        if (!TOKEN_PATTERN.matcher(cleaned).matches()) {
            showInvalidQrAndContinueScanning();
            return;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_SCAN_RESULT, cleaned);
        setResult(RESULT_OK, resultIntent);
        finishScanner();
    }

    private void showInvalidQrAndContinueScanning() {
        // A banner that is already showing is left as it is; decoding restarts in either case.
        if (bannerController != null && !bannerController.isShowing()) {
            bannerController.showError(
                    getString(R.string.incorrect_client_qr),
                    5000L,
                    null
            );
        }
        restartDecoding();
    }

    @NonNull
    private String normalizeScannedToken(String rawResult) {
        // Uppercasing happens before filtering, so lowercase hex survives. Letters A to F in
        // surrounding text also survive: "id: 12ab" becomes "ID: 12AB" and then "D12AB".
        String value = rawResult == null ? "" : rawResult.toUpperCase(Locale.US);
        StringBuilder cleaned = new StringBuilder();

        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if ((current >= 'A' && current <= 'F') || (current >= '0' && current <= '9') || current == '-') {
                cleaned.append(current);
            }
        }

        // Keeps only the first 36 characters, so trailing extras are dropped; a stray leading hex
        // character shifts the token, and the result then fails the pattern.
        if (cleaned.length() > 36) {
            cleaned.setLength(36);
        }

        return cleaned.toString();
    }
}
