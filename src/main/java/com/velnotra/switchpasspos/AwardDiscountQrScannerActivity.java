/*
 * Scans a customer QR code, validates it with ClientQrParser, and returns the client id and an
 * optional offer id to the caller with RESULT_OK. An optional absolute deadline passed in the
 * launching intent bounds the session: a main-looper timer fires at that deadline, and resume and
 * each scan check it again. When the deadline passes, scanning pauses, an error banner shows, and
 * the flow routes home. Invalid codes show an error banner and decoding restarts.
 */
package com.velnotra.switchpasspos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

public class AwardDiscountQrScannerActivity extends BaseStyledQrScannerActivity {
    public static final String EXTRA_CLIENT_ID = "clientId";
    public static final String EXTRA_OFFER_ID = "offerId";
    public static final String EXTRA_INVALID_QR = "invalidQr";
    public static final String EXTRA_SESSION_DEADLINE_MS = "sessionDeadlineMs";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sessionTimeoutRunnable = this::showSessionExpiredAndExitToMain;
    private TopCountdownBannerController bannerController;
    private long sessionDeadlineMs;
    private boolean exitingToMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing extra gives 0, which means no deadline. The value is read before
        // super.onCreate, so it is set before any scanner setup that schedules the timeout.
        sessionDeadlineMs = getIntent().getLongExtra(EXTRA_SESSION_DEADLINE_MS, 0L);
        super.onCreate(savedInstanceState);
        // When transactions are disabled, the scanner closes right after creation.
        if (TransactionFeatureGuard.redirectToHomeIfTransactionsDisabled(this)) {
            finishScanner();
        }
    }

    @Override
    protected int getScannerTitleResId() {
        return R.string.scan_customer_qr_pass;
    }

    @Override
    protected void onScannerViewsReady() {
        ViewGroup bannerContainer = findViewById(R.id.includeScannerBanner);
        bannerController = new TopCountdownBannerController(bannerContainer);
        scheduleSessionTimeout();
    }

    @Override
    protected boolean shouldShowTopBanner() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the deadline passed while the activity was paused, the expiry flow pauses scanning
        // again and runs.
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        scheduleSessionTimeout();
    }

    @Override
    protected void onPause() {
        // The timer is cancelled while paused; onResume either expires the session or reschedules
        // it for the time remaining.
        handler.removeCallbacks(sessionTimeoutRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(sessionTimeoutRunnable);
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onBarcodeScanned(String rawValue) {
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        ClientQrParser.ParseResult result = ClientQrParser.parse(rawValue);
        if (!result.isValid()) {
            showInvalidQrAndContinueScanning();
            return;
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_CLIENT_ID, result.getClientId());
        // A null or blank offer id is left out, so the caller sees no EXTRA_OFFER_ID rather than
        // an empty one.
        if (result.getOfferId() != null && !result.getOfferId().trim().isEmpty()) {
            data.putExtra(EXTRA_OFFER_ID, result.getOfferId());
        }
        setResult(RESULT_OK, data);
        finishScanner();
    }

    private void showInvalidQrAndContinueScanning() {
        // A new error appears only when no banner is already showing, so repeated bad scans do not
        // restart it; decoding restarts either way.
        if (bannerController != null && !bannerController.isShowing()) {
            bannerController.showError(
                getString(R.string.incorrect_client_qr),
                5000L,
                null
            );
        }
        restartDecoding();
    }

    private void scheduleSessionTimeout() {
        handler.removeCallbacks(sessionTimeoutRunnable);
        // A deadline of 0 or less means no time limit. Scheduling also waits until the banner
        // exists, because the expiry flow needs it.
        if (sessionDeadlineMs <= 0L || bannerController == null) {
            return;
        }
        // Example: a deadline 10000 ms after now posts the runnable with a 10000 ms delay.
        long remainingMs = sessionDeadlineMs - System.currentTimeMillis();
        if (remainingMs <= 0L) {
            showSessionExpiredAndExitToMain();
            return;
        }
        handler.postDelayed(sessionTimeoutRunnable, remainingMs);
    }

    private boolean isSessionExpired() {
        return sessionDeadlineMs > 0L && System.currentTimeMillis() >= sessionDeadlineMs;
    }

    private void showSessionExpiredAndExitToMain() {
        // The exitingToMain flag makes the expiry flow run only once, even when the timer,
        // onResume and a scan all trigger it.
        if (exitingToMain || bannerController == null) {
            return;
        }
        exitingToMain = true;
        handler.removeCallbacks(sessionTimeoutRunnable);
        if (barcodeView != null) {
            barcodeView.pause();
        }
        // After the 5000 ms banner, the callback opens home and closes the scanner.
        bannerController.showError(
            getString(R.string.session_time_expired),
            5000L,
            this::openMainAndFinish
        );
    }

    private void openMainAndFinish() {
        BrandHomeRouter.openHomeFromNestedFlow(this);
        finishScanner();
    }
}
