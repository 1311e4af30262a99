/*
 * Robolectric tests drive the capture service end to end through ProxyWorker. Each test starts it
 * with fixed host and printer parameters and sends print jobs to ports 9100 and 9101. It then
 * checks the receipts the host collected, the printer's jobs, the notification and the wake lock.
 * A fresh host is opened before each test. After each test the service is stopped before the host
 * and any printer are closed. The static helpers are shared: start idles the main looper after
 * starting, and await keeps idling it while it polls.
 */
package com.example.swsdumper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.PowerManager;
import android.util.Base64;

import com.example.swsdumper.data.local.NotificationParams;
import com.example.swsdumper.data.local.PrinterParams;
import com.example.swsdumper.data.local.ReceiptParams;
import com.example.swsdumper.data.local.SwsHostParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.HostStandIn;
import stubs.PosStandIn;
import stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MySwsServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private HostStandIn host;
    private PrinterStandIn printer;

    @Before
    public void setUp() throws Exception {
        host = HostStandIn.start();
    }

    @After
    public void tearDown() throws Exception {
        // A worker built from nulls is used only to stop the service. Stopping first and idling
        // lets the shutdown run before the host and printer are closed.
        new ProxyWorker(context, null, null, null, null).stopWorking();
        shadowOf(getMainLooper()).idle();
        host.close();
        if (printer != null) printer.close();
    }

    /** Starts the service as the library screen does, with the templates of R.raw.templates. */
    static void start(Application context, String printerAddr, boolean asPrinter, boolean starMode, boolean printPaper) throws Exception {
        // The three flags fill PrinterParams in order: virtual printer, starMode, paper printing.
        // The terminal id T1 is what the uploaded receipts must carry.
        try (InputStream in = context.getResources().openRawResource(R.raw.templates)) {
            new ProxyWorker(context, new SwsHostParams("https://api.northwind.example", "secret", "T1", "PC", 978, "en"),
                    new PrinterParams(printerAddr, asPrinter, starMode, printPaper), new NotificationParams("Northwind", "running"),
                    new ReceiptParams(new JSONArray(new String(in.readAllBytes())))).startWorking();
        }
        shadowOf(getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times at 100 ms, about 15 seconds, idling the main looper each time. The
        // final check makes a timeout fail the test.
        for (int n = 0; n < 150 && !condition.getAsBoolean(); n++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static JSONObject receipt(HostStandIn host, int count) throws InterruptedException {
        // Count is 1-based: receipt(host, 2) waits for two uploads and returns the second.
        await(() -> host.receipts.size() >= count);
        return host.receipts.get(count - 1);
    }

    @Test
    public void virtualPrinterCapturesEpsonAndStarSalesWithoutPaper() throws Exception {
        printer = PrinterStandIn.start();
        // Virtual printer without paper; a printer is still listening so the test can show that
        // nothing reaches it.
        start(context, PrinterStandIn.ADDRESS, true, false, false);
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1338);
        assertEquals("Northwind", notification.extras.getString(Notification.EXTRA_TITLE));
        byte[] answer = PosStandIn.print(9100, PosStandIn.EPSON_STATUS_QUERY, 1, PosStandIn.epson(PosStandIn.CARD_SALE, true));
        // The reply to the status query must be the single byte 0x12.
        assertArrayEquals(new byte[]{0x12}, answer);

        JSONObject card = receipt(host, 1);
        assertEquals("4", card.getString("actionType"));
        // The sale lines are 2 x 2.50 and 1 x 3.20, so the total of 8.20 goes up in hundredths as
        // 820.
        assertEquals("820", card.getString("totalAmount"));
        assertEquals("000123", card.getString("receipt"));
        assertEquals("T1", card.getString("terminalID"));
        JSONArray products = card.getJSONObject("additionalData").getJSONArray("products");
        assertEquals(2, products.length());
        JSONObject coffee = products.getJSONObject(0);
        // Price and line cost are in hundredths (2.50 and 2 × 2.50), and the quantity 2 is sent as
        // 2000.
        assertEquals("Coffee 250 2000 500", coffee.getString("name") + " " + coffee.getString("price") + " "
                + coffee.getString("quantity") + " " + coffee.getString("pCost"));
        // A text receipt is parsed directly, so it is not flagged as OCR output.
        assertFalse(card.getBoolean("isOCRed"));
        byte[] png = Base64.decode(card.getString("receiptImg"), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // below the six text lines (24 dots each), the logo's first row: 4 black dots, then white
        assertEquals(Color.BLACK, image.getPixel(0, 6 * 24));
        assertEquals(Color.WHITE, image.getPixel(4, 6 * 24));
        assertNotNull(MySwsService.lastReceipt);

        // The second run uses starMode; its job goes to port 9101 with the star status query.
        new ProxyWorker(context, null, null, null, null).stopWorking();
        shadowOf(getMainLooper()).idle();
        start(context, PrinterStandIn.ADDRESS, true, true, false);
        answer = PosStandIn.print(9101, PosStandIn.STAR_STATUS_QUERY, 9, PosStandIn.star(PosStandIn.CASH_SALE));
        assertEquals(0x23, answer[0]);
        JSONObject cash = receipt(host, 2);
        // Cash sales go up as action type 6, card sales as 4.
        assertEquals("6 540 000124", cash.getString("actionType") + " " + cash.getString("totalAmount") + " " + cash.getString("receipt"));
        assertEquals("Tea", cash.getJSONObject("additionalData").getJSONArray("products").getJSONObject(0).getString("name"));
        assertFalse(cash.has("receiptImg") || cash.getBoolean("isOCRed"));
        // Paper printing was off in both runs, so the printer received no job.
        assertTrue(printer.jobs.isEmpty());
    }

    @Test
    public void proxyForwardsUnchangedAndVirtualPrinterPrintsPaperWhenAsked() throws Exception {
        printer = PrinterStandIn.start();
        // With the virtual-printer flag off, the service passes jobs on to the printer at the
        // given address.
        start(context, PrinterStandIn.ADDRESS, false, false, false);
        byte[] job = PosStandIn.epson(PosStandIn.CARD_SALE, false);
        assertArrayEquals(new byte[]{0x12}, PosStandIn.print(9100, PosStandIn.EPSON_STATUS_QUERY, 1, job));
        await(() -> printer.jobs.size() == 1);
        // The printer must get exactly the bytes the POS wrote: the 3-byte status query first,
        // then the job, unchanged.
        byte[] sent = new byte[3 + job.length];
        System.arraycopy(PosStandIn.EPSON_STATUS_QUERY, 0, sent, 0, 3);
        System.arraycopy(job, 0, sent, 3, job.length);
        assertArrayEquals(sent, printer.jobs.get(0));
        assertEquals("000123", receipt(host, 1).getString("receipt"));

        new ProxyWorker(context, null, null, null, null).stopWorking();
        shadowOf(getMainLooper()).idle();
        // Virtual printer with paper on: the captured job is also printed, byte for byte as sent.
        start(context, PrinterStandIn.ADDRESS, true, false, true);
        PosStandIn.print(9101, null, 0, job);
        await(() -> printer.jobs.size() == 2);
        assertArrayEquals(job, printer.jobs.get(1));
        assertEquals("4", receipt(host, 2).getString("actionType"));
    }

    @Test
    public void unmatchedReceiptGoesAs41WithAttemptsAndExpiredTokenIsRenewed() throws Exception {
        // No printer is started in this test; the virtual printer takes the jobs itself.
        start(context, "127.0.0.1", true, false, false);
        PosStandIn.print(9100, null, 0, PosStandIn.epson("X-REPORT\nTOTAL 0.00\n", false));
        JSONObject report = receipt(host, 1);
        // A receipt that no template matches goes up as action type 41 with amount 0 and its text,
        // minus the trailing newline.
        assertEquals("41 0", report.getString("actionType") + " " + report.getString("totalAmount"));
        assertEquals("X-REPORT\nTOTAL 0.00", report.getString("receipt"));
        // errorReason holds two attempts, and the first names the card-sale template and why it
        // did not match.
        JSONArray attempts = report.getJSONObject("errorReason").getJSONArray("values");
        assertEquals(2, attempts.length());
        JSONObject first = attempts.getJSONObject(0).getJSONObject("nameValuePairs");
        assertEquals("card-sale", first.getString("id"));
        assertTrue(first.getString("reason").startsWith("match not found"));

        // After the host's tokens expire, the next upload still arrives, so the uploader must
        // renew its token.
        host.expireTokens();
        PosStandIn.print(9100, null, 0, PosStandIn.epson(PosStandIn.CARD_SALE, false));
        assertEquals("4", receipt(host, 2).getString("actionType"));
    }

    @Test
    public void imageOnlyReceiptIsReadByOcrAndUnreadableOneGoesAs41() throws Exception {
        start(context, "127.0.0.1", true, false, false);
        // The sale arrives only as an image, and its quantity spacing is changed to 2X and 1 X.
        // OCR must still yield the same products and total.
        PosStandIn.print(9100, null, 0, PosStandIn.epsonImage(PosStandIn.CARD_SALE
                .replace("2 x 2.50", "2X 2.50").replace("1 x 3.20", "1 X 3.20")));
        JSONObject card = receipt(host, 1);
        assertEquals("4 820 000123", card.getString("actionType") + " " + card.getString("totalAmount") + " " + card.getString("receipt"));
        JSONObject additionalData = card.getJSONObject("additionalData");
        assertEquals("Croissant 820", additionalData.getJSONArray("products").getJSONObject(1).getString("name")
                + " " + additionalData.getString("totalPcost"));
        assertTrue(card.has("receiptImg") && card.getBoolean("isOCRed"));

        // 72 × 200 bytes of noise seeded with 7, so every run sends the same unreadable raster.
        byte[] noise = new byte[72 * 200];
        new Random(7).nextBytes(noise);
        PosStandIn.print(9100, null, 0, PosStandIn.epsonRaster(noise, 72));
        JSONObject unreadable = receipt(host, 2);
        // When OCR gives nothing usable, the image still goes up, as action type 41 with amount 0.
        assertEquals("41 0", unreadable.getString("actionType") + " " + unreadable.getString("totalAmount"));
        assertTrue(unreadable.has("receiptImg"));
    }

    @Test
    public void dismissedNotificationIsPostedAgainAndStopEndsTheServiceAndItsWakeLock() throws Exception {
        start(context, "127.0.0.1", true, false, false);
        // The wake lock is taken after the first start; the second start then hits an already
        // running service.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        start(context, "127.0.0.1", true, false, false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1338);
        // Cancelling everything and firing the delete intent acts as a user dismissing the
        // notification, and the service must post id 1338 again.
        manager.cancelAll();
        notification.deleteIntent.send();
        shadowOf(getMainLooper()).idle();
        assertNotNull(shadowOf(manager).getNotification(1338));
        PosStandIn.print(9100, null, 0, PosStandIn.epson(PosStandIn.CARD_SALE, false));
        receipt(host, 1);

        new ProxyWorker(context, null, null, null, null).stopWorking();
        // The service has left the running list right after stopWorking, but removing the
        // notification needs the looper to idle.
        List<ActivityManager.RunningServiceInfo> running = context.getSystemService(ActivityManager.class).getRunningServices(10);
        assertTrue(running.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(1338));
        assertFalse(wakeLock.isHeld());
    }

    /** Uploads go over https to the known hosts only; the proxy's session log tracks both sides. */
    @Test
    public void uploaderNeedsAnHttpsServiceHostAndSessionLogTracksConnections() {
        // An http URL, and an https URL that has the expected host name only in its path, both
        // give status error -2; the https service URL gives 0.
        for (String url : new String[]{"http://api.northwind.example", "https://other.example/x.northwind.example"}) {
            assertEquals(-2, (int) new ProxyWorker(context, new SwsHostParams(url, "secret", "T1", "PC", 978, "en"),
                    null, null, null).getStatus().getError());
        }
        assertEquals(0, (int) new ProxyWorker(context, new SwsHostParams("https://api.northwind.example", "secret", "T1", "PC", 978, "en"),
                null, null, null).getStatus().getError());

        // Disconnect events clear the source and destination flags, and connect events set them.
        EventLog session = new EventLog(1);
        session.record(TransferEvent.DE_DISCONNECT_SRC, null, 0);
        session.record(TransferEvent.DE_DISCONNECT_DST, null, 0);
        assertFalse(session.srcConnected || session.dstConnected);
        session.record(TransferEvent.DE_CONNECT_SRC, null, 0);
        session.record(TransferEvent.DE_CONNECT_DST, null, 0);
        assertTrue(session.srcConnected && session.dstConnected);
    }
}
