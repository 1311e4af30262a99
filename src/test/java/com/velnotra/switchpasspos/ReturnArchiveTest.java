/*
 * Exercises the return archive end to end against the HostRule host. Sales are seeded for today
 * and yesterday, and a day is picked in the date dialog. The list is then filtered with or without
 * a scanned client, and one sale is returned from the details screen. That screen's result is fed
 * back to the archive, which reloads its list.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

/** T8, T9: the return archive of a chosen day, and the return of one sale. */
@RunWith(RobolectricTestRunner.class)
public class ReturnArchiveTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000063");

    /**
     * Measures the list and lays it out in a 1000 by 4000 box so the RecyclerView creates view
     * holders; findViewHolderForAdapterPosition returns null for rows that were never laid out.
     */
    private static RecyclerView rows(ReturnArchiveActivity archive) {
        RecyclerView list = archive.findViewById(R.id.recyclerReturnTransactions);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /** Picks today in the date dialog; the refund-type sheet follows. */
    private static void pickToday(ReturnArchiveActivity archive) {
        archive.findViewById(R.id.fieldReturnDate).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the chosen date is applied before the refund-type
        // overlay is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, archive.findViewById(R.id.layoutReturnRefundTypeOverlay).getVisibility());
    }

    @Test
    public void archiveListsTheDaysSalesWithAndWithoutClientAndAReturnRefreshesIt() throws Exception {
        // Two sales fall on today, one of them with client HomeTest.ANN and 200 awarded; sale 4003
        // is dated yesterday and appears in neither list below.
        String terminalId = rule.registerDevice(HostRule.MARKET_HALL, "101");
        rule.addSale(terminalId, "4001", LocalDate.now().atTime(9, 0), 12550);
        rule.addSale(terminalId, "4002", LocalDate.now().atTime(10, 0), 2000).put("clientID", HomeTest.ANN).put("awarded", 200);
        rule.addSale(terminalId, "4003", LocalDate.now().minusDays(1).atTime(10, 0), 3000);
        ActivityController<ReturnArchiveActivity> controller = Robolectric.buildActivity(ReturnArchiveActivity.class).setup();
        ReturnArchiveActivity archive = controller.get();
        assertEquals("Select the transaction date to process a refund.",
                ((TextView) archive.findViewById(R.id.textReturnArchiveMessage)).getText().toString());

        pickToday(archive);
        archive.findViewById(R.id.buttonReturnWithoutQr).performClick();
        // Without a client QR, both of today's sales are listed: 4001 and 4002.
        HostRule.await(() -> rows(archive).getAdapter().getItemCount() == 2);

        pickToday(archive);
        TransactionDetailsTest.scanClient(archive, archive.findViewById(R.id.buttonReturnWithQr), HomeTest.ANN);
        // With the client's QR, only 4002 remains, because it is the one sale tied to that client.
        HostRule.await(() -> rows(archive).getAdapter().getItemCount() == 1);

        rows(archive).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(archive).getNextStartedActivity();
        ReturnTransactionDetailsActivity details =
                Robolectric.buildActivity(ReturnTransactionDetailsActivity.class, open).setup().get();
        assertEquals("RRN: 4002", ((TextView) details.findViewById(R.id.textReturnDetailRrn)).getText().toString());
        details.findViewById(R.id.buttonMakeReturn).performClick();
        details.findViewById(R.id.buttonConfirmReturn).performClick();
        HostRule.await(() -> HostRule.bannerText(details).equals("The discount return has been processed."));
        assertEquals("4002", rule.lastAction("5").getString("rrn"));
        // Returning the discount takes back the 200 awarded on 4002, so the balance is expected at
        // 5000 less 200.
        assertEquals(5000 - 200, rule.host.client(HomeTest.ANN).getLong("balance"));

        // Advances the main looper 5 s so delayed work on the details screen runs before its
        // result code and intent are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Hands the details result back to the archive as if the details screen had closed. The
        // archive's refresh then drops 4002, the only sale for this client, leaving an empty list.
        shadowOf(archive).receiveResult(open, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        HostRule.await(() -> ((TextView) archive.findViewById(R.id.textReturnArchiveMessage)).getText().toString()
                .equals("No transactions found."));
        assertEquals(0, rows(archive).getAdapter().getItemCount());
    }
}
