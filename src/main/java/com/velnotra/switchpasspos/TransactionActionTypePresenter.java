/*
 * Labels a TextView with a transaction action type. Codes "4" and "6" map to string resources with
 * a leading icon scaled into a dp box. Any other value is shown as raw text with all icons
 * cleared.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TransactionActionTypePresenter {
    private static final int ICON_MAX_WIDTH_DP = 12;
    private static final int ICON_MAX_HEIGHT_DP = 10;
    private static final int CASH_ICON_MAX_WIDTH_DP = 18;
    private static final int CASH_ICON_MAX_HEIGHT_DP = 15;
    private static final int ICON_TEXT_PADDING_DP = 4;

    private TransactionActionTypePresenter() {
    }

    /**
     * Code "6" uses the larger 18 x 15 dp box instead of the default 12 x 10 dp. A null view is
     * ignored, and a null type shows as empty text.
     */
    public static void bind(@Nullable TextView view, @Nullable String actionType) {
        if (view == null) {
            return;
        }
        if ("4".equals(actionType)) {
            bindKnownType(view, R.string.action_type_non_cash, R.drawable.cashless);
            return;
        }
        if ("6".equals(actionType)) {
            bindKnownType(view, R.string.action_type_cash, R.drawable.cash, CASH_ICON_MAX_WIDTH_DP, CASH_ICON_MAX_HEIGHT_DP);
            return;
        }
        view.setText(actionType == null ? "" : actionType);
        // Clearing the drawables keeps a reused view from holding the icon of a known type it
        // showed before.
        view.setCompoundDrawablesRelative(null, null, null, null);
    }

    private static void bindKnownType(@NonNull TextView view, int actionTypeRes, int iconRes) {
        bindKnownType(view, actionTypeRes, iconRes, ICON_MAX_WIDTH_DP, ICON_MAX_HEIGHT_DP);
    }

    private static void bindKnownType(@NonNull TextView view,
                                      int actionTypeRes,
                                      int iconRes,
                                      int iconMaxWidthDp,
                                      int iconMaxHeightDp) {
        Context context = view.getContext();
        view.setText(actionTypeRes);

        Drawable icon = context.getDrawable(iconRes);
        // If the drawable is missing, the label stays but any earlier icon is removed.
        if (icon == null) {
            view.setCompoundDrawablesRelative(null, null, null, null);
            return;
        }

        setScaledBounds(context, icon, iconMaxWidthDp, iconMaxHeightDp);
        view.setCompoundDrawablePadding(dpToPx(context, ICON_TEXT_PADDING_DP));
        view.setCompoundDrawablesRelative(icon, null, null, null);
    }

    /**
     * Fits the icon inside the box and keeps its aspect ratio. For example, a 24 x 24 px icon in a
     * 12 x 10 dp box at density 2 (24 x 20 px) gets scale min(1.0, 0.833), so bounds of 20 x 20.
     * An intrinsic size of -1 is clamped to 1.
     */
    private static void setScaledBounds(@NonNull Context context,
                                        @NonNull Drawable icon,
                                        int maxWidthDp,
                                        int maxHeightDp) {
        int maxWidth = dpToPx(context, maxWidthDp);
        int maxHeight = dpToPx(context, maxHeightDp);
        int intrinsicWidth = Math.max(1, icon.getIntrinsicWidth());
        int intrinsicHeight = Math.max(1, icon.getIntrinsicHeight());
        float scale = Math.min(
                maxWidth / (float) intrinsicWidth,
                maxHeight / (float) intrinsicHeight
        );
        int width = Math.max(1, Math.round(intrinsicWidth * scale));
        int height = Math.max(1, Math.round(intrinsicHeight * scale));
        icon.setBounds(0, 0, width, height);
    }

    /**
     * Converts dp to pixels with the display density and rounds to the nearest pixel, so 4 dp at
     * density 1.5 becomes 6.
     */
    private static int dpToPx(@NonNull Context context, int dp) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        ));
    }
}
