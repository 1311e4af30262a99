/*
 * Static helpers that read cashier and initialization state from LocalDataSource and turn it into
 * decisions. They decide whether the daily initialization is due, how long a retry must wait,
 * whether a cashier session is still valid and whether the login screen must be opened. The
 * cashier checks combine a brand-level gate with the stored cashiers flag, and every time-based
 * method takes the current time as a parameter instead of reading the clock.
 */
package com.velnotra.switchpasspos;

import android.app.Activity;
import android.content.Intent;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

public final class CashierSessionManager {

    /**
     * 24 hours in milliseconds between initializations; after an attempt, the next retry waits the
     * one-hour interval below.
     */
    public static final long INITIALIZATION_INTERVAL_MS = 24L * 60L * 60L * 1_000L;
    public static final long INITIALIZATION_RETRY_INTERVAL_MS = 60L * 60L * 1_000L;

    private CashierSessionManager() {
    }

    public static boolean isCashiersEnabled(LocalDataSource localDataSource) {
        return localDataSource.loadCashiersEnabled();
    }

    public static boolean shouldRunInitialization(LocalDataSource localDataSource, long nowMs) {
        long lastInitializationAtMs = localDataSource.loadLastInitializationAtMs();
        // A stored value of 0 or less counts as never initialized and is due at once; otherwise,
        // for example, last = 1,000 and now = 86,401,000 differ by exactly 86,400,000, which is
        // due.
        return lastInitializationAtMs <= 0L
                || (nowMs - lastInitializationAtMs) >= INITIALIZATION_INTERVAL_MS;
    }

    public static boolean shouldThrottleInitializationRetry(
            LocalDataSource localDataSource,
            long nowMs
    ) {
        return getInitializationRetryDelayMs(localDataSource, nowMs) > 0L;
    }

    public static long getInitializationRetryDelayMs(
            LocalDataSource localDataSource,
            long nowMs
    ) {
        long lastAttemptAtMs = localDataSource.loadLastInitializationAttemptAtMs();
        // With no recorded attempt there is no wait. Otherwise the wait is whatever remains of the
        // hour, floored at 0; for example, an attempt at 10,000,000 checked at 12,000,000 leaves
        // 13,600,000 − 12,000,000 = 1,600,000 ms.
        if (lastAttemptAtMs <= 0L) {
            return 0L;
        }
        long retryAtMs = lastAttemptAtMs + INITIALIZATION_RETRY_INTERVAL_MS;
        return Math.max(0L, retryAtMs - nowMs);
    }

    public static boolean hasValidCashierSession(LocalDataSource localDataSource, long nowMs) {
        // With the gate or the cashiers flag off, the session counts as valid so nothing blocks on
        // login; otherwise a non-blank cashier ID is required and the stored expiry must be
        // strictly after now.
        if (!BrandCustomization.isCashierGateEnabled() || !isCashiersEnabled(localDataSource)) {
            return true;
        }
        String cashierId = localDataSource.loadCashierId().trim();
        if (cashierId.isEmpty()) {
            return false;
        }
        return nowMs < localDataSource.loadCashierExpiresAtMs();
    }

    public static boolean requiresCashierLogin(LocalDataSource localDataSource, long nowMs) {
        // The first two terms repeat the early exit inside hasValidCashierSession, so this is true
        // only when the gate applies and the session is missing or expired.
        return BrandCustomization.isCashierGateEnabled()
                && isCashiersEnabled(localDataSource)
                && !hasValidCashierSession(localDataSource, nowMs);
    }

    public static String resolveCashierId(LocalDataSource localDataSource) {
        // Unlike hasValidCashierSession, this ignores the brand gate. Null comes back both when
        // cashiers are disabled and when the ID is blank, and only the blank case is logged.
        if (!isCashiersEnabled(localDataSource)) {
            return null;
        }
        String cashierId = localDataSource.loadCashierId().trim();
        if (cashierId.isEmpty()) {
            AarLogger.i("cashiers=true but cashierID is missing, " +
                    "the app expects to receive the correct cashierID value");
            return null;
        }
        return cashierId;
    }

    public static void openCashierLogin(Activity activity) {
        // Starts the login screen on top of the caller without clearing the back stack.
        activity.startActivity(new Intent(activity, CashierLoginActivity.class));
    }
}
