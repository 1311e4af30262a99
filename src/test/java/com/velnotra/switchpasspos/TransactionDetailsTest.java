/*
 * Opens the transaction details screen for sales the rule adds, and checks what it shows and the
 * loyalty actions taken on it. Award and redeem both go through the scanner: scanClient taps the
 * button, runs the started scanner on the QR text and hands its result back to the details screen.
 * The host's client balance and its last recorded action show the outcome. A sale older than ten
 * minutes refuses the action before any scanner opens.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDateTime;

/** T5-T7: a sale's details, and awarding or redeeming a client's discount on it. */
@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000062");

    /**
     * The sale goes to the screen as JSON text in the intent extra; setup() runs the lifecycle, so
     * the returned screen has already read it.
     */
    private static TransactionDetailsActivity details(JSONObject sale) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class)
                .putExtra(TransactionDetailsActivity.EXTRA_TRANSACTION_JSON, sale.toString());
        return Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().get();
    }

    /** Taps the action button and scans the client's pass; the scanner's result goes back to details. */
    static void scanClient(android.app.Activity caller, View button, String qr) {
        button.performClick();
        // The intent the button started, used both to launch the scanner and to match its result
        // in receiveResult.
        Intent scan = shadowOf(caller).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AwardDiscountQrScannerActivity scanner =
                Robolectric.buildActivity(AwardDiscountQrScannerActivity.class, scan).setup().get();
        scanner.onBarcodeScanned(qr);
        // Delivers the scanner's result code and intent to the caller as onActivityResult would,
        // matched to the intent that started the scanner.
        shadowOf(caller).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** T5, T6: the sale with its products; an award adds its share to the client's balance, then home. */
    @Test
    public void detailsShowTheSaleAndAnAwardAddsToTheClientsBalance() throws Exception {
        String terminalId = rule.registerDevice(HostRule.MARKET_HALL, "101");
        TransactionDetailsActivity details = details(
                rule.addSale(terminalId, "3001", LocalDateTime.now().minusMinutes(1), 12550).put("place", "Table 5"));
        assertEquals("RRN: 3001", text(details, R.id.textDetailRrn));
        // 12550 minor units are shown as 125.50.
        assertEquals("125.50", text(details, R.id.textDetailAmount));
        LinearLayout products = details.findViewById(R.id.layoutProductsContainer);
        assertEquals(5, products.getChildCount()); // row, meta, divider, row, meta
        assertEquals("Coffee", ((TextView) ((LinearLayout) products.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("Price 2.50, quantity 2", ((TextView) products.getChildAt(1)).getText().toString());

        // The QR is sent in lower case; the balance check below shows the award still lands on
        // ANN's account.
        scanClient(details, details.findViewById(R.id.buttonAwardDiscount), HomeTest.ANN.toLowerCase());
        HostRule.await(() -> HostRule.bannerText(details).equals("The discount has been awarded."));
        // 1255 is a tenth of the 12550 sale, added to the 5000 balance.
        assertEquals(5000 + 1255, rule.host.client(HomeTest.ANN).getLong("balance"));
        // The award request is recorded as actionType "34", and its rrn ties it to sale 3001.
        assertEquals("3001", rule.lastAction("34").getString("rrn"));
        // The return home is delayed; advancing the main looper by 5 seconds lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("com.velnotra.switchpasspos.MainActivity",
                shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /** T7: a redeem lowers the balance; one it no longer covers is refused; a sale over 10 minutes old allows none. */
    @Test
    public void redeemLowersTheBalanceUnlessItNoLongerCoversIt() throws Exception {
        String terminalId = rule.registerDevice(HostRule.MARKET_HALL, "101");
        JSONObject sale = rule.addSale(terminalId, "3002", LocalDateTime.now().minusMinutes(1), 12550);
        TransactionDetailsActivity details = details(sale);
        scanClient(details, details.findViewById(R.id.buttonRedeemDiscount), HomeTest.ANN);
        HostRule.await(() -> details.findViewById(R.id.layoutRedeemEntryCard).getVisibility() == View.VISIBLE);
        // A balance of 5000 minor units is shown as "50".
        assertEquals("50", text(details, R.id.textRedeemBalanceValue));
        ((EditText) details.findViewById(R.id.editRedeemAmount)).setText("20");
        details.findViewById(R.id.buttonApplyRedeem).performClick();
        HostRule.await(() -> details.findViewById(R.id.layoutRedeemSuccessCard).getVisibility() == View.VISIBLE);
        // The typed 20 is sent as 2000 minor units (see totalAmount below), leaving 5000 − 2000 =
        // 3000.
        assertEquals(3000, rule.host.client(HomeTest.ANN).getLong("balance"));
        // The redeem is recorded as actionType "38".
        JSONObject redeem = rule.lastAction("38");
        assertEquals("3002 2000 978", redeem.getString("originalRrn") + " "
                + redeem.getString("totalAmount") + " " + redeem.getString("currency"));

        TransactionDetailsActivity again = details(sale);
        scanClient(again, again.findViewById(R.id.buttonRedeemDiscount), HomeTest.ANN);
        HostRule.await(() -> again.findViewById(R.id.layoutRedeemEntryCard).getVisibility() == View.VISIBLE);
        // Changed after the entry card is shown, so the host now refuses 2000 against a balance of
        // 500.
        rule.host.client(HomeTest.ANN).put("balance", 500); // spent at another till meanwhile
        ((EditText) again.findViewById(R.id.editRedeemAmount)).setText("20");
        again.findViewById(R.id.buttonApplyRedeem).performClick();
        HostRule.await(() -> HostRule.bannerText(again).equals("Insufficient funds."));
        // A refused redeem leaves the balance untouched.
        assertEquals(500, rule.host.client(HomeTest.ANN).getLong("balance"));

        // Eleven minutes old, beyond the ten-minute window, so the award is refused at once.
        TransactionDetailsActivity old = details(rule.addSale(terminalId, "3003", LocalDateTime.now().minusMinutes(11), 4000));
        old.findViewById(R.id.buttonAwardDiscount).performClick();
        assertEquals("The session time has expired.", HostRule.bannerText(old));
        // No scanner was started for the expired sale.
        assertNull(shadowOf(old).getNextStartedActivity());
    }
}
