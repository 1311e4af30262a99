/*
 * Presents a cashier sign-in screen that back navigation cannot leave. On submit it checks the
 * email and password locally, then on a background thread obtains a host session token for the
 * stored terminal ID and calls the cashier auth service. If that reply reports an expired token,
 * the code forces a fresh session and retries once, then runs post-token initialization before
 * handing the result back to the UI thread. A success stores the cashier session with its expiry
 * and remembers the email, then routes to passive mode or home; a failure becomes an error banner.
 * The requestInProgress flag is shared state that disables the login button and locks the form
 * while a request runs.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.CashierServiceApi;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.List;

public class CashierLoginActivity extends AppCompatActivity {

    private LocalDataSource localDataSource;
    private TopCountdownBannerController bannerController;
    /**
     * Main-thread handler that re-masks the password two seconds after a reveal; the same runnable
     * instance is both posted and removed, so at most one pending hide exists.
     */
    private final Handler passwordRevealHandler = new Handler(Looper.getMainLooper());
    private final Runnable hidePasswordRunnable = this::hidePassword;

    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private ImageButton revealPasswordButton;
    private Button loginButton;
    private View hostRequestLoadingView;
    /**
     * True while the auth thread runs; it is changed only through setRequestInProgress on the UI
     * thread and keeps the login button disabled even when both fields are valid.
     */
    private boolean requestInProgress;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context before anything is inflated makes every string and resource of
        // this screen resolve in the locale LocaleManager supplies.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier_login);

        localDataSource = LocalDataSource.getLocalDS(this);
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeCashierBanner));
        // The callback is enabled from the start with an empty handler, so every system back press
        // is consumed and the activity stays open.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back navigation is blocked: cashier login is a required gate.
            }
        });

        // Views must be bound before listeners and the adapter touch them; the last two calls set
        // the initial button and field look for whatever text the fields already hold.
        bindViews();
        bindListeners();
        bindRememberedEmails();
        bindTerminalIdFooter();
        updateLoginButtonState();
        updateFieldBackgrounds();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending hide keeps the runnable from firing after the activity is gone, and
        // the banner controller is dismissed along with it.
        passwordRevealHandler.removeCallbacks(hidePasswordRunnable);
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {
        emailField = findViewById(R.id.editCashierEmail);
        passwordField = findViewById(R.id.editCashierPassword);
        revealPasswordButton = findViewById(R.id.buttonRevealCashierPassword);
        loginButton = findViewById(R.id.buttonCashierLogin);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
    }

    private void bindTerminalIdFooter() {
        AppInfoFooterBinder.bindTerminalIdOnly(
                this,
                findViewById(R.id.includeCashierTerminalIdFooter),
                localDataSource
        );
    }

    private void bindListeners() {
        ImageButton backButton = findViewById(R.id.buttonBack);
        // The toolbar back button may be absent from the layout; when present, its click is
        // swallowed just like the system back.
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                // Back navigation is blocked: cashier login is a required gate.
            });
        }

        loginButton.setOnClickListener(v -> onLoginClick());
        revealPasswordButton.setOnClickListener(v -> revealPasswordTemporarily());

        // One watcher serves both fields, so an edit to either one recomputes the button state and
        // both field backgrounds.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButtonState();
                updateFieldBackgrounds();
            }
        };
        emailField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);

        // Done submits only while the login button is enabled, which reuses the email, password
        // and in-progress checks; returning false lets the keyboard's default action run
        // otherwise.
        passwordField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled()) {
                onLoginClick();
                return true;
            }
            return false;
        });

        // Both a click and gaining focus open the dropdown, because a click on a field that
        // already has focus produces no focus change.
        emailField.setOnClickListener(v -> showRememberedEmailsIfAny());
        emailField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showRememberedEmailsIfAny();
            }
        });
    }

    private void bindRememberedEmails() {
        List<String> emails = localDataSource.loadRecentCashierEmails();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.item_cashier_email_dropdown,
                emails
        );
        emailField.setThreshold(0);
        emailField.setAdapter(adapter);
    }

    private void showRememberedEmailsIfAny() {
        // Skips the popup when no email has been remembered yet, so an empty dropdown never
        // appears.
        if (emailField.getAdapter() != null && emailField.getAdapter().getCount() > 0) {
            emailField.showDropDown();
        }
    }

    private void updateLoginButtonState() {
        boolean emailOk = Patterns.EMAIL_ADDRESS.matcher(
                emailField.getText().toString().trim()
        ).matches();
        boolean passwordOk = !passwordField.getText().toString().trim().isEmpty();
        boolean enabled = !requestInProgress && emailOk && passwordOk;
        loginButton.setEnabled(enabled);
        loginButton.setClickable(enabled);
        loginButton.setAlpha(enabled ? 1f : 0.45f);
    }

    private void updateFormEnabledState() {
        boolean enabled = !requestInProgress;
        emailField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        revealPasswordButton.setEnabled(enabled);
        revealPasswordButton.setAlpha(enabled ? 1f : 0.45f);
        // Locking the form also re-masks the password, so it is not left visible during the
        // request.
        if (!enabled) {
            hidePassword();
        }
    }

    /**
     * Single place that flips the flag: it shows or hides the loading overlay and refreshes both
     * the button and the form, so UI-thread callers need only this call.
     */
    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        updateLoginButtonState();
        updateFormEnabledState();
    }

    private void updateFieldBackgrounds() {
        emailField.setBackgroundResource(hasValue(emailField)
                ? R.drawable.bg_token_input_active
                : R.drawable.bg_token_input);
        passwordField.setBackgroundResource(hasValue(passwordField)
                ? R.drawable.bg_token_input_active
                : R.drawable.bg_token_input);
    }

    /**
     * Swapping the transformation moves the caret, so the selection is saved first and restored
     * after. Any pending hide is cancelled before the new one is posted, so repeated taps restart
     * the 2,000 ms window instead of stacking.
     */
    private void revealPasswordTemporarily() {
        int selectionStart = passwordField.getSelectionStart();
        passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        restorePasswordCursor(selectionStart);

        passwordRevealHandler.removeCallbacks(hidePasswordRunnable);
        passwordRevealHandler.postDelayed(hidePasswordRunnable, 2_000L);
    }

    private void hidePassword() {
        // Guards against the runnable firing before bindViews has assigned the field.
        if (passwordField == null) {
            return;
        }

        int selectionStart = passwordField.getSelectionStart();
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        restorePasswordCursor(selectionStart);
        // Cancelling here covers an early hide, such as one caused by locking the form, so the
        // scheduled hide does not run again later.
        passwordRevealHandler.removeCallbacks(hidePasswordRunnable);
    }

    private void restorePasswordCursor(int previousSelection) {
        int length = passwordField.getText() == null ? 0 : passwordField.getText().length();
        // Clamps the saved caret into 0..length, since getSelectionStart returns -1 when there is
        // no selection; for example, a saved 12 with 8 characters becomes 8.
        int selection = Math.max(0, Math.min(previousSelection, length));
        passwordField.setSelection(selection);
    }

    private boolean hasValue(EditText editText) {
        return editText != null && editText.getText() != null
                && !editText.getText().toString().trim().isEmpty();
    }

    private void onLoginClick() {
        // The email is trimmed, but the password is sent exactly as typed; its trim below is used
        // only for the emptiness test.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        // An invalid email shows a banner, while a blank password returns silently with no
        // message.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showBanner(getString(R.string.cashier_email_invalid), false);
            return;
        }

        if (password.trim().isEmpty()) {
            return;
        }

        // The terminal ID is read at click time, and a blank one stops the attempt before any
        // network work.
        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            showBanner(getString(R.string.terminal_id_empty_error), false);
            return;
        }

        setRequestInProgress(true);
        updateFormEnabledState();

        // Network calls run on a plain background thread, and every UI change goes through
        // runOnUiThread; each exit path, including the exception path, clears the in-progress
        // state there.
        new Thread(() -> {
            try {
                // The last argument is false here and true on the retry below. A failed session
                // ends the attempt with a message built from the session error, using an empty
                // result code and empty print text.
                HostSessionManager.SessionResult session = HostSessionManager.ensureSessionToken(
                        localDataSource,
                        terminalId,
                        false
                );
                if (!session.isSuccess()) {
                    ApiErrorInfo errorInfo = session.getErrorInfo();
                    runOnUiThread(() -> {
                        setRequestInProgress(false);
                        showBanner(resolveVerificationError(errorInfo, "", ""), false);
                    });
                    return;
                }

                CashierServiceApi.CashierAuthResult authResult =
                        CashierServiceApi.cashierAuth(terminalId, session.getToken(), email, password);
                // Only one retry is made; the second auth result is used as it is, even if it is
                // another error.
                if (authResult.getType() == CashierServiceApi.CashierAuthResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(authResult.getErrorInfo())) {
                    // Token expired: force a fresh session and retry once.
                    session = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!session.isSuccess()) {
                        // Copied into a local that is never reassigned, because session is
                        // reassigned and a lambda can capture only effectively final variables.
                        HostSessionManager.SessionResult failedSession = session;
                        runOnUiThread(() -> {
                            setRequestInProgress(false);
                            showBanner(resolveVerificationError(failedSession.getErrorInfo(), "", ""), false);
                        });
                        return;
                    }
                    authResult = CashierServiceApi.cashierAuth(
                            terminalId,
                            session.getToken(),
                            email,
                            password
                    );
                }
                // Runs after the auth call whatever its outcome, using the most recently obtained
                // session; any exception it throws lands in the catch below.
                HostSessionManager.runPostCreateTokenInitialization(
                        getApplicationContext(),
                        localDataSource,
                        terminalId,
                        session
                );
                CashierServiceApi.CashierAuthResult finalAuthResult = authResult;
                runOnUiThread(() -> handleCashierAuthResult(email, finalAuthResult));
            } catch (Exception e) {
                AarLogger.eNetworkLocal("cashierAuth execution failed", e);
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    showBanner(getString(R.string.unexpected_error_see_logs), false);
                });
            }
        }).start();
    }

    private void handleCashierAuthResult(
            String email,
            CashierServiceApi.CashierAuthResult authResult
    ) {
        // Clearing the request state first leaves the form usable again on every failure path.
        setRequestInProgress(false);

        if (authResult.getType() == CashierServiceApi.CashierAuthResult.Type.SUCCESS) {
            long expiresAtMs = resolveExpiresAtMs(authResult.getExpiresInSeconds());
            localDataSource.saveCashierSession(
                    authResult.getCashierId(),
                    email,
                    expiresAtMs
            );
            localDataSource.rememberCashierEmail(email);
            // Passive mode opens only when the brand enables it and storage says it is pending;
            // otherwise home opens with the task cleared. In both branches finish() removes this
            // gate screen.
            if (BrandCustomization.isPassiveModeEnabled() && localDataSource.loadPassiveModePending()) {
                PassiveModeActivity.open(this);
                finish();
                return;
            }
            BrandHomeRouter.openHomeClearingTask(this);
            finish();
            return;
        }

        // Result code 79 gets the fixed incorrect-login message; any other failure goes through
        // resolveVerificationError with the reply's code and print text.
        String message = "79".equals(authResult.getResultCode())
                ? getString(R.string.incorrect_login_or_password)
                : resolveVerificationError(
                        authResult.getErrorInfo(),
                        authResult.getResultCode(),
                        authResult.getToPrint()
                );
        showBanner(message, false);
    }

    /**
     * Turns relative seconds into an absolute epoch-millisecond deadline; for example, "3600" at
     * now = 1,000,000 gives 4,600,000. A null, blank or non-numeric value is caught and yields the
     * current time, an expiry with no time left.
     */
    private long resolveExpiresAtMs(String expiresInSeconds) {
        try {
            long nowMs = System.currentTimeMillis();
            long seconds = Long.parseLong(expiresInSeconds.trim());
            return nowMs + (seconds * 1000L);
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Precedence: result code 77 or HTTP 401 gives the generic verification text; otherwise
     * non-blank print text wins; then HTTP 500 uses the server message, or the literal fallback;
     * then any non-blank error message; and finally the generic text.
     */
    private String resolveVerificationError(
            ApiErrorInfo errorInfo,
            String resultCode,
            String toPrint
    ) {
        if ("77".equals(resultCode) || (errorInfo != null && errorInfo.getHttpCode() == 401)) {
            return getString(R.string.error_in_request_verification);
        }
        if (toPrint != null && !toPrint.trim().isEmpty()) {
            return toPrint.trim();
        }
        if (errorInfo != null && errorInfo.getHttpCode() == 500) {
            String serverMessage = errorInfo.getMessage();
            return serverMessage != null && !serverMessage.trim().isEmpty()
                    ? serverMessage.trim()
                    : "Internal Server Error";
        }
        if (errorInfo != null && errorInfo.getMessage() != null
                && !errorInfo.getMessage().trim().isEmpty()) {
            return errorInfo.getMessage().trim();
        }
        return getString(R.string.error_in_request_verification);
    }

    /**
     * Banners of either kind stay up for 5,000 ms, and the third argument is passed as null.
     */
    private void showBanner(String message, boolean isSuccess) {
        if (isSuccess) {
            bannerController.showSuccess(message, 5000L, null);
        } else {
            bannerController.showError(message, 5000L, null);
        }
    }
}
