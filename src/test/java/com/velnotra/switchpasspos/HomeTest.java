/*
 * Opens MainActivity through home(), which saves the business type, builds the activity and gives
 * its window focus. rows() forces a layout so the RecyclerView binds its view holders, and
 * rowTitle reads the RRN text of one row. Sales are placed at the host with rule.addSale before a
 * refresh or before home opens. Waiting goes through HostRule.await, because the data comes back
 * on worker threads. Started screens are read from the activity's shadow, and scanner results are
 * handed back by hand.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnotra.switchpasspos.network.CashierServiceApi;
import com.velnotra.switchpasspos.network.HostSessionManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDateTime;

/** T1-T3: the home screen's recent sales, cashier overlay and shop-mode pass scan. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The scanned pass names this client id in lower case, and the host's offer action and client
     * record use it in this upper-case form.
     */
    static final String ANN = "0123456789ABCDEF0123456789ABCDEF0123456789";

    @Rule
    public HostRule rule = new HostRule("c0ffee0000000061");

    /** Home in restaurant mode unless shop is saved; it loads sales once its window has focus. */
    private MainActivity home(boolean shop) {
        rule.lds.saveBusinessType(shop);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        return controller.get();
    }

    private static RecyclerView rows(MainActivity home) {
        RecyclerView list = home.findViewById(R.id.recyclerTransactions);
        // Measuring and laying out a fixed 1000 by 4000 box makes the RecyclerView bind rows, so
        // findViewHolderForAdapterPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static String rowTitle(RecyclerView list, int position) {
        // A row that was not laid out has no view holder, which makes this throw; callers
        // therefore pass a freshly laid-out rows(home).
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.textTransactionRrn)).getText().toString();
    }

    /** T1: the last 10 minutes of this terminal's sales, amount and service-point filters, empty and error states. */
    @Test
    public void restaurantHomeListsRecentSalesFiltersThemAndShowsEmptyAndErrorStates() throws Exception {
        String terminalId = rule.registerDevice(HostRule.MARKET_HALL, "101");
        rule.lds.saveLastInitializationAtMs(System.currentTimeMillis());
        MainActivity home = home(false);
        TextView message = home.findViewById(R.id.textRestaurantMessage);
        // With no sales yet, the refresh button appears and the restaurant message is visible as
        // the empty state.
        HostRule.await(() -> home.findViewById(R.id.buttonRefreshTransactions).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, message.getVisibility());

        // Of the four sales, only 1001 and 1002 belong to this terminal and are under ten minutes
        // old: 1003 is 20 minutes old and 1004 belongs to T0001, so two rows are expected.
        rule.addSale(terminalId, "1001", LocalDateTime.now().minusMinutes(2), 12550).put("place", "Table 5");
        rule.addSale(terminalId, "1002", LocalDateTime.now().minusMinutes(3), 2000).put("place", "Bar");
        rule.addSale(terminalId, "1003", LocalDateTime.now().minusMinutes(20), 3000);
        rule.addSale("T0001", "1004", LocalDateTime.now().minusMinutes(1), 4000);
        home.findViewById(R.id.buttonRefreshTransactions).performClick();
        HostRule.await(() -> rows(home).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, message.getVisibility());
        // Row 0 is 1001, which is two minutes old against three for 1002, so newer sales come
        // first.
        assertEquals("RRN: 1001", rowTitle(rows(home), 0));

        ((EditText) home.findViewById(R.id.editTransactionFilter)).setText("125.5");
        assertEquals(1, rows(home).getAdapter().getItemCount());
        home.findViewById(R.id.buttonClearTransactionFilter).performClick();
        AutoCompleteTextView servicePoint = home.findViewById(R.id.editServicePointFilter);
        assertEquals("All service points", servicePoint.getText().toString());
        servicePoint.performClick();
        assertTrue(servicePoint.isPopupShowing());
        // A tap on the dropdown's third row (all, Table 5, Bar).
        ListView options = new ListView(home);
        options.setAdapter(servicePoint.getAdapter());
        servicePoint.getOnItemClickListener().onItemClick(options, null, 2, 2);
        assertEquals("Point Bar", servicePoint.getText().toString());
        // The service point filter now keeps only the Bar sale, 1002.
        assertEquals("RRN: 1002", rowTitle(rows(home), 0));
        assertEquals(1, rows(home).getAdapter().getItemCount());

        // Tapping the remaining row opens TransactionDetailsActivity, and the sale's JSON travels
        // in extraTransactionJson.
        rows(home).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1002", new JSONObject(details.getStringExtra("extraTransactionJson")).getString("rrn"));

        // The host does not know the terminal: its answer is the banner, the rows stay.
        rule.lds.saveTerminalId("T0404");
        home.findViewById(R.id.buttonRefreshTransactionsFab).performClick();
        HostRule.await(() -> HostRule.bannerText(home).equals("Terminal is not registered"));
        assertEquals(1, rows(home).getAdapter().getItemCount());
    }

    /** T2: the cashier overlay names the logged-in cashier, whose sales alone are listed; log out. */
    @Test
    public void cashierOverlayShowsTheCashierAndLogsOut() throws Exception {
        String terminalId = rule.registerDevice(HostRule.SOLO_FUEL, null);
        // The session token and the direct cashier call confirm that the host knows anna as
        // cashier 5001 before that session is saved locally.
        String token = HostSessionManager.ensureSessionToken(rule.lds, terminalId, false).getToken();
        assertEquals("5001", CashierServiceApi.cashierAuth(terminalId, token, "anna@solo-fuel.example", "Anna-2024").getCashierId());
        rule.lds.saveCashiersEnabled(true);
        rule.lds.saveLastInitializationAtMs(System.currentTimeMillis());
        // The saved session is valid for one hour from now.
        rule.lds.saveCashierSession("5001", "anna@solo-fuel.example", System.currentTimeMillis() + 3_600_000L);
        // Both sales are from the same minute and differ only in cashierID, so only the sale of
        // cashier 5001 should be listed.
        rule.addSale(terminalId, "2001", LocalDateTime.now().minusMinutes(1), 1500).put("cashierID", "5001");
        rule.addSale(terminalId, "2002", LocalDateTime.now().minusMinutes(1), 1700).put("cashierID", "5002");

        MainActivity home = home(false);
        HostRule.await(() -> rows(home).getAdapter().getItemCount() == 1);
        assertEquals("RRN: 2001", rowTitle(rows(home), 0));
        // The cashier button opens the overlay, which shows the email and id of the saved session.
        home.findViewById(R.id.buttonCurrentCashier).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutCashierOverlayRoot).getVisibility());
        assertEquals("Logged in as: anna@solo-fuel.example",
                ((TextView) home.findViewById(R.id.textCurrentCashierEmail)).getText().toString());
        assertEquals("Cashier ID: 5001", ((TextView) home.findViewById(R.id.textCurrentCashierId)).getText().toString());

        // Logging out opens CashierLoginActivity and leaves the stored cashier id as an empty
        // string.
        home.findViewById(R.id.buttonLogoutCashier).performClick();
        assertEquals(CashierLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", rule.lds.loadCashierId());
    }

    /** T3, T4: Scan pass → client lookup and offer → the buyer screen, where a redeem lowers the balance. */
    @Test
    public void shopScanPassOpensTheBuyerWhoRedeems() throws Exception {
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        MainActivity home = home(true);
        home.findViewById(R.id.buttonScanPass).performClick();
        Intent scan = shadowOf(home).getNextStartedActivity();
        // The camera permission is granted before the scanner is built from the intent that home
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AwardDiscountQrScannerActivity scanner =
                Robolectric.buildActivity(AwardDiscountQrScannerActivity.class, scan).setup().get();
        // The scanned text carries the client id in lower case and offer 7.
        scanner.onBarcodeScanned("userHashId=" + ANN.toLowerCase() + "; offerId=7");
        // Robolectric does not pass results between activities, so the scanner's result code and
        // intent are handed to home directly.
        shadowOf(home).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        Intent buyerIntent = HostRule.awaitNextStarted(home);
        // The latest action of type 30 carries the client and offer ids taken from the scan.
        JSONObject offer = rule.lastAction("30");
        assertEquals(ANN + " 7", offer.getString("clientID") + " " + offer.getString("offerID"));
        ShopBuyerActivity buyer = Robolectric.buildActivity(ShopBuyerActivity.class, buyerIntent).setup().get();
        assertEquals("Ann Lee", ((TextView) buyer.findViewById(R.id.textShopBuyerUserName)).getText().toString());
        assertEquals("50", ((TextView) buyer.findViewById(R.id.textAvailableDiscountValue)).getText().toString());

        // Redeem opens the calculator: 30.50 is entered and calculated, then 20 is applied as the
        // redeem amount.
        buyer.findViewById(R.id.buttonShopRedeemDiscount).performClick();
        ((EditText) buyer.findViewById(R.id.editCalculateAmount)).setText("30.50");
        buyer.findViewById(R.id.buttonCalculateDiscount).performClick();
        ((EditText) buyer.findViewById(R.id.editRedeemAmount)).setText("20");
        buyer.findViewById(R.id.buttonApplyRedeem).performClick();
        HostRule.await(() -> buyer.findViewById(R.id.layoutRedeemSuccessCard).getVisibility() == View.VISIBLE);
        // After the redeem, the client's balance at the host reads 3000.
        assertEquals(3000, rule.host.client(ANN).getLong("balance"));
        assertEquals("The discount has been redeemed.", HostRule.bannerText(buyer));
    }
}
