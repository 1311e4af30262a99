package com.velnotra.switchpasspos;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.update.AppUpdateManager;
import com.velnotra.switchpasspos.update.AppUpdateMetadata;

/**
 * Saves what a successful initialization tells the terminal, and routes in the one order every
 * gate uses: passive mode first, then cashier login, then home.
 */
public final class InitializationFlowRouter {

    private InitializationFlowRouter() {
    }

    /**
     * Saves the initialization time, the cashiers and passive flags, and the offered app update.
     * No UI: also called from worker threads with an application context.
     */
    public static void applySuccessfulInitializationState(
            Context context,
            LocalDataSource localDataSource,
            InitializationApi.InitializationResult result,
            long nowMs
    ) {
        localDataSource.saveLastInitializationAtMs(nowMs);
        localDataSource.saveCashiersEnabled(result.isCashiersEnabled());
        localDataSource.savePassiveModePending(result.isPassiveMode());
        AppUpdateManager.applyHostMetadata(context, AppUpdateMetadata.fromActionResponse(result.getResponseJson()));
    }

    /**
     * Opens the passive screen, the cashier login or home. Always navigates, so it returns true
     * and the caller finishes.
     */
    public static boolean routeAfterSuccessfulInitialization(
            AppCompatActivity activity,
            LocalDataSource localDataSource,
            long nowMs
    ) {
        if (routePassiveThenCashierIfNeeded(activity, localDataSource, nowMs)) {
            return true;
        }
        BrandHomeRouter.openHomeClearingTask(activity);
        return true;
    }

    /**
     * Opens the passive screen or the cashier login when one is required; false when neither is.
     * Does not finish the caller.
     */
    public static boolean routePassiveThenCashierIfNeeded(Activity activity, LocalDataSource localDataSource, long nowMs) {
        if (BrandCustomization.isPassiveModeEnabled() && localDataSource.loadPassiveModePending()) {
            PassiveModeActivity.open(activity);
            return true;
        }
        if (CashierSessionManager.requiresCashierLogin(localDataSource, nowMs)) {
            CashierSessionManager.openCashierLogin(activity);
            return true;
        }
        return false;
    }

    /** Routes what a post-createtoken initialization found; a null outcome does nothing. */
    public static void routeDeferredInitializationOutcome(
            Activity activity,
            HostSessionManager.PostCreateTokenInitializationOutcome outcome
    ) {
        if (outcome == null) {
            return;
        }
        if (outcome.requiresPassiveMode()) {
            PassiveModeActivity.open(activity);
        } else if (outcome.requiresCashierLogin()) {
            CashierSessionManager.openCashierLogin(activity);
        }
    }
}
