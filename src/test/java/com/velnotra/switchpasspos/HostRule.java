package com.velnotra.switchpasspos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;
import com.velnotra.switchpasspos.settings.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.HostStandIn;

/**
 * Test helper: the host stand-in for one test, a device id, and fresh process singletons
 * (LocalDataSource keeps the first Application's preferences otherwise).
 */
public class HostRule extends ExternalResource {
    public static final String MARKET_HALL = "8C4F2A10-5B7E-4D3C-9A61-2E0F7B9C1D35";
    /** No processing partner; has cashier anna@solo-fuel.example / Anna-2024. */
    public static final String SOLO_FUEL = "3D9B7E21-6A4C-4F08-B2D5-91C3E8A0F74B";

    public HostStandIn host;
    public LocalDataSource lds;

    private final String androidId;

    public HostRule(String androidId) {
        this.androidId = androidId;
    }

    @Override
    protected void before() throws Throwable {
        resetLocalDataSource();
        host = HostStandIn.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, androidId);
        lds = LocalDataSource.getLocalDS(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        host.close();
        resetLocalDataSource();
    }

    /** Registers this device with the host (as onboarding does) and saves its terminal id. */
    public String registerDevice(String merchantToken, String shopId) {
        String hwid = new AppSettings(RuntimeEnvironment.getApplication()).syncHwid();
        String terminalId = MerchantTerminalApi.registerDevice(hwid, merchantToken, shopId).getTerminalCode();
        assertFalse(terminalId.isEmpty());
        lds.saveTerminalId(terminalId);
        return terminalId;
    }

    /**
     * Keeps a card sale at the host as the capture library uploads it (ReceiptRequest names), with
     * two products; the caller may add place, cashierID or clientID.
     */
    public JSONObject addSale(String terminalId, String rrn, LocalDateTime created, long amount) throws JSONException {
        JSONArray products = new JSONArray()
                .put(new JSONObject().put("name", "Coffee").put("price", "250").put("quantity", "2000").put("pCost", "500"))
                .put(new JSONObject().put("name", "Sandwich").put("price", String.valueOf(amount - 500))
                        .put("quantity", "1000").put("pCost", String.valueOf(amount - 500)));
        JSONObject sale = new JSONObject().put("actionType", "4").put("terminalID", terminalId).put("currency", "978")
                .put("totalAmount", String.valueOf(amount)).put("rrn", rrn).put("isOCRed", true)
                .put("created", created.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")))
                .put("additionalData", new JSONObject().put("totalPcost", String.valueOf(amount))
                        .put("markupDiscount", "0").put("products", products));
        host.receipts.add(sale);
        return sale;
    }

    /** The last action of this actionType that the host got. */
    public JSONObject lastAction(String actionType) {
        synchronized (host.actions) {
            for (int i = host.actions.size() - 1; i >= 0; i--) {
                if (actionType.equals(host.actions.get(i).optString("actionType"))) {
                    return host.actions.get(i);
                }
            }
        }
        throw new AssertionError("no action " + actionType);
    }

    private static void resetLocalDataSource() {
        try {
            java.lang.reflect.Field instance = LocalDataSource.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Idles the main looper until the condition holds (worker threads post back to it). Real time:
     * Robolectric fakes System.currentTimeMillis and Thread.sleep in the test's own code.
     */
    public static void await(BooleanSupplier condition) {
        Instant end = Instant.now().plusSeconds(10);
        boolean met;
        while (!(met = condition.getAsBoolean()) && Instant.now().isBefore(end)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in 10 s", met);
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent awaitNextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The text of the top banner shown in the activity, or "". */
    public static String bannerText(Activity activity) {
        TextView message = activity.findViewById(R.id.textTopBannerMessage);
        return message == null ? "" : message.getText().toString();
    }
}
