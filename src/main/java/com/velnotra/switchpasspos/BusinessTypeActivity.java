/*
 * Keeps one on-screen choice, shopSelected, which starts from the stored business type and changes
 * only through select, so the two cards and their radio images always agree. Finish setup or Save
 * goes through onFinishClick, which branches on settingsEditMode. In onboarding it saves at once
 * and hands off to OnboardingFinalizer. In Settings a changed choice opens the restart overlay,
 * whose Restart now button leads to saveAndRestart and whose dismiss button puts the stored choice
 * back. requestInProgress is switched only by the callbacks given to finalizeSetup, and it blocks
 * further taps while that request runs.
 */
package com.velnotra.switchpasspos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncManager;
import com.velnotra.switchpasspos.locale.LocaleManager;

/**
 * Shop or restaurant/fuel. In onboarding (extra "onboardingSource") Finish setup saves the choice
 * and completes onboarding, initializing first when onboarding has no successful initialization
 * yet. From Settings (extra "settingsEditMode") Save asks to restart the app with the new
 * interface; only then is the change saved and synced to the host.
 */
public class BusinessTypeActivity extends AppCompatActivity {

    private LocalDataSource localDataSource;
    private TopCountdownBannerController bannerController;
    private View hostRequestLoadingView;
    private View restartOverlay;
    private Button finishButton;
    private boolean settingsEditMode;
    /**
     * The unsaved on-screen choice; it can differ from the stored type until Save or Finish setup.
     */
    private boolean shopSelected;
    /**
     * True only between the start and end callbacks of finalizeSetup.
     */
    private boolean requestInProgress;

    /** Callers finish themselves. */
    public static void openForOnboarding(Activity activity, String onboardingSource) {
        // No settingsEditMode extra is put, so onCreate reads false and takes the onboarding path
        // with the Finish setup label.
        Intent intent = new Intent(activity, BusinessTypeActivity.class);
        intent.putExtra("onboardingSource", onboardingSource);
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_type);

        localDataSource = LocalDataSource.getLocalDS(this);
        settingsEditMode = getIntent().getBooleanExtra("settingsEditMode", false);
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeBusinessTypeBanner));
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        restartOverlay = findViewById(R.id.layoutRestartOverlay);
        finishButton = findViewById(R.id.buttonFinishSetup);
        finishButton.setText(settingsEditMode ? R.string.save : R.string.finish_setup);

        findViewById(R.id.buttonBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.cardShop).setOnClickListener(v -> select(true));
        findViewById(R.id.cardRestaurantFuel).setOnClickListener(v -> select(false));
        finishButton.setOnClickListener(v -> onFinishClick());
        findViewById(R.id.buttonRestartNow).setOnClickListener(v -> saveAndRestart());
        // Dismissing puts back the stored choice, so a later Save sees no change and just
        // finishes.
        findViewById(R.id.buttonDismissRestart).setOnClickListener(v -> {
            restartOverlay.setVisibility(View.GONE);
            select(localDataSource.isShopBusinessType());
        });

        // In Settings this makes an untouched Save equal to the stored type, which finishes
        // without the overlay.
        select(localDataSource.isShopBusinessType());
    }

    @Override
    public void onBackPressed() {
        // Back closes the restart overlay first; only a second press leaves the screen.
        if (restartOverlay.getVisibility() == View.VISIBLE) {
            restartOverlay.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    private void select(boolean shop) {
        shopSelected = shop;
        findViewById(R.id.cardShop).setSelected(shop);
        findViewById(R.id.cardRestaurantFuel).setSelected(!shop);
        ((ImageView) findViewById(R.id.radioShop))
                .setImageResource(shop ? R.drawable.bg_radio_checked : R.drawable.bg_radio_unchecked);
        ((ImageView) findViewById(R.id.radioRestaurantFuel))
                .setImageResource(shop ? R.drawable.bg_radio_unchecked : R.drawable.bg_radio_checked);
    }

    private void onFinishClick() {
        // Ignores taps while finalizeSetup's request is running.
        if (requestInProgress) {
            return;
        }
        if (settingsEditMode) {
            // An unchanged choice needs no restart.
            if (shopSelected == localDataSource.isShopBusinessType()) {
                finish();
                return;
            }
            restartOverlay.setVisibility(View.VISIBLE);
            return;
        }

        // Saved before either finalize path, so both find the new choice stored.
        localDataSource.saveBusinessType(shopSelected);
        // With initialization already satisfied, setup completes without another host request.
        if (localDataSource.loadOnboardingInitializationSatisfied()) {
            OnboardingFinalizer.finalizeSetupWithoutInitialization(this, localDataSource);
            return;
        }
        // The callbacks show and hide the loading view and disable the button, and errors appear
        // in the banner for 5000 ms.
        OnboardingFinalizer.finalizeSetup(
                this,
                localDataSource,
                () -> setRequestInProgress(true),
                () -> setRequestInProgress(false),
                message -> bannerController.showError(message, 5000L, null));
    }

    /** Home reads the business type when it is created, so it is opened anew. */
    private void saveAndRestart() {
        // Save, then queue the host sync, then open Home on a cleared task; this screen finishes
        // last.
        localDataSource.saveBusinessType(shopSelected);
        EcruSettingsSyncManager.queueModify(this);
        BrandHomeRouter.openHomeClearingTask(this);
        finish();
    }

    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        // The button stays disabled as long as the loading view is showing.
        finishButton.setEnabled(!inProgress);
    }
}
