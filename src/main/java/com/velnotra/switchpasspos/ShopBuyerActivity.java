/*
 * Runs a shop-side discount redemption for one buyer. It reads the buyer id, offer id, balance in
 * minor units, display name and a deadline from the launching intent. The user moves from a
 * purchase-amount card to an amount-entry overlay, capped at the smaller of the purchase and the
 * balance, and then to a success overlay. The request is built on the main thread and sent on a
 * background thread, which gets a host session token, retries once if the token has expired, and
 * posts the result back to the UI thread. A deadline, kept across recreation, is enforced by a
 * main-looper timer and by checks before user actions. Exits show a banner and then go to
 * finishToMain, which picks passive mode, cashier login or home from flags set after the request.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.currency.CurrencyResolver;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ActionApi;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.redeem.RedeemOverlayController;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Shop-side flow for direct discount redemption by the buyer.
 * <p>
 * The activity reuses the shared redeem-overlay pieces; clientId and offerId
 * are provided by the launching intent.
 */
public class ShopBuyerActivity extends AppCompatActivity {

    /**
     * Intent extra carrying the buyer clientId.
     */
    public static final String EXTRA_CLIENT_ID = "extraClientId";

    /**
     * Intent extra carrying the offerId.
     */
    public static final String EXTRA_OFFER_ID = "extraOfferId";

    /**
     * Intent extra carrying the buyer's balance in minor units.
     */
    public static final String EXTRA_BALANCE_MINOR = "extraBalanceMinor";

    /**
     * Intent extra carrying the optional buyer display name.
     */
    public static final String EXTRA_BUYER_DISPLAY_NAME = "extraBuyerDisplayName";

    /**
     * Intent extra carrying the buyer interaction deadline.
     */
    public static final String EXTRA_SESSION_DEADLINE_MS = "extraSessionDeadlineMs";

    /**
     * Saved-state key for the deadline, so that recreation keeps the original absolute deadline
     * instead of falling back to a new five-minute default.
     */
    private static final String STATE_SESSION_DEADLINE_MS = "sessionDeadlineMs";

    /**
     * Gives the first 14 digits of the reference number, down to the second; buildActionRrn adds
     * two centisecond digits, for 16 in total.
     */
    private static final DateTimeFormatter ACTION_RRN_BASE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private LocalDataSource localDataSource;
    private TopCountdownBannerController bannerController;

    private String clientId;
    private String offerId;
    /**
     * Balance kept exactly as received, so resolveShopRedeemMaxUnits can compare at minor-unit
     * precision before truncating.
     */
    private String rawBalanceMinor;
    private String buyerDisplayName;
    /**
     * Whole units, truncated from minor units: "12599" becomes 125.
     */
    private long balanceUnits;
    /**
     * Absolute epoch milliseconds; a value of zero or below switches off both the timer and
     * isSessionExpired.
     */
    private long sessionDeadlineMs;

    private View overlayRoot;
    private TextView buyerNameView;
    private TextView availableDiscountValueView;
    private Button redeemDiscountButton;

    private View calculateCard;
    private EditText calculateAmountField;
    private Button calculateButton;
    private View hostRequestLoadingView;
    /**
     * Cap for the entry overlay, set by onCalculateClick; while it is 0, the range check in
     * updateRedeemApplyState keeps Apply disabled.
     */
    private long redeemMaxUnits;
    /**
     * Whole-unit amount last read from the overlay; it is multiplied by 100 when sent to the host.
     */
    private long redeemAmountUnits;

    private RedeemOverlayController redeemOverlayController;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager before any resources are loaded from it.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sessionTimeoutRunnable = this::showSessionExpiredAndExitToMain;
    /**
     * Set once an exit starts; from then on it blocks back presses, new actions and a second exit
     * banner.
     */
    private boolean exitingToMain;
    /**
     * Set from the outcome of the post-token initialization and only ever OR-ed, so it stays true
     * once set; finishToMain reads it.
     */
    private boolean redirectToCashierAfterFlow;
    private boolean redirectToPassiveAfterFlow;
    /**
     * Stops cashier login from opening twice; cleared in onResume so a later check can redirect
     * again.
     */
    private boolean cashierRedirectInProgress;
    private boolean requestInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before any field is set when the guard redirects.
        if (TransactionFeatureGuard.redirectToHomeIfTransactionsDisabled(this)) {
            return;
        }

        setContentView(R.layout.activity_shop_buyer);
        localDataSource = LocalDataSource.getLocalDS(this);
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeShopBuyerBanner));

        clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        offerId = getIntent().getStringExtra(EXTRA_OFFER_ID);
        rawBalanceMinor = getIntent().getStringExtra(EXTRA_BALANCE_MINOR);
        buyerDisplayName = getIntent().getStringExtra(EXTRA_BUYER_DISPLAY_NAME);
        // Fallback deadline of 300000 ms (five minutes) from now, used when the intent or saved
        // state has no value.
        long defaultDeadline = System.currentTimeMillis() + 300000L;
        // After recreation the saved deadline takes priority, so rotating the device does not
        // extend the session.
        sessionDeadlineMs = savedInstanceState == null
                ? getIntent().getLongExtra(EXTRA_SESSION_DEADLINE_MS, defaultDeadline)
                : savedInstanceState.getLong(STATE_SESSION_DEADLINE_MS, defaultDeadline);

        // A null or blank clientId ends the activity before any views are bound.
        if (clientId == null || clientId.trim().isEmpty()) {
            finish();
            return;
        }

        // A null or unparsable balance becomes 0, which disables the redeem button in
        // renderStaticContent.
        balanceUnits = parseBalanceToUnits(rawBalanceMinor);

        // Views must be bound before listeners and rendering use them; hideOverlays then starts
        // the screen with every overlay closed.
        bindViews();
        bindListeners();
        renderStaticContent();
        hideOverlays();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timer is armed on start and removed in onStop, so it only runs while the activity is
        // visible; the remaining time is recomputed from the absolute deadline.
        scheduleSessionTimeout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cashierRedirectInProgress = false;
        // Catches a deadline that passed while the activity was stopped and the timer was removed.
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        // Passive mode is checked before cashier login, and either redirect finishes this
        // activity.
        if (ensurePassiveModeAccess()) {
            return;
        }
        ensureCashierAccess();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(sessionTimeoutRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_SESSION_DEADLINE_MS, sessionDeadlineMs);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending timeout so it cannot fire after destruction.
        handler.removeCallbacks(sessionTimeoutRunnable);
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While exiting, back is ignored so the banner callback can finish the flow.
        if (exitingToMain) return;
        // The success card can only be left through the discount-provided action.
        if (redeemOverlayController != null && redeemOverlayController.isSuccessVisible()) {
            return;
        }

        // Back first closes an open overlay; only a press with no overlay open finishes the
        // activity.
        if (overlayRoot != null && overlayRoot.getVisibility() == View.VISIBLE) {
            hideOverlays();
            return;
        }

        finish();
    }

    /**
     * Binds all views used by the shop-side redeem flow.
     */
    private void bindViews() {
        buyerNameView = findViewById(R.id.textShopBuyerUserName);
        availableDiscountValueView = findViewById(R.id.textAvailableDiscountValue);
        redeemDiscountButton = findViewById(R.id.buttonShopRedeemDiscount);

        overlayRoot = findViewById(R.id.layoutShopBuyerOverlayRoot);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);

        calculateCard = findViewById(R.id.layoutCalculateCard);
        calculateAmountField = findViewById(R.id.editCalculateAmount);
        calculateButton = findViewById(R.id.buttonCalculateDiscount);

        // The callbacks route the overlay's actions: Apply sends the request, Cancel closes,
        // discount-provided exits, and every amount change re-checks the Apply button.
        redeemOverlayController = new RedeemOverlayController(this, overlayRoot,
                new RedeemOverlayController.Callbacks() {
                    @Override
                    public void onApply() {
                        onRedeemApplyClick();
                    }

                    @Override
                    public void onCancel() {
                        hideOverlays();
                    }

                    @Override
                    public void onDiscountProvided() {
                        onDiscountProvidedClick();
                    }

                    @Override
                    public void onAmountChanged(long amountUnits) {
                        redeemAmountUnits = amountUnits;
                        updateRedeemApplyState();
                    }
                });
        redeemOverlayController.setBalanceIconVisible(true);
    }

    /**
     * Connects button handlers for the shop-side flow.
     */
    private void bindListeners() {
        // Cancel finishes the activity directly, with no banner and no home routing.
        findViewById(R.id.buttonCancelShopBuyer).setOnClickListener(v -> finish());
        redeemDiscountButton.setOnClickListener(v -> showCalculateOverlay());
        findViewById(R.id.buttonCancelCalculate).setOnClickListener(v -> hideOverlays());
        calculateButton.setOnClickListener(v -> onCalculateClick());
        redeemOverlayController.setOnMaxClickListener(v -> applyMaxRedeemAmount());
        // A tap on the backdrop closes the overlay only from the entry card; it is ignored while
        // the success card or calculate card is shown.
        redeemOverlayController.setOverlayClickListener(v -> {
            if (!redeemOverlayController.isSuccessVisible()
                    && calculateCard.getVisibility() != View.VISIBLE) {
                hideOverlays();
            }
        });
        // Empty listeners consume taps on the cards so they do not reach the backdrop handler.
        calculateCard.setOnClickListener(v -> { });
        redeemOverlayController.setEntryCardClickListener(v -> { });
        redeemOverlayController.setSuccessCardClickListener(v -> { });
        calculateAmountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCalculateState();
            }
        });
        // The Done key acts like Calculate only when that button is enabled; otherwise it returns
        // false and leaves default IME handling.
        calculateAmountField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && calculateButton.isEnabled()) {
                onCalculateClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Renders static buyer data taken from the launching intent.
     */
    private void renderStaticContent() {
        if (buyerNameView != null) {
            // A null or whitespace-only name hides the name row.
            String safeDisplayName = buyerDisplayName == null
                    ? ""
                    : buyerDisplayName.trim();
            if (safeDisplayName.isEmpty()) {
                buyerNameView.setVisibility(View.GONE);
            } else {
                buyerNameView.setText(safeDisplayName);
                buyerNameView.setVisibility(View.VISIBLE);
            }
        }
        availableDiscountValueView.setText(String.valueOf(balanceUnits));
        // A balance below one whole unit, such as "99", gives 0 and disables and dims the button.
        redeemDiscountButton.setEnabled(balanceUnits > 0);
        redeemDiscountButton.setAlpha(balanceUnits > 0 ? 1.0f : 0.55f);
    }

    /**
     * Redirects to passive mode when it is enabled and pending.
     */
    private boolean ensurePassiveModeAccess() {
        // Returns true after redirecting so the caller stops its own work.
        if (!BrandCustomization.isPassiveModeEnabled()
                || !localDataSource.loadPassiveModePending()) {
            return false;
        }
        PassiveModeActivity.open(this);
        finish();
        return true;
    }

    /**
     * Redirects to cashier login when a cashier login is required.
     */
    private boolean ensureCashierAccess() {
        // Returns true when a redirect has just happened or is already pending, and false when no
        // login is needed.
        if (!CashierSessionManager.requiresCashierLogin(localDataSource, System.currentTimeMillis())) {
            return false;
        }
        if (cashierRedirectInProgress) {
            return true;
        }
        cashierRedirectInProgress = true;
        CashierSessionManager.openCashierLogin(this);
        finish();
        return true;
    }

    private void showCalculateOverlay() {
        if (requestInProgress || exitingToMain) return;
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        // The access checks run before the card is shown, and either redirect ends this flow.
        if (ensurePassiveModeAccess() || ensureCashierAccess()) return;
        overlayRoot.setVisibility(View.VISIBLE);
        calculateCard.setVisibility(View.VISIBLE);
        // Hides the entry and success cards so only the calculate card is visible.
        redeemOverlayController.hideCards();
        calculateAmountField.requestFocus();
        // Posting defers the keyboard request until after this focus and visibility change has
        // been processed.
        calculateAmountField.post(this::showCalculateKeyboard);
        updateCalculateState();
    }

    private void onCalculateClick() {
        if (requestInProgress || exitingToMain) return;
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        // The cap is the smaller of purchase and balance, in whole units: purchase "37.50" with
        // balance "12599" gives 37, and purchase "200" gives 125.
        redeemMaxUnits = resolveShopRedeemMaxUnits(calculateAmountField.getText().toString());
        // A result of 0 or less covers unparsable input and balances under one unit; the user
        // stays on the calculate card with an error banner.
        if (redeemMaxUnits <= 0) {
            bannerController.showError(getString(R.string.redeem_discount_too_small),
                    5000L,
                    null);
            return;
        }

        overlayRoot.setVisibility(View.VISIBLE);
        // Swaps the calculate card for the entry card and fills in the balance and the range
        // 1..cap.
        calculateCard.setVisibility(View.GONE);
        redeemOverlayController.setBalanceValue(String.valueOf(balanceUnits));
        redeemOverlayController.setRangeText(
                redeemOverlayController.buildBoldRangeText(
                        getString(R.string.redeem_discount_range),
                        "1",
                        String.valueOf(redeemMaxUnits)));
        // Clears the previous amount so Apply starts disabled.
        redeemOverlayController.clearAmount();
        redeemAmountUnits = 0L;
        redeemOverlayController.showEntry();
        updateRedeemApplyState();
    }

    private void onRedeemApplyClick() {
        if (exitingToMain) return;
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        // The amount is read again from the overlay and range-checked here, because the button
        // state may be out of date.
        redeemAmountUnits = redeemOverlayController == null
                ? 0L
                : redeemOverlayController.getEnteredAmountUnits();
        if (requestInProgress || redeemAmountUnits < 1 || redeemAmountUnits > redeemMaxUnits) return;
        if (ensurePassiveModeAccess()) return;
        if (ensureCashierAccess()) return;

        String terminalId = localDataSource.loadTerminalId().trim();
        // A blank terminal id ends the flow with the generic error banner.
        if (terminalId.isEmpty()) {
            showErrorAndFinish(getString(R.string.unexpected_error_see_logs));
            return;
        }
        setRequestInProgress(true);
        updateCalculateState();
        updateRedeemApplyState();

        // One timestamp feeds both the request date-time and the reference number, so the two
        // match.
        LocalDateTime rrnDateTime = LocalDateTime.now();
        String rrn = buildActionRrn(rrnDateTime);
        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        // The amount is sent in minor units, whole units times 100, so 37 becomes "3700"; the
        // currency comes from the terminal setting with no override, and a missing or non-numeric
        // offer id is sent as null.
        ActionApi.ActionRequestData requestData = new ActionApi.ActionRequestData(
                "8",
                terminalId,
                cashierId,
                rrnDateTime,
                clientId,
                rrn,
                String.valueOf(redeemAmountUnits * 100L),
                CurrencyResolver.resolveEffectiveCurrency(null, localDataSource.loadTerminalCurrency()),
                null,
                null,
                parseOfferId(offerId),
                null
        );
        // With cashiers enabled but no cashier id, the request is dropped and the controls are
        // unlocked before redirecting to passive mode or cashier login.
        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setRequestInProgress(false);
            updateCalculateState();
            updateRedeemApplyState();
            if (!ensurePassiveModeAccess()) {
                CashierSessionManager.openCashierLogin(this);
                finish();
            }
            return;
        }
        // Runs on the UI thread; a session that expired during the request overrides the host
        // result with the expiry exit.
        executeActionRequest(requestData, result -> {
            setRequestInProgress(false);
            if (exitingToMain || isSessionExpired()) {
                showSessionExpiredAndExitToMain();
                return;
            }
            updateCalculateState();
            updateRedeemApplyState();
            // On success the activity stays open, showing the success overlay and banner until the
            // discount-provided action.
            if (result.getType() == ActionApi.ActionResult.Type.SUCCESS) {
                showRedeemSuccessOverlay();
                bannerController.showSuccess(
                        getString(R.string.discount_successfully_used),
                        5000L,
                        null);
                return;
            }

            // Result code "102" shows the insufficient-funds message; any other non-success shows
            // the message from resolveBuyerActionErrorMessage.
            if ("102".equals(result.getResultCode())) {
                showErrorAndFinish(getString(R.string.insufficient_funds));
                return;
            }
            showErrorAndFinish(resolveBuyerActionErrorMessage(result));
        });
    }

    private void onDiscountProvidedClick() {
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }
        hideOverlays();
        // Passes finishToMain to the banner controller's awaitIdle instead of calling it directly.
        bannerController.awaitIdle(this::finishToMain);
    }

    private void showRedeemSuccessOverlay() {
        overlayRoot.setVisibility(View.VISIBLE);
        calculateCard.setVisibility(View.GONE);
        redeemOverlayController.showSuccess();
        // Shows the whole-unit amount that was sent, as minor units divided by 100.
        redeemOverlayController.setSuccessAmount(String.valueOf(redeemAmountUnits));
    }

    private void hideOverlays() {
        // The keyboard is hidden while the field is still attached, before the views are set to
        // gone.
        hideCalculateKeyboard();
        overlayRoot.setVisibility(View.GONE);
        calculateCard.setVisibility(View.GONE);
        if (redeemOverlayController != null) {
            redeemOverlayController.hideAll();
        }
    }

    /**
     * Shows the shared host-request spinner over the buyer card and disables mutating controls.
     */
    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        // Toggles the shared spinner and re-evaluates both buttons against the new flag.
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        updateCalculateState();
        updateRedeemApplyState();
    }

    private void updateCalculateState() {
        // The fraction is dropped, so "0.99" gives 0 and keeps Calculate disabled, while "12.7"
        // gives 12; unparsable input or input too large for a long gives 0.
        long purchaseUnits = parseIntegerPartToUnits(calculateAmountField.getText().toString());
        boolean enabled = !requestInProgress && !exitingToMain && purchaseUnits > 0;
        calculateButton.setEnabled(enabled);
        calculateButton.setClickable(enabled);
        calculateButton.setAlpha(enabled ? 1.0f : 0.45f);
    }

    private void hideCalculateKeyboard() {
        if (calculateAmountField == null) return;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.hideSoftInputFromWindow(calculateAmountField.getWindowToken(), 0);
        }
        calculateAmountField.clearFocus();
    }

    private void showCalculateKeyboard() {
        if (calculateAmountField == null) return;
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) {
            imm.showSoftInput(calculateAmountField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void updateRedeemApplyState() {
        // Also refreshes the cached amount as a side effect.
        redeemAmountUnits = redeemOverlayController == null
                ? 0L
                : redeemOverlayController.getEnteredAmountUnits();
        // Apply is enabled only when idle, not exiting, and the amount is within
        // 1..redeemMaxUnits.
        boolean applyEnabled = !requestInProgress
                && !exitingToMain
                && redeemAmountUnits >= 1
                && redeemAmountUnits <= redeemMaxUnits;
        if (redeemOverlayController != null) {
            redeemOverlayController.setApplyEnabled(applyEnabled);
        }
    }

    private void applyMaxRedeemAmount() {
        // Does nothing before a successful calculation has set a positive cap.
        if (redeemMaxUnits <= 0) return;
        redeemOverlayController.setAmountText(String.valueOf(redeemMaxUnits));
    }

    private void executeActionRequest(ActionApi.ActionRequestData requestData,
                                      BuyerActionHandler resultHandler) {
        // The terminal id is read on the UI thread before the worker thread starts.
        String terminalId = localDataSource.loadTerminalId().trim();
        // Network work runs on a plain background thread; each path, exceptions included, posts
        // one result back with runOnUiThread.
        new Thread(() -> {
            try {
                HostSessionManager.SessionResult sessionResult =
                        HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    // A failed token fetch is reported to the callback as the result built by
                    // from(0, "").
                    runOnUiThread(() -> resultHandler.onResult(ActionApi.ActionResult.from(0, "")));
                    return;
                }

                ActionApi.ActionResult result = ActionApi.performAction(requestData, sessionResult.getToken());
                // An expired-token error forces one token refresh (true) and one retry; a second
                // expiry is not retried.
                if (result.getType() == ActionApi.ActionResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        runOnUiThread(() -> resultHandler.onResult(ActionApi.ActionResult.from(0, "")));
                        return;
                    }
                    result = ActionApi.performAction(requestData, sessionResult.getToken());
                }

                // Runs after the action whatever its result, and its outcome feeds the redirect
                // flags read in finishToMain.
                HostSessionManager.PostCreateTokenInitializationOutcome initializationOutcome =
                        HostSessionManager.runPostCreateTokenInitialization(
                                getApplicationContext(),
                                localDataSource,
                                terminalId,
                                sessionResult
                        );
                ActionApi.ActionResult finalResult = result;
                runOnUiThread(() -> {
                    redirectToCashierAfterFlow = redirectToCashierAfterFlow
                            || initializationOutcome.requiresCashierLogin();
                    redirectToPassiveAfterFlow = redirectToPassiveAfterFlow
                            || initializationOutcome.requiresPassiveMode();
                    resultHandler.onResult(finalResult);
                });
            } catch (Exception e) {
                // Exceptions are logged and reported as a result, so the callback still unlocks
                // the controls.
                AarLogger.eNetworkLocal("shop buyer action execution failed", e);
                runOnUiThread(() -> resultHandler.onResult(ActionApi.ActionResult.from(0, "")));
            }
        }).start();
    }

    private void scheduleSessionTimeout() {
        // Removing first means repeated starts never leave two timers armed.
        handler.removeCallbacks(sessionTimeoutRunnable);
        if (sessionDeadlineMs <= 0) {
            return;
        }
        long remaining = sessionDeadlineMs - System.currentTimeMillis();
        // A deadline that has already passed is handled at once instead of being posted.
        if (remaining <= 0) {
            showSessionExpiredAndExitToMain();
            return;
        }
        handler.postDelayed(sessionTimeoutRunnable, remaining);
    }

    private boolean isSessionExpired() {
        // The deadline counts as inclusive: when the current time equals the deadline, the session
        // has expired.
        return sessionDeadlineMs > 0 && System.currentTimeMillis() >= sessionDeadlineMs;
    }

    private void showSessionExpiredAndExitToMain() {
        // The guard makes the exit idempotent; bannerController is null only when onCreate
        // returned early.
        if (exitingToMain || bannerController == null) return;
        exitingToMain = true;
        handler.removeCallbacks(sessionTimeoutRunnable);
        // Clears the spinner and overlays before showing the expiry banner, which then hands over
        // to finishToMain.
        setRequestInProgress(false);
        hideOverlays();
        bannerController.showError(getString(R.string.session_time_expired), 5000L, this::finishToMain);
    }

    private void showErrorAndFinish(String message) {
        // The first exit wins; any later error is ignored.
        if (exitingToMain) return;
        exitingToMain = true;
        handler.removeCallbacks(sessionTimeoutRunnable);
        bannerController.showError(message, 5000L, this::finishToMain);
    }

    private void finishToMain() {
        // Passive mode takes priority over cashier login, and cashier login over the brand home
        // screen.
        if (redirectToPassiveAfterFlow) {
            PassiveModeActivity.open(this);
            finish();
            return;
        }
        if (redirectToCashierAfterFlow) {
            CashierSessionManager.openCashierLogin(this);
            finish();
            return;
        }
        BrandHomeRouter.openHomeFromNestedFlow(this);
        finish();
    }

    /**
     * Uses the host's printable text for errors answered with HTTP 200, otherwise a generic message.
     */
    private String resolveBuyerActionErrorMessage(ActionApi.ActionResult result) {
        // Host text is used only when the error info reports HTTP 200 and the text is not blank;
        // otherwise the generic message is shown.
        if (result.getErrorInfo() != null && result.getErrorInfo().getHttpCode() == 200) {
            String toPrint = result.getToPrint() == null ? "" : result.getToPrint().trim();
            if (!toPrint.isEmpty()) {
                return toPrint;
            }
        }
        return getString(R.string.unexpected_error_see_logs);
    }

    private long parseIntegerPartToUnits(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) return 0;
        try {
            return new BigDecimal(rawValue.trim())
                    .setScale(0, RoundingMode.DOWN)
                    .longValueExact();
        } catch (Exception e) {
            return 0;
        }
    }

    private long resolveShopRedeemMaxUnits(String purchaseRawValue) {
        try {
            // The purchase becomes truncated minor units ("37.509" gives 3750), is compared with
            // the raw balance, and the smaller value is truncated to whole units: min(3750, 12599)
            // gives 37. Blank input throws and gives 0.
            BigDecimal purchaseUnits = new BigDecimal(purchaseRawValue.trim())
                    .movePointRight(2)
                    .setScale(0, RoundingMode.DOWN);
            BigDecimal maxUnits = purchaseUnits.min(new BigDecimal(rawBalanceMinor == null ? "0" : rawBalanceMinor.trim()));
            // A balance of "99" passes this check but truncates to 0 below, which also triggers
            // the too-small banner.
            if (maxUnits.compareTo(BigDecimal.ZERO) <= 0) {
                return 0;
            }
            return maxUnits.movePointLeft(2)
                    .setScale(0, RoundingMode.DOWN)
                    .longValueExact();
        } catch (Exception e) {
            return 0;
        }
    }

    private long parseBalanceToUnits(String rawMinorUnits) {
        try {
            // A null or non-numeric value throws and gives 0; "12599" gives 125.
            return new BigDecimal(rawMinorUnits)
                    .movePointLeft(2)
                    .setScale(0, RoundingMode.DOWN)
                    .longValueExact();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the 14-digit timestamp followed by two centisecond digits; 123 ms gives (123+5)/10 =
     * 12.
     */
    private String buildActionRrn(LocalDateTime rrnDateTime) {
        // Milliseconds rounded half up to centiseconds
        int centiseconds = (rrnDateTime.getNano() / 1000000 + 5) / 10;
        LocalDateTime adjustedDateTime = rrnDateTime;
        // Rounding can reach 100, as with 996 ms giving (996+5)/10 = 100; that carries into the
        // next second with centiseconds set to 0.
        if (centiseconds >= 100) {
            adjustedDateTime = rrnDateTime.plusSeconds(1);
            centiseconds = 0;
        }
        return adjustedDateTime.format(ACTION_RRN_BASE_FORMAT)
                + String.format(Locale.US, "%02d", centiseconds);
    }

    /**
     * Returns null for a blank or non-numeric offer id, and imposes no range limit.
     */
    private BigInteger parseOfferId(String rawValue) {
        if (rawValue == null || rawValue.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigInteger(rawValue.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Called on the UI thread by executeActionRequest with the final result.
     */
    private interface BuyerActionHandler {
        void onResult(ActionApi.ActionResult result);
    }
}
