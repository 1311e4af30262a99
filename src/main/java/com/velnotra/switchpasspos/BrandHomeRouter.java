package com.velnotra.switchpasspos;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the brand's home screen: Settings when it is the home or the brand has no transactions
 * screen, otherwise MainActivity. Callers finish themselves.
 */
public final class BrandHomeRouter {

    private BrandHomeRouter() {
    }

    /** Starts home as the only screen of a new task. */
    public static void openHomeClearingTask(Activity activity) {
        Intent intent = new Intent().setClassName(activity, homeClassName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /** Returns to the home screen already in the task, closing the screens above it. */
    public static void openHomeFromNestedFlow(Activity activity) {
        Intent intent = new Intent().setClassName(activity, homeClassName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * By name, as the manifest declares them: a brand build may leave either home screen out.
     */
    private static String homeClassName() {
        return BrandCustomization.isSettingsHome() || !BrandCustomization.isTransactionsEnabled()
                ? "com.velnotra.switchpasspos.SettingsActivity"
                : "com.velnotra.switchpasspos.MainActivity";
    }
}
