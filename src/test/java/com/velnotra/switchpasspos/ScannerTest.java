/*
 * Checks the two QR scanner screens: the client-pass scanner's accepted formats, the
 * merchant-token scanner's UUID form, and the expired-session path. A valid code finishes the
 * screen with RESULT_OK and the parsed values as extras. A rejected code leaves the screen open
 * with a banner. Codes reach the screens either through onBarcodeScanned directly or through the
 * zxing result handler, and camera permission is granted before each test.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** T10, T11: the client-pass and merchant-token scanners (decoded text through their decode callback). */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * Forty-two hex digits in mixed case; the client scanner returns them upper-cased as the
     * clientId.
     */
    private static final String HEX = "0123456789abcdef0123456789ABCDEF0123456789";

    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private static AwardDiscountQrScannerActivity clientScanner(String scanned) {
        AwardDiscountQrScannerActivity scanner = Robolectric.buildActivity(AwardDiscountQrScannerActivity.class).setup().get();
        scanner.onBarcodeScanned(scanned);
        return scanner;
    }

    /** A decoded code as zxing delivers it: to the view's result handler, which stops a single decode after the callback. */
    private static void decode(BaseStyledQrScannerActivity scanner, String text) {
        // resultHandler is private to the barcode view, so it is read by reflection and sent a
        // decode-succeeded message carrying a QR BarcodeResult; idling the main looper then
        // delivers it.
        Handler handler = ReflectionHelpers.getField(scanner.barcodeView, "resultHandler");
        handler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that the scanner finished with RESULT_OK before reading an extra, so a rejected code
     * fails here instead of yielding null.
     */
    private static String result(Activity scanner, String extra) {
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        return shadowOf(scanner).getResultIntent().getStringExtra(extra);
    }

    @Test
    public void scannersAcceptTheirFormatsAndShowTheBannerForOthers() {
        assertEquals(HEX.toUpperCase(), result(clientScanner(HEX), "clientId"));
        assertNull(result(clientScanner(HEX), "offerId"));
        // Key names are normalized regardless of their case: ACCOUNTID becomes accountId and
        // CARDID becomes cardID, while the values are kept.
        assertEquals("accountId=12_cardID=34", result(clientScanner("ACCOUNTID=12_CARDID=34"), "clientId"));
        // Surrounding spaces, a semicolon between pairs and either key order are accepted;
        // userHashId comes back as clientId, and offerId is returned as its own extra.
        AwardDiscountQrScannerActivity withOffer = clientScanner(" offerId=123 ; userHashId=" + HEX);
        assertEquals(HEX.toUpperCase() + " 123", result(withOffer, "clientId") + " " + result(withOffer, "offerId"));

        AwardDiscountQrScannerActivity invalid = Robolectric.buildActivity(AwardDiscountQrScannerActivity.class).setup().get();
        // A non-numeric offerId rejects the whole code: the screen stays open and shows the
        // banner.
        decode(invalid, "userHashId=" + HEX + ";offerId=12a");
        assertFalse(invalid.isFinishing());
        assertEquals("Incorrect client QR code.", HostRule.bannerText(invalid));
        // The same screen accepts another decode after a rejection; here cardId is rewritten to
        // cardID.
        decode(invalid, "accountId=1_cardId=2");
        assertEquals("accountId=1_cardID=2", result(invalid, "clientId"));

        QrScannerActivity token = Robolectric.buildActivity(QrScannerActivity.class).setup().get();
        // A UUID cut to four groups is rejected; the full five-group form is accepted and
        // upper-cased.
        decode(token, "3f2504e0-4f89-11d3-9a0c");
        assertFalse(token.isFinishing());
        assertEquals("Incorrect client QR code.", HostRule.bannerText(token));
        decode(token, "3f2504e0-4f89-11d3-9a0c-0305e82c3301");
        assertEquals("3F2504E0-4F89-11D3-9A0C-0305E82C3301", result(token, QrScannerActivity.EXTRA_SCAN_RESULT));
    }

    /** A deadline already passed: the banner at once (onResume under it still calls super), then home. */
    @Test
    public void anExpiredDeadlineShowsTheBannerAndGoesHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AwardDiscountQrScannerActivity.class)
                .putExtra(AwardDiscountQrScannerActivity.EXTRA_SESSION_DEADLINE_MS, System.currentTimeMillis() - 1L);
        AwardDiscountQrScannerActivity scanner =
                Robolectric.buildActivity(AwardDiscountQrScannerActivity.class, intent).setup().get();
        assertEquals("The session time has expired.", HostRule.bannerText(scanner));
        // A scan is ignored once the session has expired: the screen does not finish with a
        // result.
        scanner.onBarcodeScanned(HEX);
        assertFalse(scanner.isFinishing());

        // After 5 s of main-looper time, the screen starts MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("com.velnotra.switchpasspos.MainActivity",
                shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());
        assertTrue(scanner.isFinishing());
    }
}
