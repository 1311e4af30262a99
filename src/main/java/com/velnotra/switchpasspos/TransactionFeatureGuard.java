/*
 * Sends the user to the brand home screen and closes the calling activity when transactions are
 * turned off for the brand.
 */
package com.velnotra.switchpasspos;

import android.app.Activity;

import androidx.annotation.NonNull;

public final class TransactionFeatureGuard {
    private TransactionFeatureGuard() {
    }

    /**
     * Returns true when it redirected, so the caller should stop its own setup.
     */
    public static boolean redirectToHomeIfTransactionsDisabled(@NonNull Activity activity) {
        if (BrandCustomization.isTransactionsEnabled()) {
            return false;
        }

        BrandHomeRouter.openHomeClearingTask(activity);
        activity.finish();
        return true;
    }
}
