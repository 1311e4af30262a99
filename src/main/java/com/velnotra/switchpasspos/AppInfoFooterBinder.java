/*
 * Fills an info footer's label/value rows from LocalDataSource: terminal ID, shop name, app name
 * with a fixed version string, and an optional build row. Each row is found by ID inside the
 * footer and written through bindRow, which skips missing rows and views, so a layout may leave
 * any row out. A non-blank shop name makes its row tappable, and a tap opens a bottom-anchored
 * dialog showing the shop address.
 */
package com.velnotra.switchpasspos;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnotra.switchpasspos.data.LocalDataSource;

public final class AppInfoFooterBinder {

    /**
     * Shown when the stored terminal ID is null or blank.
     */
    private static final String EMPTY_TERMINAL_ID_PLACEHOLDER = "-";

    private AppInfoFooterBinder() {
    }

    /**
     * Here footer is the row itself; bindFullFooter passes in the rowTerminalId child. A null data
     * source gives "", which becomes the placeholder.
     */
    public static void bindTerminalIdOnly(@NonNull Context context,
                                          @Nullable View footer,
                                          @Nullable LocalDataSource localDataSource) {
        String terminalId = localDataSource == null ? "" : localDataSource.loadTerminalId();
        bindRow(context, footer, R.string.terminal_id_label, normalizeTerminalId(terminalId));
    }

    /**
     * Shows the build row by default.
     */
    public static void bindFullFooter(@NonNull Context context,
                                      @Nullable View footer,
                                      @Nullable LocalDataSource localDataSource) {
        bindFullFooter(context, footer, localDataSource, true);
    }

    public static void bindFullFooter(@NonNull Context context,
                                      @Nullable View footer,
                                      @Nullable LocalDataSource localDataSource,
                                      boolean showBuildRow) {
        // Nothing is bound without a footer. Rows looked up below may still be null, and the
        // binders tolerate that.
        if (footer == null || context == null) {
            return;
        }

        bindTerminalIdOnly(context, footer.findViewById(R.id.rowTerminalId), localDataSource);

        View shopRow = footer.findViewById(R.id.rowMerchantShop);
        bindShopRow(context, shopRow, localDataSource);

        View appVersionRow = footer.findViewById(R.id.rowAppVersion);
        // Uses the string overload: the label is the app name and the value is a fixed literal
        // rather than a resource.
        bindRow(appVersionRow, context.getString(R.string.app_name), "v8.4.0");
        if (appVersionRow != null) {
            appVersionRow.setClickable(false);
            appVersionRow.setOnClickListener(null);
        }

        View buildTimestampRow = footer.findViewById(R.id.rowBuildTimestamp);
        if (buildTimestampRow != null) {
            // GONE rather than INVISIBLE, so a hidden build row takes no space; its text is set
            // only when the row is shown.
            buildTimestampRow.setVisibility(showBuildRow ? View.VISIBLE : View.GONE);
            if (showBuildRow) {
                bindRow(context, buildTimestampRow, R.string.build_label, "2026-08-07T19:10:54");
            }
        }
    }

    private static void bindShopRow(@NonNull Context context,
                                    @Nullable View shopRow,
                                    @Nullable LocalDataSource localDataSource) {
        if (shopRow == null) {
            return;
        }

        // A null data source leaves both values empty, which hides the row below.
        String shopName = localDataSource == null ? "" : localDataSource.loadMerchantShopName();
        String shopAddress = localDataSource == null ? "" : localDataSource.loadMerchantShopAddress();

        // A blank name hides the row and drops its listener, so a hidden row keeps no tap handler.
        if (shopName == null || shopName.trim().isEmpty()) {
            shopRow.setVisibility(View.GONE);
            shopRow.setOnClickListener(null);
            return;
        }

        shopRow.setVisibility(View.VISIBLE);
        bindRow(context, shopRow, R.string.shop_label, shopName.trim());
        shopRow.setClickable(true);
        // The name is trimmed for display and for the dialog; the address is passed raw and
        // checked in showShopAddressOverlay.
        shopRow.setOnClickListener(v -> showShopAddressOverlay(context, shopName.trim(), shopAddress));
    }

    /**
     * Trims the value and falls back to the placeholder: "  " gives "-", and " T01 " gives "T01".
     */
    private static String normalizeTerminalId(@Nullable String terminalId) {
        String safeTerminalId = terminalId == null ? "" : terminalId.trim();
        if (safeTerminalId.isEmpty()) {
            return EMPTY_TERMINAL_ID_PLACEHOLDER;
        }
        return safeTerminalId;
    }

    private static void bindRow(@NonNull Context context,
                                @Nullable View row,
                                int labelResId,
                                @Nullable String value) {
        // Returns when context is null, before the label resource is resolved.
        if (context == null) {
            return;
        }
        bindRow(row, context.getString(labelResId), value);
    }

    /**
     * A null label or value becomes empty text, and both are trimmed; a row that lacks one of the
     * two TextViews gets only the other one set.
     */
    private static void bindRow(@Nullable View row,
                                @Nullable String label,
                                @Nullable String value) {
        if (row == null) {
            return;
        }

        TextView labelView = row.findViewById(R.id.textInfoFooterLabel);
        TextView valueView = row.findViewById(R.id.textInfoFooterValue);

        if (labelView != null) {
            labelView.setText(label == null ? "" : label.trim());
        }

        if (valueView != null) {
            valueView.setText(value == null ? "" : value.trim());
        }
    }

    /**
     * Builds the dialog in code: a full-screen translucent frame that dismisses on tap, holding a
     * bottom card with a title, the address and an OK button. If any exception occurs while
     * building or showing it, a short toast of the shop name is shown instead.
     */
    private static void showShopAddressOverlay(@NonNull Context context,
                                               @Nullable String shopName,
                                               @Nullable String shopAddress) {
        try {
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            FrameLayout frame = new FrameLayout(context);
            frame.setBackgroundColor(0x99000000);
            frame.setOnClickListener(v -> dialog.dismiss());

            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(context, 24), dp(context, 22), dp(context, 24), dp(context, 22));
            card.setBackgroundResource(R.drawable.bg_restart_overlay_sheet);
            // Swallow clicks so taps on the sheet do not dismiss the dialog
            card.setOnClickListener(v -> {
            });
            frame.addView(card, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM));

            TextView title = new TextView(context);
            // A blank name falls back to the shop label text, and a blank address falls back to
            // the unavailable text below.
            title.setText(shopName == null || shopName.trim().isEmpty()
                    ? context.getString(R.string.shop_label)
                    : shopName.trim());
            title.setTextColor(context.getColor(R.color.app_text_primary));
            title.setTextSize(20);
            title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
            card.addView(title);

            TextView address = new TextView(context);
            address.setText(shopAddress == null || shopAddress.trim().isEmpty()
                    ? context.getString(R.string.shop_address_unavailable)
                    : shopAddress.trim());
            address.setTextColor(context.getColor(R.color.app_text_secondary));
            address.setTextSize(15);
            address.setPadding(0, dp(context, 12), 0, 0);
            card.addView(address);

            Button ok = new Button(context);
            ok.setText(R.string.ok);
            ok.setAllCaps(false);
            ok.setTextColor(context.getColor(R.color.app_surface));
            ok.setTextSize(15);
            ok.setBackgroundResource(R.drawable.bg_register_button);
            ok.setOnClickListener(v -> dialog.dismiss());
            LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 52));
            buttonLp.setMargins(0, dp(context, 22), 0, 0);
            card.addView(ok, buttonLp);

            dialog.setContentView(frame);
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the frame's own translucent colour fill the
                // screen.
                window.setBackgroundDrawable(new ColorDrawable(0));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            dialog.show();
            // The full-screen layout is applied again after show(), to the window as it is once
            // shown.
            Window shownWindow = dialog.getWindow();
            if (shownWindow != null) {
                shownWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } catch (Exception ignored) {
            // A null name gives an empty toast.
            Toast.makeText(context, shopName == null ? "" : shopName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels with rounding: 24 at density 2.0 gives 48, and 22 at density 1.5 gives
     * 33.
     */
    private static int dp(@NonNull Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
