/*
 * Stores the terminal's settings, identity, session and onboarding state as key-value pairs in two
 * private SharedPreferences files, reached through one lazily built shared instance. Each setting
 * has a save and load pair, and every read uses the local file. The printer address, terminal id
 * and three printer flags are also written to the second file. Unset strings read as an empty
 * string, most booleans as false and timestamps as 0. Some strings are trimmed, or have null
 * replaced by an empty string, on save. Writes use apply(), which updates the in-memory values at
 * once and writes to disk in the background, so a load right after a save already sees the new
 * value.
 */
package com.velnotra.switchpasspos.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnotra.switchpasspos.BrandCustomization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public final class LocalDataSource {

    /**
     * Name of the file behind prefs, which holds every key this class reads.
     */
    private static final String PREFS = "sws_local_ds";
    private static final String AAR_PREFS = "PreferencesSwSPOS";

    private static final String KEY_PRINTER_IP = "velnoTraPrinterAddr";
    private static final String KEY_TID = "SwSTerminalID";
    private static final String KEY_HWID = "hwid";
    private static final String KEY_MERCHANT_TOKEN = "token";
    private static final String KEY_MERCHANT_SHOP_ID = "merchantShopId";
    private static final String KEY_MERCHANT_SHOP_NAME = "merchantShopName";
    private static final String KEY_MERCHANT_SHOP_ADDRESS = "merchantShopAddress";
    private static final String KEY_HOST_SESSION_TOKEN = "hostSessionToken";
    private static final String KEY_HOST_SESSION_TERMINAL_ID = "hostSessionTerminalId";
    private static final String KEY_TERMINAL_CURRENCY = "terminalCurrency";
    private static final String KEY_PROXY_MODE = "SwSProxyMode";
    private static final String KEY_PRINTER_TYPE = "SwSPrinterType";
    private static final String KEY_PAPER_MODE = "SwSPrintPaper";
    private static final String KEY_ECRU_SERVICE_ENABLED = "ecruServiceEnabled";
    private static final String KEY_VENDOR_AUTOSTART_CONFIRMED = "vendorAutostartConfirmed";
    private static final String KEY_LOCK_IN_RECENTS_CONFIRMED = "lockInRecentsConfirmed";
    private static final String KEY_AUTOSTART_APPROVED = "autostartApproved";
    private static final String KEY_BUSINESS_TYPE = "businessType";
    private static final String KEY_PENDING_BATTERY_OPTIMIZATION_RESULT = "pendingBatteryOptimizationResult";
    private static final String KEY_UI_LANGUAGE = "uiLanguage";
    private static final String KEY_WELCOME_COMPLETED = "welcomeCompleted";
    private static final String KEY_CASHIERS_ENABLED = "cashiersEnabled";
    private static final String KEY_CASHIER_ID = "cashierId";
    private static final String KEY_CASHIER_EMAIL = "cashierEmail";
    private static final String KEY_CASHIER_EXPIRES_AT_MS = "cashierExpiresAtMs";
    private static final String KEY_LAST_INITIALIZATION_AT_MS = "lastInitializationAtMs";
    private static final String KEY_LAST_INITIALIZATION_ATTEMPT_AT_MS = "lastInitializationAttemptAtMs";
    private static final String KEY_RECENT_CASHIER_EMAILS = "recentCashierEmails";
    private static final String KEY_DEBUG_LOG = "debugLog";
    private static final String KEY_PASSIVE_MODE_PENDING = "passiveModePending";
    private static final String KEY_PENDING_ONBOARDING_CONTINUATION = "pendingOnboardingContinuation";
    private static final String KEY_PENDING_ONBOARDING_SOURCE = "pendingOnboardingSource";
    private static final String KEY_ONBOARDING_INITIALIZATION_SATISFIED = "onboardingInitializationSatisfied";
    private static final String KEY_LAST_FULL_STATUS_SNAPSHOT_SENT_AT_MS = "lastFullStatusSnapshotSentAtMs";

    /**
     * The business type is stored as one of these two strings rather than as a boolean.
     */
    private static final String BUSINESS_TYPE_SHOP = "shop";
    private static final String BUSINESS_TYPE_RESTAURANT_FUEL = "restaurant_fuel";

    private final SharedPreferences prefs;
    private final SharedPreferences aarPrefs;

    /**
     * Created on the first getLocalDS call and kept for the life of the process; guarded by the
     * synchronized accessor.
     */
    private static LocalDataSource instance;

    private LocalDataSource(Context context) {
        // Using the application context keeps the singleton from holding on to whichever Activity
        // or Service first asked for it.
        Context appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.aarPrefs = appContext.getSharedPreferences(AAR_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized LocalDataSource getLocalDS(Context context) {
        if (instance == null) {
            instance = new LocalDataSource(context);
        }
        return instance;
    }

    /**
     * Builds a fresh LocalDS snapshot on each call, so later saves do not change a snapshot
     * already returned.
     */
    public LocalDS load() {
        LocalDS ds = new LocalDS();
        ds.setPrinterIp(prefs.getString(KEY_PRINTER_IP, ""));
        ds.setTerminalId(prefs.getString(KEY_TID, ""));
        ds.setHwid(prefs.getString(KEY_HWID, ""));
        ds.setMerchantToken(prefs.getString(KEY_MERCHANT_TOKEN, ""));
        ds.setHostSessionToken(prefs.getString(KEY_HOST_SESSION_TOKEN, ""));
        // Printer mode defaults to true here, matching loadPrinterMode, while the other two
        // printer flags default to false.
        ds.setPrinterMode(prefs.getBoolean(KEY_PROXY_MODE, true));
        ds.setPrinterType(prefs.getBoolean(KEY_PRINTER_TYPE, false));
        ds.setPaperMode(prefs.getBoolean(KEY_PAPER_MODE, false));
        // The ecru and autostart values go through their load methods so the snapshot gets the
        // same brand gate and key fallback as direct callers.
        ds.setEcruServiceEnabled(loadEcruServiceEnabled());
        ds.setVendorAutostartConfirmed(loadVendorAutostartConfirmed());
        ds.setLockInRecentsConfirmed(loadLockInRecentsConfirmed());
        // The raw stored string is passed on, defaulting to the shop value; the restaurant/fuel
        // override applied in isShopBusinessType is not applied here.
        ds.setBusinessType(prefs.getString(KEY_BUSINESS_TYPE, BUSINESS_TYPE_SHOP));
        return ds;
    }

    /**
     * The printer address, terminal id, printer mode, printer type and paper mode are written to
     * both stores. All reads use the local store only, so the second store is a copy kept for its
     * other readers. The two apply() calls are separate edits, so neither store waits for the
     * other.
     */
    public void savePrinterIp(String ip) {
        prefs.edit().putString(KEY_PRINTER_IP, ip).apply();
        aarPrefs.edit().putString(KEY_PRINTER_IP, ip).apply();
    }

    public void saveTerminalId(String tid) {
        prefs.edit().putString(KEY_TID, tid).apply();
        aarPrefs.edit().putString(KEY_TID, tid).apply();
    }

    public void saveHwid(String hwid) {
        prefs.edit().putString(KEY_HWID, hwid).apply();
    }

    public String loadHwid() {
        return prefs.getString(KEY_HWID, "");
    }

    public void saveMerchantToken(String token) {
        prefs.edit().putString(KEY_MERCHANT_TOKEN, token).apply();
    }

    public String loadMerchantToken() {
        return prefs.getString(KEY_MERCHANT_TOKEN, "");
    }

    /**
     * All three fields go into one edit, so they are stored together. A null argument becomes an
     * empty string, and the others are trimmed.
     */
    public void saveMerchantShop(String shopId, String shopName, String shopAddress) {
        prefs.edit()
                .putString(KEY_MERCHANT_SHOP_ID, shopId == null ? "" : shopId.trim())
                .putString(KEY_MERCHANT_SHOP_NAME, shopName == null ? "" : shopName.trim())
                .putString(KEY_MERCHANT_SHOP_ADDRESS, shopAddress == null ? "" : shopAddress.trim())
                .apply();
    }

    public void clearMerchantShop() {
        prefs.edit()
                .remove(KEY_MERCHANT_SHOP_ID)
                .remove(KEY_MERCHANT_SHOP_NAME)
                .remove(KEY_MERCHANT_SHOP_ADDRESS)
                .apply();
    }

    public String loadMerchantShopId() {
        return prefs.getString(KEY_MERCHANT_SHOP_ID, "");
    }

    public String loadMerchantShopName() {
        return prefs.getString(KEY_MERCHANT_SHOP_NAME, "");
    }

    public String loadMerchantShopAddress() {
        return prefs.getString(KEY_MERCHANT_SHOP_ADDRESS, "");
    }

    public void saveHostSessionToken(String token) {
        prefs.edit().putString(KEY_HOST_SESSION_TOKEN, token).apply();
    }

    public String loadHostSessionToken() {
        return prefs.getString(KEY_HOST_SESSION_TOKEN, "");
    }

    public void saveHostSessionTerminalId(String terminalId) {
        // The terminal id is trimmed and null becomes empty, unlike the session token above, which
        // is stored exactly as given.
        prefs.edit().putString(KEY_HOST_SESSION_TERMINAL_ID, terminalId == null ? "" : terminalId.trim()).apply();
    }

    public String loadHostSessionTerminalId() {
        return prefs.getString(KEY_HOST_SESSION_TERMINAL_ID, "");
    }

    /**
     * Removes the session token and its terminal id together, so both then read back as empty
     * strings.
     */
    public void clearHostSessionToken() {
        prefs.edit().remove(KEY_HOST_SESSION_TOKEN).remove(KEY_HOST_SESSION_TERMINAL_ID).apply();
    }

    public void saveTerminalCurrency(String currency) {
        prefs.edit().putString(KEY_TERMINAL_CURRENCY, currency == null ? "" : currency.trim()).apply();
    }

    public String loadTerminalCurrency() {
        return prefs.getString(KEY_TERMINAL_CURRENCY, "");
    }

    public void savePrinterMode(boolean enabled) {
        prefs.edit().putBoolean(KEY_PROXY_MODE, enabled).apply();
        aarPrefs.edit().putBoolean(KEY_PROXY_MODE, enabled).apply();
    }

    public void savePrinterType(boolean starPrinter) {
        prefs.edit().putBoolean(KEY_PRINTER_TYPE, starPrinter).apply();
        aarPrefs.edit().putBoolean(KEY_PRINTER_TYPE, starPrinter).apply();
    }

    public void savePaperMode(boolean isPaper) {
        prefs.edit().putBoolean(KEY_PAPER_MODE, isPaper).apply();
        aarPrefs.edit().putBoolean(KEY_PAPER_MODE, isPaper).apply();
    }

    /**
     * Printer mode defaults to true when unset. The printer type and paper mode flags default to
     * false.
     */
    public boolean loadPrinterMode() {
        return prefs.getBoolean(KEY_PROXY_MODE, true);
    }

    public boolean loadPrinterType() {
        return prefs.getBoolean(KEY_PRINTER_TYPE, false);
    }

    public boolean loadPaperMode() {
        return prefs.getBoolean(KEY_PAPER_MODE, false);
    }

    public void saveEcruServiceEnabled(boolean enabled) {
        // When the brand disables printing, false is stored whatever the caller passed.
        prefs.edit().putBoolean(KEY_ECRU_SERVICE_ENABLED, BrandCustomization.isPrintingEnabled() && enabled).apply();
    }

    public boolean loadEcruServiceEnabled() {
        // Also gated on read, so a true stored while printing was enabled reads as false once the
        // brand disables it.
        return BrandCustomization.isPrintingEnabled() && prefs.getBoolean(KEY_ECRU_SERVICE_ENABLED, false);
    }

    public String loadPrinterIp() {
        return prefs.getString(KEY_PRINTER_IP, "");
    }

    public String loadTerminalId() {
        return prefs.getString(KEY_TID, "");
    }

    /**
     * Both the current and the older autostart key get the same value, so either load path gives
     * the same answer.
     */
    public void saveVendorAutostartConfirmed(boolean confirmed) {
        prefs.edit()
                .putBoolean(KEY_VENDOR_AUTOSTART_CONFIRMED, confirmed)
                .putBoolean(KEY_AUTOSTART_APPROVED, confirmed)
                .apply();
    }

    public boolean loadVendorAutostartConfirmed() {
        // The older key is read only when the current one has never been written, e.g. current key
        // absent and older key true gives true.
        if (prefs.contains(KEY_VENDOR_AUTOSTART_CONFIRMED)) {
            return prefs.getBoolean(KEY_VENDOR_AUTOSTART_CONFIRMED, false);
        }
        return prefs.getBoolean(KEY_AUTOSTART_APPROVED, false);
    }

    public void saveLockInRecentsConfirmed(boolean confirmed) {
        prefs.edit().putBoolean(KEY_LOCK_IN_RECENTS_CONFIRMED, confirmed).apply();
    }

    public boolean loadLockInRecentsConfirmed() {
        return prefs.getBoolean(KEY_LOCK_IN_RECENTS_CONFIRMED, false);
    }

    public void savePendingBatteryOptimizationResult(boolean pending) {
        prefs.edit().putBoolean(KEY_PENDING_BATTERY_OPTIMIZATION_RESULT, pending).apply();
    }

    public boolean loadPendingBatteryOptimizationResult() {
        return prefs.getBoolean(KEY_PENDING_BATTERY_OPTIMIZATION_RESULT, false);
    }

    public void saveBusinessType(boolean isShop) {
        String type;
        // A brand that forces restaurant/fuel always stores that type and ignores isShop.
        if (BrandCustomization.isRestaurantFuelForced()) {
            type = BUSINESS_TYPE_RESTAURANT_FUEL;
        } else {
            type = isShop ? BUSINESS_TYPE_SHOP : BUSINESS_TYPE_RESTAURANT_FUEL;
        }
        prefs.edit().putString(KEY_BUSINESS_TYPE, type).apply();
    }

    public boolean isShopBusinessType() {
        if (BrandCustomization.isRestaurantFuelForced()) {
            return false;
        }
        // An unset type counts as shop, so a fresh install returns true unless the brand forces
        // restaurant/fuel.
        return BUSINESS_TYPE_SHOP.equals(prefs.getString(KEY_BUSINESS_TYPE, BUSINESS_TYPE_SHOP));
    }

    public void saveUiLanguage(String languageTag) {
        // A null or blank tag removes the key rather than storing an empty value; loadUiLanguage
        // then returns an empty string either way.
        String normalized = languageTag == null ? "" : languageTag.trim();
        if (normalized.isEmpty()) {
            prefs.edit().remove(KEY_UI_LANGUAGE).apply();
        } else {
            prefs.edit().putString(KEY_UI_LANGUAGE, normalized).apply();
        }
    }

    public String loadUiLanguage() {
        return prefs.getString(KEY_UI_LANGUAGE, "");
    }

    public boolean hasCompletedWelcome() {
        return prefs.getBoolean(KEY_WELCOME_COMPLETED, false);
    }

    public void setWelcomeCompleted(boolean completed) {
        prefs.edit().putBoolean(KEY_WELCOME_COMPLETED, completed).apply();
    }

    public void saveCashiersEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_CASHIERS_ENABLED, enabled).apply();
    }

    public boolean loadCashiersEnabled() {
        return prefs.getBoolean(KEY_CASHIERS_ENABLED, false);
    }

    /**
     * Null id or email becomes an empty string. The expiry is stored as given;
     * loadCashierExpiresAtMs returns 0 when it was never saved.
     */
    public void saveCashierSession(String cashierId, String cashierEmail, long expiresAtMs) {
        prefs.edit()
                .putString(KEY_CASHIER_ID, cashierId == null ? "" : cashierId)
                .putString(KEY_CASHIER_EMAIL, cashierEmail == null ? "" : cashierEmail)
                .putLong(KEY_CASHIER_EXPIRES_AT_MS, expiresAtMs)
                .apply();
    }

    public String loadCashierId() {
        return prefs.getString(KEY_CASHIER_ID, "");
    }

    public String loadCashierEmail() {
        return prefs.getString(KEY_CASHIER_EMAIL, "");
    }

    public long loadCashierExpiresAtMs() {
        return prefs.getLong(KEY_CASHIER_EXPIRES_AT_MS, 0L);
    }

    /**
     * Blanks the id and zeroes the expiry but leaves the stored cashier email in place, so
     * loadCashierEmail still returns the last one.
     */
    public void clearCashierSession() {
        prefs.edit()
                .putString(KEY_CASHIER_ID, "")
                .putLong(KEY_CASHIER_EXPIRES_AT_MS, 0L)
                .apply();
    }

    /**
     * The initialization timestamps and the snapshot timestamp below read as 0 until first saved.
     */
    public void saveLastInitializationAtMs(long value) {
        prefs.edit().putLong(KEY_LAST_INITIALIZATION_AT_MS, value).apply();
    }

    public long loadLastInitializationAtMs() {
        return prefs.getLong(KEY_LAST_INITIALIZATION_AT_MS, 0L);
    }

    public void saveLastInitializationAttemptAtMs(long value) {
        prefs.edit().putLong(KEY_LAST_INITIALIZATION_ATTEMPT_AT_MS, value).apply();
    }

    public long loadLastInitializationAttemptAtMs() {
        return prefs.getLong(KEY_LAST_INITIALIZATION_ATTEMPT_AT_MS, 0L);
    }

    public void savePassiveModePending(boolean pending) {
        prefs.edit().putBoolean(KEY_PASSIVE_MODE_PENDING, pending).apply();
    }

    public boolean loadPassiveModePending() {
        return prefs.getBoolean(KEY_PASSIVE_MODE_PENDING, false);
    }

    /**
     * Null becomes an empty string and other values are trimmed, so the load returns an empty
     * string both when nothing is pending and when an empty value was saved.
     */
    public void savePendingOnboardingContinuation(String value) {
        prefs.edit()
                .putString(KEY_PENDING_ONBOARDING_CONTINUATION, value == null ? "" : value.trim())
                .apply();
    }

    public String loadPendingOnboardingContinuation() {
        return prefs.getString(KEY_PENDING_ONBOARDING_CONTINUATION, "");
    }

    public void savePendingOnboardingSource(String value) {
        prefs.edit()
                .putString(KEY_PENDING_ONBOARDING_SOURCE, value == null ? "" : value.trim())
                .apply();
    }

    public String loadPendingOnboardingSource() {
        return prefs.getString(KEY_PENDING_ONBOARDING_SOURCE, "");
    }

    public void saveOnboardingInitializationSatisfied(boolean satisfied) {
        prefs.edit()
                .putBoolean(KEY_ONBOARDING_INITIALIZATION_SATISFIED, satisfied)
                .apply();
    }

    public boolean loadOnboardingInitializationSatisfied() {
        return prefs.getBoolean(KEY_ONBOARDING_INITIALIZATION_SATISFIED, false);
    }

    /**
     * Removes the three onboarding keys in one edit, so the continuation, source and satisfied
     * flag reset together.
     */
    public void clearPendingOnboardingState() {
        prefs.edit()
                .remove(KEY_PENDING_ONBOARDING_CONTINUATION)
                .remove(KEY_PENDING_ONBOARDING_SOURCE)
                .remove(KEY_ONBOARDING_INITIALIZATION_SATISFIED)
                .apply();
    }

    /**
     * Blank or null input is ignored and leaves the stored list unchanged.
     */
    public void rememberCashierEmail(String email) {
        String normalized = email == null ? "" : email.trim();
        if (normalized.isEmpty()) {
            return;
        }
        // The new address is added first and the stored ones after it, so it moves to the front.
        // An address that is already present keeps only that front position; for example, stored
        // [b, a] plus a gives [a, b]. The match is exact and case-sensitive after trimming.
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        values.add(normalized);
        values.addAll(loadRecentCashierEmails());
        JSONArray array = new JSONArray();
        int count = 0;
        for (String item : values) {
            // count is checked before the increment, so the loop stops at the eleventh entry and
            // at most 10 addresses are stored.
            if (count++ >= 10) {
                break;
            }
            array.put(item);
        }
        prefs.edit().putString(KEY_RECENT_CASHIER_EMAILS, array.toString()).apply();
    }

    public List<String> loadRecentCashierEmails() {
        List<String> result = new ArrayList<String>();
        String raw = prefs.getString(KEY_RECENT_CASHIER_EMAILS, "");
        // A missing or blank value gives an empty list without parsing.
        if (raw == null || raw.trim().isEmpty()) {
            return result;
        }
        try {
            // If the stored text is not a JSON array, the constructor throws, the exception is
            // swallowed and an empty list is returned. Within a valid array, blank entries and
            // repeats are skipped.
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                String value = array.optString(i, "").trim();
                if (!value.isEmpty() && !result.contains(value)) {
                    result.add(value);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public void saveDebugLog(boolean enabled) {
        prefs.edit().putBoolean(KEY_DEBUG_LOG, enabled).apply();
    }

    public boolean loadDebugLog() {
        return prefs.getBoolean(KEY_DEBUG_LOG, false);
    }

    public void saveLastFullStatusSnapshotSentAtMs(long value) {
        prefs.edit().putLong(KEY_LAST_FULL_STATUS_SNAPSHOT_SENT_AT_MS, value).apply();
    }

    public long loadLastFullStatusSnapshotSentAtMs() {
        return prefs.getLong(KEY_LAST_FULL_STATUS_SNAPSHOT_SENT_AT_MS, 0L);
    }

    /**
     * Removes the local keys in one edit. The hardware id, host session token and terminal id, UI
     * language and debug-log flag are kept, while the merchant token and shop details are removed.
     */
    public void resetToFreshInstallStateKeepTokens() {
        prefs.edit()
                .remove(KEY_PRINTER_IP)
                .remove(KEY_TID)
                .remove(KEY_MERCHANT_TOKEN)
                .remove(KEY_MERCHANT_SHOP_ID)
                .remove(KEY_MERCHANT_SHOP_NAME)
                .remove(KEY_MERCHANT_SHOP_ADDRESS)
                .remove(KEY_TERMINAL_CURRENCY)
                .remove(KEY_PROXY_MODE)
                .remove(KEY_PRINTER_TYPE)
                .remove(KEY_PAPER_MODE)
                .remove(KEY_ECRU_SERVICE_ENABLED)
                .remove(KEY_VENDOR_AUTOSTART_CONFIRMED)
                .remove(KEY_LOCK_IN_RECENTS_CONFIRMED)
                .remove(KEY_AUTOSTART_APPROVED)
                .remove(KEY_BUSINESS_TYPE)
                .remove(KEY_PENDING_BATTERY_OPTIMIZATION_RESULT)
                .remove(KEY_WELCOME_COMPLETED)
                .remove(KEY_CASHIERS_ENABLED)
                .remove(KEY_CASHIER_ID)
                .remove(KEY_CASHIER_EMAIL)
                .remove(KEY_CASHIER_EXPIRES_AT_MS)
                .remove(KEY_LAST_INITIALIZATION_AT_MS)
                .remove(KEY_LAST_INITIALIZATION_ATTEMPT_AT_MS)
                .remove(KEY_RECENT_CASHIER_EMAILS)
                .remove(KEY_PASSIVE_MODE_PENDING)
                .remove(KEY_PENDING_ONBOARDING_CONTINUATION)
                .remove(KEY_PENDING_ONBOARDING_SOURCE)
                .remove(KEY_ONBOARDING_INITIALIZATION_SATISFIED)
                .remove(KEY_LAST_FULL_STATUS_SNAPSHOT_SENT_AT_MS)
                .apply();
        // In the second file, only the five keys that the save methods write there are removed, in
        // its own separate edit.
        aarPrefs.edit()
                .remove(KEY_PRINTER_IP)
                .remove(KEY_TID)
                .remove(KEY_PROXY_MODE)
                .remove(KEY_PRINTER_TYPE)
                .remove(KEY_PAPER_MODE)
                .apply();
    }
}
