/*
 * Collects a merchant token in uppercase-hex 8-4-4-4-12 layout, either typed or read from a QR
 * scan, and uses it to register the device. Typed text passes through an input filter that caps it
 * at 32 hex digits, then through a text watcher that regroups the digits with dashes, saves the
 * value locally and refreshes the button and field background. Registration runs on a worker
 * thread: it loads shops first and, only when that result reports no processing partner, registers
 * the terminal directly. Results come back on the UI thread to open shop selection, continue
 * onboarding or show an error banner, while requestInProgress keeps the register button disabled
 * during the call.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.MerchantShop;
import com.velnotra.switchpasspos.network.MerchantShopsApi;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;
import com.velnotra.switchpasspos.settings.AppSettings;

import java.util.Locale;
import java.util.regex.Pattern;

public class MerchantTokenActivity extends AppCompatActivity {

    /**
     * Matches 36 characters, 32 hex digits plus four dashes; lowercase letters fail, so every
     * input path uppercases before matching.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "^[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}$"
    );

    private LocalDataSource localDataSource;
    private AppSettings appSettings;
    private EditText merchantTokenField;
    private Button registerButton;
    private View hostRequestLoadingView;
    private TopCountdownBannerController bannerController;
    /**
     * True from the start of a register request until its result is handled;
     * updateRegisterButtonState keeps the button disabled meanwhile.
     */
    private boolean requestInProgress;
    /**
     * Set while the watcher rewrites the text itself, so the nested afterTextChanged call returns
     * early instead of formatting again.
     */
    private boolean formattingToken;
    /**
     * When true, the formatter adds no trailing dash, so backspacing over an auto-inserted dash is
     * not immediately undone.
     */
    private boolean lastEditWasDeletion;
    /**
     * Validity after the previous change, so the keyboard is dismissed only on the step from
     * invalid to valid, not on every edit of a valid token.
     */
    private boolean lastTokenWasValid;

    private final ActivityResultLauncher<Intent> qrScanLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled scan, or one returning no data, leaves the field and stored
                        // token untouched.
                        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                            String scanned = result.getData().getStringExtra("scanResult");

                            if (scanned == null) {
                                return;
                            }

                            // Scanned text keeps its own dashes; e.g. a lowercase UUID becomes a
                            // matching uppercase one, while a dashless 32-digit value fails the
                            // pattern.
                            String normalized = normalizeScannedToken(scanned);

                            if (TOKEN_PATTERN.matcher(normalized).matches()) {
                                // setText also runs the filter and the text watcher, which saves
                                // the token; an already valid value comes out of reformatting
                                // unchanged.
                                merchantTokenField.setText(normalized);
                                setCursorToEnd();
                            } else {
                                // An unusable scan clears both the field and the stored token,
                                // refreshes button and background, then shows the invalid-QR
                                // banner.
                                merchantTokenField.setText("");
                                localDataSource.saveMerchantToken("");
                                updateRegisterButtonState();
                                updateTokenValidationUi();
                                showInvalidQrBanner();
                            }
                        }
                    }
            );

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources of this activity are resolved through the context returned by
        // LocaleManager.wrap.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant_token);

        localDataSource = LocalDataSource.getLocalDS(this);
        appSettings = new AppSettings(this);

        // Views must be bound before listeners, and listeners attached before restoreToken so the
        // restored setText passes through the watcher's formatting and saving.
        bindViews();
        bindListeners();
        restoreToken();
        updateRegisterButtonState();
        updateTokenValidationUi();
        // Re-seeds the flag after the restore so the next edit compares against the loaded token's
        // validity.
        lastTokenWasValid = isCurrentTokenValid();
    }

    private void bindViews() {
        merchantTokenField = findViewById(R.id.editMerchantToken);
        merchantTokenField.setSingleLine(true);
        merchantTokenField.setHorizontallyScrolling(true);
        merchantTokenField.setHorizontalScrollBarEnabled(false);
        // Drops characters other than hex digits and dashes and rejects edits that would exceed 32
        // hex digits.
        merchantTokenField.setFilters(new InputFilter[]{new MerchantTokenFilter()});
        registerButton = findViewById(R.id.buttonRegisterDevice);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeMerchantTokenBanner));
    }

    private void bindListeners() {
        ImageButton backButton = findViewById(R.id.buttonBack);
        ImageButton qrButton = findViewById(R.id.buttonOpenQr);
        Button contactButton = findViewById(R.id.buttonContactSupport);

        backButton.setOnClickListener(v -> onBackPressed());

        qrButton.setOnClickListener(v ->
                qrScanLauncher.launch(new Intent(this, QrScannerActivity.class))
        );

        registerButton.setOnClickListener(v -> onRegisterClick());

        contactButton.setOnClickListener(v -> contactSupport());

        // The background is also refreshed when focus leaves, e.g. after dismissTokenKeyboard
        // clears focus.
        merchantTokenField.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                updateTokenValidationUi();
            }
        });

        merchantTokenField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // count is the number of characters being replaced and after the number inserted;
                // a backspace gives 1 and 0, so it counts as a deletion, while typing gives 0 and
                // 1.
                lastEditWasDeletion = count > after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formattingToken) {
                    return;
                }

                // Example: typing the eighth digit of "1234567" yields "12345678-"; backspacing
                // that dash leaves "12345678", which stays as is because the edit was a deletion.
                String formatted = normalizeManualToken(s.toString(), !lastEditWasDeletion);

                if (!formatted.equals(s.toString())) {
                    formattingToken = true;
                    // replace re-enters afterTextChanged synchronously, which the flag turns into
                    // an early return.
                    s.replace(0, s.length(), formatted);
                    // After any reformat the cursor goes to the end, even if the edit was in the
                    // middle.
                    Selection.setSelection(s, Math.min(formatted.length(), s.length()));
                    formattingToken = false;
                }

                // Partial tokens are stored on every change too, so restoreToken can reload an
                // unfinished entry.
                localDataSource.saveMerchantToken(s.toString().trim());
                updateRegisterButtonState();
                updateTokenValidationUi();

                boolean currentTokenValid = isCurrentTokenValid();
                // Hides the keyboard only the moment the token first becomes valid while the field
                // has focus.
                if (currentTokenValid && !lastTokenWasValid && merchantTokenField.hasFocus()) {
                    dismissTokenKeyboard();
                }
                lastTokenWasValid = currentTokenValid;
            }
        });
    }

    private void restoreToken() {
        String savedToken = localDataSource.loadMerchantToken();

        if (!savedToken.isEmpty()) {
            // Scanned-style normalization keeps stored dashes; the resulting setText then runs the
            // watcher, which regroups the digits.
            merchantTokenField.setText(normalizeScannedToken(savedToken));
            setCursorToEnd();
        }
    }

    private boolean isCurrentTokenValid() {
        String token = merchantTokenField.getText().toString().trim();
        return TOKEN_PATTERN.matcher(token).matches();
    }

    private void updateRegisterButtonState() {
        // Disabled while a request is pending or the trimmed text fails the pattern; the lower
        // alpha dims the disabled state.
        boolean enabled = !requestInProgress && isCurrentTokenValid();
        registerButton.setEnabled(enabled);
        registerButton.setClickable(enabled);
        registerButton.setAlpha(enabled ? 1f : 0.45f);
    }

    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        // The loading overlay and the button state are always switched together with the flag.
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        updateRegisterButtonState();
    }

    private void dismissTokenKeyboard() {
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(merchantTokenField.getWindowToken(), 0);
        }
        // Clearing focus triggers the focus listener, which refreshes the field background.
        merchantTokenField.clearFocus();
    }

    private void setCursorToEnd() {
        Editable text = merchantTokenField.getText();
        if (text != null) {
            int length = text.length();
            merchantTokenField.setSelection(length);
            // Scrolling is posted so it runs after layout, keeping the end of the long single-line
            // token visible.
            merchantTokenField.post(() -> merchantTokenField.bringPointIntoView(length));
        }
    }

    private void updateTokenValidationUi() {
        String token = merchantTokenField.getText().toString().trim();
        // An empty field is not shown as an error, though the register button stays disabled for
        // it.
        boolean invalid = !token.isEmpty() && !TOKEN_PATTERN.matcher(token).matches();

        merchantTokenField.setBackground(ContextCompat.getDrawable(
                this,
                invalid ? R.drawable.bg_token_input_error : R.drawable.bg_token_input
        ));
    }

    private void onRegisterClick() {
        String token = merchantTokenField.getText().toString().trim();

        // Re-checks the pattern so a click can never send a non-matching token.
        if (!TOKEN_PATTERN.matcher(token).matches()) {
            return;
        }

        setRequestInProgress(true);
        localDataSource.saveMerchantToken(token);

        // The hardware ID is obtained on the UI thread before the worker starts; the worker
        // captures hwid and token.
        String hwid = appSettings.syncHwid();

        new Thread(() -> {
            try {
                MerchantShopsApi.ShopsResult shopsResult = MerchantShopsApi.loadShops(hwid, token);

                // Only NO_PROCESSING_PARTNER goes straight to device registration; every other
                // shops result, errors included, goes to handleShopsLookupResult.
                if (shopsResult.getType() == MerchantShopsApi.ShopsResult.Type.NO_PROCESSING_PARTNER) {
                    MerchantTerminalApi.RegistrationResult registrationResult =
                            MerchantTerminalApi.registerDevice(hwid, token);

                    runOnUiThread(() -> handleRegistrationResult(registrationResult));
                    return;
                }

                runOnUiThread(() -> handleShopsLookupResult(hwid, token, shopsResult));
            } catch (Exception e) {
                // Any exception becomes a banner with HTTP code 0, so formatApiError shows just
                // the exception message, or the generic text when that message is missing.
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    showErrorBanner(ApiErrorInfo.fromValues(0, e.getMessage(), "", ""));
                });
            }
        }).start();
    }

    /**
     * On SUCCESS the shop list travels to the selection screen as a JSON string with hwid and
     * token; this activity stays open underneath.
     */
    private void handleShopsLookupResult(String hwid, String token, MerchantShopsApi.ShopsResult result) {
        setRequestInProgress(false);

        if (result.getType() == MerchantShopsApi.ShopsResult.Type.SUCCESS) {
            Intent intent = new Intent(this, MerchantShopSelectionActivity.class);
            intent.putExtra("hwid", hwid);
            intent.putExtra("token", token);
            intent.putExtra("shopsJson", MerchantShop.toJsonArray(result.getShops()).toString());
            startActivity(intent);
            return;
        }

        showErrorBanner(ApiErrorInfo.fromValues(
                result.getHttpCode(),
                result.getMessage(),
                result.getErrors(),
                result.getRawBody()
        ));
    }

    private void handleRegistrationResult(MerchantTerminalApi.RegistrationResult result) {
        setRequestInProgress(false);

        if (result.getType() == MerchantTerminalApi.RegistrationResult.Type.SUCCESS) {
            // The coordinator receives callbacks that toggle the loading state and route its error
            // messages to the banner.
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
                    message -> showErrorBanner(ApiErrorInfo.fromValues(0, message, "", ""))
            );
            return;
        }

        showErrorBanner(ApiErrorInfo.fromValues(
                result.getHttpCode(),
                result.getEmail() != null && !result.getEmail().trim().isEmpty()
                        ? result.getMessage() + " (" + result.getEmail() + ")"
                        : result.getMessage(),
                result.getErrors(),
                result.getRawBody()
        ));
    }

    private void contactSupport() {
        // ACTION_SENDTO with a mailto URI offers apps that handle mailto, wrapped in a chooser.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:support@vendor.example"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_email_body));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_support)));
    }

    private void showInvalidQrBanner() {
        if (bannerController != null) {
            bannerController.showError(getString(R.string.invalid_qr_format), 5000L, null);
        }
    }

    private void showErrorBanner(ApiErrorInfo errorInfo) {
        if (bannerController != null && errorInfo != null) {
            bannerController.showError(formatApiError(errorInfo), 5000L, null);
        }
    }

    /**
     * Examples: 404 with "Not found" gives "HTTP 404: Not found"; 0 with "Timeout" gives
     * "Timeout"; 500 with a blank message gives "HTTP 500"; 0 with a blank message gives the
     * generic text.
     */
    private String formatApiError(ApiErrorInfo errorInfo) {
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
        return getString(R.string.unexpected_error_see_logs);
    }

    /**
     * Drops everything but hex digits, dashes included, so dashes are always regenerated in the
     * right places; digits beyond 32 are cut off.
     */
    private String normalizeManualToken(String rawValue, boolean keepTrailingDash) {
        String value = rawValue.toUpperCase(Locale.US);
        StringBuilder cleaned = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'A' && c <= 'F') || (c >= '0' && c <= '9')) {
                cleaned.append(c);
            }
        }

        if (cleaned.length() > 32) {
            cleaned.setLength(32);
        }

        return formatTokenGroups(cleaned.toString(), keepTrailingDash);
    }

    /**
     * Keeps dashes where they are without regrouping; the 36-character cap equals 32 digits plus
     * four dashes.
     */
    private String normalizeScannedToken(String rawValue) {
        String value = rawValue.toUpperCase(Locale.US);
        StringBuilder cleaned = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            if ((c >= 'A' && c <= 'F') || (c >= '0' && c <= '9') || c == '-') {
                cleaned.append(c);
            }
        }

        if (cleaned.length() > 36) {
            cleaned.setLength(36);
        }

        return cleaned.toString();
    }

    // Inserts dashes in 8-4-4-4-12 layout; optionally appends one right after a completed group.
    private String formatTokenGroups(String rawHex, boolean keepTrailingDash) {
        // Example: "123456789A" becomes "12345678-9A", since a dash precedes indexes 8, 12, 16 and
        // 20.
        StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < rawHex.length(); i++) {
            if (i == 8 || i == 12 || i == 16 || i == 20) {
                formatted.append('-');
            }

            formatted.append(rawHex.charAt(i));
        }

        // A full 32-digit token never gets a trailing dash.
        if (keepTrailingDash
                && (rawHex.length() == 8
                || rawHex.length() == 12
                || rawHex.length() == 16
                || rawHex.length() == 20)
                && rawHex.length() < 32) {
            formatted.append('-');
        }

        return formatted.toString();
    }

    /**
     * Uppercases incoming characters and keeps only hex digits and dashes; dashes are not counted
     * toward the 32-digit limit.
     */
    private static final class MerchantTokenFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder filtered = new StringBuilder();

            for (int i = start; i < end; i++) {
                char ch = Character.toUpperCase(source.charAt(i));

                if ((ch >= 'A' && ch <= 'F') || (ch >= '0' && ch <= '9') || ch == '-') {
                    filtered.append(ch);
                }
            }

            String replacement = filtered.toString();
            int currentHexLength = countHexCharacters(dest);
            int replacedHexLength = countHexCharacters(dest.subSequence(dstart, dend));
            // Digits after the edit are the current ones, minus those in the replaced range, plus
            // the incoming ones; e.g. with 32 digits present, typing one more gives 33 and is
            // rejected, while pasting over a selection first subtracts the selected digits.
            int newHexLength = currentHexLength - replacedHexLength + countHexCharacters(replacement);

            // Reject edits that would push the token past 32 hex digits
            if (newHexLength > 32) {
                return "";
            }

            // Per the InputFilter contract, null keeps the source unchanged; otherwise the
            // filtered, uppercased text replaces it.
            if (replacement.equals(source.subSequence(start, end).toString())) {
                return null;
            }

            return replacement;
        }

        /**
         * Counts hex digits case-insensitively, skipping dashes and anything else.
         */
        private int countHexCharacters(CharSequence value) {
            int count = 0;

            for (int i = 0; i < value.length(); i++) {
                char ch = Character.toUpperCase(value.charAt(i));
                if ((ch >= 'A' && ch <= 'F') || (ch >= '0' && ch <= '9')) {
                    count++;
                }
            }

            return count;
        }
    }
}
