/*
 * Runs the first-launch welcome screen, where the user must tick a terms checkbox before the
 * device is registered with the host. onCreate first lets pending post-registration onboarding
 * resume, then routes away if welcome was already completed, and only otherwise builds the
 * edge-to-edge layout and binds views. Pressing Next reads the hwid on the main thread, calls
 * registerDevice on a worker thread and posts the result back to the UI thread. There a success
 * goes to the onboarding coordinator, a missing token opens the token screen, and anything else
 * shows a five-second error banner.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.settings.AppSettings;

public class WelcomeActivity extends AppCompatActivity {

    private CheckBox acceptTermsCheckbox;
    private Button nextButton;
    private LocalDataSource localDataSource;
    private AppSettings appSettings;
    private View hostRequestLoadingView;
    /**
     * True while registration, or the coordinator's follow-up work, is running; together with the
     * checkbox it decides whether Next is enabled, so a second tap cannot start a parallel
     * request.
     */
    private boolean requestInProgress;
    private TopCountdownBannerController bannerController;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the app's chosen locale before any resource is read,
        // so every getString in this activity uses it.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AarLogger.i("WelcomeActivity onCreate: package=" + getPackageName()
                + ", applicationId=com.velnotra.ecru"
                + ", settingsAsHome=" + BrandCustomization.isSettingsHome());

        localDataSource = LocalDataSource.getLocalDS(this);
        appSettings = new AppSettings(this);

        // The resume check runs before the welcome check so that onboarding interrupted after
        // registration continues rather than being skipped. Both branches return before
        // setContentView, so no views are bound and the view fields stay null.
        if (PostRegistrationOnboardingCoordinator.resumePendingOnboardingIfNeeded(this, localDataSource)) {
            return;
        }

        if (localDataSource.hasCompletedWelcome()) {
            openPostOnboardingEntryScreen();
            return;
        }

        // Content draws behind the system bars with a transparent status bar; light-status-bar
        // appearance is turned off so the bar's icons are drawn light.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (insetsController != null) {
            insetsController.setAppearanceLightStatusBars(false);
        }

        setContentView(R.layout.activity_welcome);

        bindViews();
        bindListeners();
        // Sets Next's initial state to match the checkbox, so it starts dimmed and disabled while
        // the box is unticked.
        syncNextButtonState();
    }

    private void bindViews() {
        acceptTermsCheckbox = findViewById(R.id.checkboxAcceptTerms);
        nextButton = findViewById(R.id.buttonNext);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeWelcomeBanner));
        configureLicensePrompt();
    }

    private void bindListeners() {
        acceptTermsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> syncNextButtonState());

        nextButton.setOnClickListener(v -> onNextClick());
    }

    private void configureLicensePrompt() {
        TextView textView = findViewById(R.id.textReadLicenseTerms);
        String promptText = getString(R.string.welcome_license_prompt);
        String linkText = getString(R.string.welcome_license_prompt_link_text);
        // When the localized prompt does not contain the link phrase, indexOf returns -1 and the
        // prompt is shown as plain text with no link.
        int linkStart = promptText.indexOf(linkText);
        if (linkStart < 0) {
            textView.setText(promptText);
            return;
        }

        SpannableString spannableString = new SpannableString(promptText);
        int linkEnd = linkStart + linkText.length();
        // The span covers exactly the link phrase; for example, a phrase found at index 10 with
        // length 7 is clickable over characters 10 to 16.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openInfoPage();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(WelcomeActivity.this, R.color.welcome_link));
            }
        }, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
        // LinkMovementMethod is what routes taps to the ClickableSpan; the transparent highlight
        // hides the tint that would otherwise flash on press.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(android.graphics.Color.TRANSPARENT);
    }

    private void syncNextButtonState() {
        boolean enabled = acceptTermsCheckbox.isChecked() && !requestInProgress;
        nextButton.setEnabled(enabled);
        nextButton.setClickable(enabled);
        // setEnabled alone would still leave the button looking active, so it is dimmed to 0.45
        // alpha as well.
        nextButton.setAlpha(enabled ? 1f : 0.45f);
    }

    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        syncNextButtonState();
    }

    private void onNextClick() {
        // Repeats the enable rule so a click that arrives while the box is unticked does nothing.
        if (!acceptTermsCheckbox.isChecked()) {
            return;
        }

        setRequestInProgress(true);
        // The hwid is read before the worker starts, so the thread captures only the resulting
        // string.
        String hwid = appSettings.syncHwid();

        // View changes must happen on the main thread, hence runOnUiThread in both outcomes. Any
        // exception becomes http code 0 with the exception message, which formatApiError shows as
        // the bare message, or as the generic string when the message is null.
        new Thread(() -> {
            try {
                MerchantTerminalApi.RegistrationResult result =
                        MerchantTerminalApi.registerDevice(hwid, null);
                runOnUiThread(() -> handleRegistrationResult(result));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    showErrorBanner(ApiErrorInfo.fromValues(
                            0,
                            e.getMessage(),
                            "",
                            ""));
                });
            }
        }).start();
    }

    private void openInfoPage() {
        ExternalLinkHelper.openUrl(this, "https://brand-info.example");
    }

    private void openBusinessTypeScreen() {
        Intent intent = new Intent(this, BusinessTypeActivity.class);
        intent.putExtra("onboardingSource", "welcome");
        startActivity(intent);
        // Finishing removes welcome from the back stack, so Back does not return to it.
        finish();
    }

    private void openPostOnboardingEntryScreen() {
        // A pending passive mode takes priority over the home screen, but only when the brand
        // enables passive mode.
        if (BrandCustomization.isPassiveModeEnabled() && localDataSource.loadPassiveModePending()) {
            PassiveModeActivity.open(this);
            finish();
            return;
        }

        BrandHomeRouter.openHomeClearingTask(this);
        finish();
    }

    private void openMerchantTokenScreen() {
        // Unlike the other routes, welcome is not finished here, so leaving the token screen comes
        // back to this screen.
        startActivity(new Intent(this, MerchantTokenActivity.class));
    }

    private void handleRegistrationResult(MerchantTerminalApi.RegistrationResult result) {
        // Cleared before branching; on success the coordinator can set it again through the
        // supplied start and stop callbacks while it works.
        setRequestInProgress(false);

        if (result.getType() == MerchantTerminalApi.RegistrationResult.Type.SUCCESS) {
            PostRegistrationOnboardingCoordinator.continueAfterRegistration(
                    this,
                    localDataSource,
                    result.getTerminalCode(),
                    result.getCurrency(),
                    result.getEcruSettings(),
                    result.getAppSettings(),
                    "welcome",
                    () -> setRequestInProgress(true),
                    () -> setRequestInProgress(false),
                    message -> showErrorBanner(ApiErrorInfo.fromValues(0, message, "", "")));
            return;
        }

        if (result.getType() == MerchantTerminalApi.RegistrationResult.Type.MISSING_TOKEN) {
            openMerchantTokenScreen();
            return;
        }

        // A non-blank email is appended in parentheses. For example, code 403, message "Denied"
        // and email "x@y" give "Denied (x@y)", which formatApiError shows as "HTTP 403: Denied
        // (x@y)".
        showErrorBanner(ApiErrorInfo.fromValues(
                result.getHttpCode(),
                result.getEmail() != null && !result.getEmail().trim().isEmpty()
                        ? result.getMessage() + " (" + result.getEmail() + ")"
                        : result.getMessage(),
                result.getErrors(),
                result.getRawBody()));
    }

    private void showErrorBanner(ApiErrorInfo errorInfo) {
        // bannerController stays null when onCreate routed away before bindViews, so errors that
        // arrive then are dropped.
        if (bannerController == null || errorInfo == null) {
            return;
        }

        bannerController.showError(formatApiError(this, errorInfo), 5000L, null);
    }

    /**
     * Examples: code 404 with "Not found" gives "HTTP 404: Not found"; 0 with "Timeout" gives
     * "Timeout"; 500 with a blank message gives "HTTP 500"; 0 with a blank message gives the
     * generic string. The onboarding screens' banners show host errors this way.
     */
    static String formatApiError(Context context, ApiErrorInfo errorInfo) {
        if (errorInfo == null) {
            return context.getString(R.string.unexpected_error_see_logs);
        }

        // A null message counts as empty, and trimming makes a whitespace-only message empty too,
        // so it falls through to the code-only or generic form.
        String message = errorInfo.getMessage() == null ? "" : errorInfo.getMessage().trim();
        if (errorInfo.getHttpCode() > 0 && !message.isEmpty()) {
            return "HTTP " + errorInfo.getHttpCode() + ": " + message;
        }
        if (!message.isEmpty()) {
            return message;
        }
        if (errorInfo.getHttpCode() > 0) {
            return "HTTP " + errorInfo.getHttpCode();
        }
        return context.getString(R.string.unexpected_error_see_logs);
    }
}
