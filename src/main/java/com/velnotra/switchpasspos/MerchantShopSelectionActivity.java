/*
 * Shows a list of shops parsed from the shopsJson extra and lets the user choose one. showShops
 * rebuilds the list of cards and keeps the earlier choice by id. A card tap sets selectedShop and
 * restyles every card. Update and Continue each run their API call on a new thread and post the
 * outcome back with runOnUiThread. requestInProgress, shown through the loading view and the
 * Continue button, stops a second request from starting while one runs. A successful registration
 * saves the shop and hands off to PostRegistrationOnboardingCoordinator; any other outcome goes to
 * the banner through WelcomeActivity.formatApiError.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.MerchantShop;
import com.velnotra.switchpasspos.network.MerchantShopsApi;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The merchant's shops (extras "hwid", "token", "shopsJson" from MerchantTokenActivity): pick
 * one, or reload the list with Update. Continue registers the device for the chosen shop, saves
 * the shop and goes on with onboarding.
 */
public class MerchantShopSelectionActivity extends AppCompatActivity {

    private LocalDataSource localDataSource;
    private TopCountdownBannerController bannerController;
    private View hostRequestLoadingView;
    private LinearLayout shopList;
    private TextView noShopsText;
    private Button continueButton;
    private String hwid;
    private String token;
    /**
     * Kept in the same order as the cards in shopList; the card click handler relies on child
     * index i matching shops.get(i).
     */
    private List<MerchantShop> shops = new ArrayList<>();
    /**
     * Compared by reference in syncCardBackground, so it must be an instance from the current
     * shops list.
     */
    private MerchantShop selectedShop;
    private boolean requestInProgress;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_shop_selection);

        localDataSource = LocalDataSource.getLocalDS(this);
        // hwid and token are passed unchanged to both loadShops and registerDevice.
        hwid = getIntent().getStringExtra("hwid");
        token = getIntent().getStringExtra("token");
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeShopSelectionBanner));
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        shopList = findViewById(R.id.layoutShopList);
        noShopsText = findViewById(R.id.textNoShopsFound);
        continueButton = findViewById(R.id.buttonContinueShopSelection);

        findViewById(R.id.buttonBack).setOnClickListener(v -> finish());
        findViewById(R.id.buttonUpdateShops).setOnClickListener(v -> onUpdateClick());
        continueButton.setOnClickListener(v -> onContinueClick());

        showShops(MerchantShop.fromJsonArray(getIntent().getStringExtra("shopsJson")));
    }

    /** A shop chosen before stays chosen when the new list still has it. */
    private void showShops(List<MerchantShop> newShops) {
        shops = newShops;
        // The match is by id, and the new list's instance takes the place of the old one. For
        // example, a previous choice with id "7" stays chosen if the reloaded list has id "7";
        // otherwise the choice becomes null and Continue is disabled. The loop does not break, so
        // if ids repeat, the last one wins.
        MerchantShop previous = selectedShop;
        selectedShop = null;
        for (MerchantShop shop : shops) {
            if (previous != null && previous.getId().equals(shop.getId())) {
                selectedShop = shop;
            }
        }
        // Cards are rebuilt from scratch in list order, which keeps child indices aligned with
        // shops.
        shopList.removeAllViews();
        for (MerchantShop shop : shops) {
            shopList.addView(createShopCard(shop));
        }
        noShopsText.setVisibility(shops.isEmpty() ? View.VISIBLE : View.GONE);
        syncContinueButtonState();
    }

    /** A card shows the name and, on a second line, the address. */
    private View createShopCard(MerchantShop shop) {
        TextView card = new TextView(this);
        // With an empty address the card shows only the name, with no blank second line.
        card.setText(shop.getAddress().isEmpty() ? shop.getName() : shop.getName() + "\n" + shop.getAddress());
        card.setTextColor(ContextCompat.getColor(this, R.color.app_text_primary));
        card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 16 dp in pixels; at density 2.0 this gives 32 px of padding and a 16 px gap below each
        // card.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = padding / 2;
        card.setLayoutParams(params);
        card.setOnClickListener(v -> {
            selectedShop = shop;
            // Every card is restyled, so the previously chosen card loses its highlight.
            for (int i = 0; i < shopList.getChildCount(); i++) {
                syncCardBackground(shopList.getChildAt(i), shops.get(i));
            }
            syncContinueButtonState();
        });
        syncCardBackground(card, shop);
        return card;
    }

    private void syncCardBackground(View card, MerchantShop shop) {
        // Reference equality, which is why showShops swaps in the new list's instance.
        boolean selected = shop == selectedShop;
        card.setSelected(selected);
        card.setBackground(selected ? ContextCompat.getDrawable(this, R.drawable.bg_shop_selection_card_selected) : null);
    }

    private void syncContinueButtonState() {
        // Continue works only with a chosen shop and no request running; when disabled it is
        // dimmed to 45% alpha.
        boolean enabled = selectedShop != null && !requestInProgress;
        continueButton.setEnabled(enabled);
        continueButton.setAlpha(enabled ? 1f : 0.45f);
    }

    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        syncContinueButtonState();
    }

    private void onUpdateClick() {
        if (requestInProgress) {
            return;
        }
        setRequestInProgress(true);
        // The network call runs off the UI thread, and every view update is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                MerchantShopsApi.ShopsResult result = MerchantShopsApi.loadShops(hwid, token);
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    if (result.getType() == MerchantShopsApi.ShopsResult.Type.SUCCESS) {
                        showShops(result.getShops());
                        return;
                    }
                    // A failed load leaves the current list and choice unchanged and shows the
                    // host's code, message, errors and body.
                    showErrorBanner(ApiErrorInfo.fromValues(
                            result.getHttpCode(), result.getMessage(), result.getErrors(), result.getRawBody()));
                });
            } catch (Exception e) {
                // A thrown exception has no HTTP data, so code 0 and empty errors and body are
                // passed.
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    showErrorBanner(ApiErrorInfo.fromValues(0, e.getMessage(), "", ""));
                });
            }
        }).start();
    }

    private void onContinueClick() {
        // The shop is captured now, so a card tapped during the request cannot change which shop
        // is registered and saved.
        MerchantShop shop = selectedShop;
        if (shop == null || requestInProgress) {
            return;
        }
        setRequestInProgress(true);
        new Thread(() -> {
            try {
                MerchantTerminalApi.RegistrationResult result =
                        MerchantTerminalApi.registerDevice(hwid, token, shop.getId());
                runOnUiThread(() -> handleRegistrationResult(shop, result));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    showErrorBanner(ApiErrorInfo.fromValues(0, e.getMessage(), "", ""));
                });
            }
        }).start();
    }

    private void handleRegistrationResult(MerchantShop shop, MerchantTerminalApi.RegistrationResult result) {
        // Cleared before branching; the coordinator can set it again through the callbacks it is
        // given.
        setRequestInProgress(false);

        if (result.getType() == MerchantTerminalApi.RegistrationResult.Type.SUCCESS) {
            // The shop is stored only after the host confirms registration.
            localDataSource.saveMerchantShop(shop.getId(), shop.getName(), shop.getAddress());
            PostRegistrationOnboardingCoordinator.continueAfterRegistration(
                    this,
                    localDataSource,
                    result.getTerminalCode(),
                    result.getCurrency(),
                    result.getEcruSettings(),
                    result.getAppSettings(),
                    "merchantToken",
                    () -> setRequestInProgress(true),
                    () -> setRequestInProgress(false),
                    message -> showErrorBanner(ApiErrorInfo.fromValues(0, message, "", "")));
            return;
        }

        // A non-blank email is added in parentheses: message "M" with email "E" shows "M (E)".
        showErrorBanner(ApiErrorInfo.fromValues(
                result.getHttpCode(),
                result.getEmail() != null && !result.getEmail().trim().isEmpty()
                        ? result.getMessage() + " (" + result.getEmail() + ")"
                        : result.getMessage(),
                result.getErrors(),
                result.getRawBody()));
    }

    private void showErrorBanner(ApiErrorInfo errorInfo) {
        bannerController.showError(WelcomeActivity.formatApiError(this, errorInfo), 5000L, null);
    }
}
