/*
 * Shows one transaction passed in as JSON and lets the operator either award a discount on it or
 * redeem a client's balance against it, each started by scanning a client QR code. The scanner
 * result is routed by scanTarget: the award flow sends one host action and leaves the screen,
 * while the redeem flow first looks up the balance, opens an overlay for a whole-unit amount up to
 * the smaller of transaction amount and balance, then sends the spend action and waits for the
 * operator to confirm. Every host call goes through executeActionRequest, which works on a
 * background thread, gets or refreshes a session token and hands the result back on the main
 * thread. A five-minute screen deadline that survives recreation and a ten-minute transaction age
 * limit gate each action. Exits funnel through the exitingToMain latch, so only one
 * banner-then-leave sequence can run.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.currency.CurrencyDisplayResolver;
import com.velnotra.switchpasspos.currency.CurrencyResolver;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ActionApi;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.TransactionsApi;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.redeem.RedeemOverlayController;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Detail screen for one SwitchPass POS transaction with host-backed action flows.
 */
public class TransactionDetailsActivity extends AppCompatActivity {

    /**
     * Intent extra key for the raw transaction JSON; onCreate finishes at once if the extra is
     * missing or blank.
     */
    public static final String EXTRA_TRANSACTION_JSON = "extraTransactionJson";

    /**
     * Saved-state key for the deadline, so recreation keeps the original deadline instead of
     * granting a fresh five minutes.
     */
    private static final String STATE_SESSION_DEADLINE_MS = "sessionDeadlineMs";

    /**
     * Posts the timeout on the main thread; the same runnable instance is posted and removed,
     * which is what lets removeCallbacks cancel it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sessionTimeoutRunnable = this::showSessionExpiredAndExitToMain;

    private LocalDataSource localDataSource;
    private TopCountdownBannerController bannerController;
    private TransactionsApi.Transaction currentTransaction;
    private View hostRequestLoadingView;
    private View redeemOverlayRoot;
    private RedeemOverlayController redeemOverlayController;
    private Button awardDiscountButton;
    private Button redeemDiscountButton;

    private TextView detailAmountView;
    private TextView detailMarkupDiscountView;

    /**
     * Selects which flow the scanner result feeds; it is set just before each scanner launch and
     * read in the launcher callback.
     */
    private ScanTarget scanTarget = ScanTarget.AWARD;
    /**
     * Absolute wall-clock deadline in milliseconds, compared against System.currentTimeMillis by
     * the timer and by each action check.
     */
    private long sessionDeadlineMs;
    /**
     * Set once by whichever exit path runs first; later taps, host results and the timer see it
     * and do nothing.
     */
    private boolean exitingToMain;
    /**
     * True while a host request runs; it blocks new actions, disables the apply button and shows
     * the loading view.
     */
    private boolean requestInProgress;

    /**
     * Redeem amounts are whole units and become minor units by multiplying by 100 when sent; a max
     * of 0 means no entry is open, which keeps apply disabled.
     */
    private long redeemAmountUnits;
    private long redeemMaxUnits;
    /**
     * Client and offer from the balance lookup scan, kept so the later spend request targets the
     * same client without a second scan.
     */
    private String redeemClientId = "";
    private String redeemOfferId = "";
    /**
     * Balance as the host's minor-unit string; it stays "0" until a lookup succeeds.
     */
    private String redeemBalanceMinorUnits = "0";
    private boolean redeemFlowCompleted;
    private boolean exitAfterBannerQueue;
    /**
     * Sticky flags OR-ed from each post-token initialization outcome; exitToMainWithoutBanner
     * reads them to pick passive mode, cashier login or home.
     */
    private boolean redirectToCashierAfterFlow;
    private boolean redirectToPassiveAfterFlow;

    /**
     * Parses the transaction's created time; input must have exactly three fraction digits, and
     * any other shape fails the parse, which isTransactionTooOld treats as too old.
     */
    private static final DateTimeFormatter INPUT_DATE_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    /**
     * Date-time prefix of a generated RRN; buildActionRrn appends two centisecond digits, giving
     * 16 characters in total.
     */
    private static final DateTimeFormatter ACTION_RRN_BASE_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * 100 minor units is one whole unit, the smallest amount from which resolveRedeemMaxUnits can
     * yield a maximum of at least 1.
     */
    private static final BigDecimal MIN_REDEEM_TRANSACTION_MINOR_UNITS = BigDecimal.valueOf(100);

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager before anything else uses it, so resources
        // this activity loads resolve through the wrapped context.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    private enum ScanTarget {
        AWARD,
        REDEEM
    }

    /**
     * Receives the outcome of executeActionRequest; each path there calls it on the UI thread
     * after requestInProgress has been cleared.
     */
    private interface ActionResultHandler {
        void onResult(ActionApi.ActionResult result);
    }

    /**
     * Registered in a field initializer, which meets the platform rule that result launchers be
     * registered before the activity starts. Any result other than RESULT_OK with data, such as
     * the operator backing out of the scanner, is ignored without a banner.
     */
    private final ActivityResultLauncher<Intent> clientQrScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                    boolean invalidQr = result.getData().getBooleanExtra(
                            "invalidQr",
                            false
                    );
                    // An explicit invalid-QR flag from the scanner only shows a banner; the screen
                    // stays open so the operator can scan again.
                    if (invalidQr) {
                        showIncorrectQrBanner();
                        return;
                    }

                    String clientId = result.getData().getStringExtra("clientId");
                    String offerId = result.getData().getStringExtra("offerId");
                    // A blank client id is treated like an invalid QR; offerId may be null, which
                    // parseOfferId turns into no offer.
                    if (clientId == null || clientId.trim().isEmpty()) {
                        showIncorrectQrBanner();
                        return;
                    }

                    // scanTarget was set by the button that launched the scanner, so the same
                    // scanner serves both flows.
                    if (scanTarget == ScanTarget.AWARD) {
                        performAwardDiscount(clientId, offerId);
                    } else {
                        performRedeemLookup(clientId, offerId);
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The guard may redirect before any view exists, which is why onDestroy and other helpers
        // null-check the controllers and views.
        if (TransactionFeatureGuard.redirectToHomeIfTransactionsDisabled(this)) {
            return;
        }

        setContentView(R.layout.activity_transaction_details);

        localDataSource = LocalDataSource.getLocalDS(this);
        // Built before the JSON check so that an early finish still leaves a controller for
        // onDestroy to dismiss.
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeDetailsBanner));

        String transactionJson = getIntent().getStringExtra(EXTRA_TRANSACTION_JSON);
        if (transactionJson == null || transactionJson.trim().isEmpty()) {
            finish();
            return;
        }

        currentTransaction = TransactionsApi.Transaction.fromRawJson(transactionJson);
        // A first launch gets 300000 ms, five minutes from now; a restore reads the saved
        // deadline, and if the key is absent the default of now makes the session count as expired
        // at once.
        sessionDeadlineMs = savedInstanceState == null
                ? System.currentTimeMillis() + 300000L
                : savedInstanceState.getLong(STATE_SESSION_DEADLINE_MS, System.currentTimeMillis());

        bindViews(currentTransaction);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Armed in onStart and cancelled in onStop, so the timer never fires while the activity is
        // stopped; on return the remaining time is recomputed and expiry happens immediately if
        // the deadline passed meanwhile.
        scheduleSessionTimeout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(sessionTimeoutRunnable);
    }

    @Override
    protected void onDestroy() {
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_SESSION_DEADLINE_MS, sessionDeadlineMs);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the amount entry, resetting max and amount; while the success overlay
        // is visible back is swallowed, so the way out is the discount-provided action.
        if (redeemOverlayController != null && redeemOverlayController.isEntryVisible()) {
            hideRedeemOverlay();
            return;
        }

        if (redeemOverlayController != null && redeemOverlayController.isSuccessVisible()) {
            return;
        }

        super.onBackPressed();
    }

    private void bindViews(TransactionsApi.Transaction transaction) {
        ImageButton buttonBack = findViewById(R.id.buttonBack);
        awardDiscountButton = findViewById(R.id.buttonAwardDiscount);
        redeemDiscountButton = findViewById(R.id.buttonRedeemDiscount);

        TextView createdView = findViewById(R.id.textDetailCreated);
        detailAmountView = findViewById(R.id.textDetailAmount);
        TextView rrnView = findViewById(R.id.textDetailRrn);
        TextView actionTypeView = findViewById(R.id.textDetailActionType);
        TextView currencyView = findViewById(R.id.textDetailCurrency);
        detailMarkupDiscountView = findViewById(R.id.textDetailMarkupDiscount);
        LinearLayout productsContainer = findViewById(R.id.layoutProductsContainer);
        redeemOverlayRoot = findViewById(R.id.layoutRedeemOverlayRoot);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        // Overlay buttons route into this activity; each amount edit stores the value and
        // recomputes whether apply is allowed.
        redeemOverlayController = new RedeemOverlayController(this, redeemOverlayRoot, new RedeemOverlayController.Callbacks() {
            @Override
            public void onApply() {
                onRedeemApplyClick();
            }

            @Override
            public void onCancel() {
                hideRedeemOverlay();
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
        redeemOverlayController.setOnMaxClickListener(v -> applyMaxRedeemAmount());

        // Routed through onBackPressed so the toolbar back button follows the same overlay rules
        // as the system back.
        buttonBack.setOnClickListener(v -> onBackPressed());
        awardDiscountButton.setOnClickListener(v -> onAwardDiscountClick());
        redeemDiscountButton.setOnClickListener(v -> onRedeemDiscountClick());

        createdView.setText(TransactionFormatters.formatPlaceAndTime(
                this,
                transaction.getPlace(),
                transaction.getCreated()
        ));
        rrnView.setText(getString(R.string.transaction_details_rrn, transaction.getRrn()));
        TransactionActionTypePresenter.bind(actionTypeView, transaction.getActionType());
        // The shown currency falls back to the terminal currency through CurrencyResolver, the
        // same value later sent with the spend request.
        currencyView.setText(CurrencyDisplayResolver.toDisplayValue(resolveEffectiveCurrency(transaction.getCurrency())));
        renderTransactionSummary(transaction);
        populateProducts(productsContainer, transaction);
        // Starts with the overlay hidden and max 0, which enables both primary buttons and leaves
        // apply disabled.
        hideRedeemOverlay();
        updateRedeemApplyState();
    }

    private void onAwardDiscountClick() {
        // prepareForAction may finish or start the expiry exit; scanTarget is only changed when it
        // passes.
        if (!prepareForAction()) {
            return;
        }
        scanTarget = ScanTarget.AWARD;
        launchClientQrScanner();
    }

    private void onRedeemDiscountClick() {
        if (!prepareForAction()) {
            return;
        }
        // Pre-check before scanning: an amount below 100 minor units gets an error banner and the
        // screen stays; an unknown amount passes, leaving the decision to resolveRedeemMaxUnits
        // after the lookup.
        if (!hasLocallyRedeemableTransactionAmount()) {
            bannerController.showError(getString(R.string.redeem_discount_too_small), 5000L, null);
            return;
        }
        scanTarget = ScanTarget.REDEEM;
        launchClientQrScanner();
    }

    private boolean prepareForAction() {
        // Order matters: busy and exiting checks come first so repeated taps are dropped without
        // side effects, routing comes next and can finish the screen, and expiry comes last
        // because it starts the banner exit.
        if (requestInProgress || exitingToMain) {
            return false;
        }
        if (InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis())) {
            finish();
            return false;
        }
        if (isSessionExpired() || isTransactionTooOld()) {
            showSessionExpiredAndExitToMain();
            return false;
        }
        return true;
    }

    private void launchClientQrScanner() {
        Intent qrIntent = new Intent(this, AwardDiscountQrScannerActivity.class);
        // The scanner receives the same deadline, so time spent scanning counts against this
        // screen's session.
        qrIntent.putExtra("sessionDeadlineMs", sessionDeadlineMs);
        clientQrScanLauncher.launch(qrIntent);
    }

    private void performAwardDiscount(String clientId, String offerId) {
        // Checked again because time passed while the scanner was open and the session may have
        // expired.
        if (!prepareForAction()) {
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        // The award action type is derived from the transaction's own type; an empty mapping or
        // missing terminal id ends the screen with the generic error banner.
        String actionType = mapAwardDiscountActionType(currentTransaction.getActionType());
        if (terminalId.isEmpty() || actionType.isEmpty()) {
            showActionResultBannerAndExit(getString(R.string.unexpected_error_see_logs), false);
            return;
        }

        // Loading is shown before the cashier check, so the check below must clear it again before
        // routing away.
        setRequestInProgress(true);
        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        ActionApi.ActionRequestData requestData = new ActionApi.ActionRequestData(
                actionType,
                terminalId,
                cashierId,
                LocalDateTime.now(),
                clientId,
                currentTransaction.getRrn(),
                null,
                null,
                null,
                null,
                parseOfferId(offerId),
                null
        );

        // With cashiers enabled but none resolved, the request is dropped and routing plus finish
        // replace the result banner.
        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setRequestInProgress(false);
            InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis());
            finish();
            return;
        }

        // The award flow leaves the screen after the banner whether the host accepts or rejects
        // the action.
        executeActionRequest(requestData, result -> {
            if (result.getType() == ActionApi.ActionResult.Type.SUCCESS) {
                showActionResultBannerAndExit(getString(R.string.discount_successfully_awarded), true);
            } else {
                showActionResultBannerAndExit(resolveErrorBannerMessage(result), false);
            }
        });
    }

    private void performRedeemLookup(String clientId, String offerId) {
        if (!prepareForAction()) {
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            showActionResultBannerAndExit(getString(R.string.unexpected_error_see_logs), false);
            return;
        }

        // Stored before the request so the later apply can reuse them; a null offer is kept as an
        // empty string.
        redeemClientId = clientId;
        redeemOfferId = offerId == null ? "" : offerId;

        setRequestInProgress(true);
        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        // Balance lookup: action type "3" with no RRN or amount fields, using the constructor
        // overload that takes the extra trailing boolean.
        ActionApi.ActionRequestData requestData = new ActionApi.ActionRequestData(
                "3",
                terminalId,
                cashierId,
                LocalDateTime.now(),
                clientId,
                null,
                null,
                null,
                null,
                null,
                parseOfferId(offerId),
                null,
                true
        );

        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setRequestInProgress(false);
            InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis());
            finish();
            return;
        }

        executeActionRequest(requestData, result -> {
            if (result.getType() != ActionApi.ActionResult.Type.SUCCESS) {
                showActionResultBannerAndExit(resolveErrorBannerMessage(result), false);
                return;
            }
            // Success only opens the entry; a balance that is missing, unparseable or not above
            // zero ends the screen with the zero-balance banner.
            redeemBalanceMinorUnits = result.getBalance();
            if (!hasPositiveMinorUnits(redeemBalanceMinorUnits)) {
                showActionResultBannerAndExit(getString(R.string.balance_zero), false);
                return;
            }

            // The balance is shown in whole units rounded down, for example "12399" becomes 123.
            long balanceUnits = parseBalanceToUnits(redeemBalanceMinorUnits);
            showRedeemEntryOverlay(balanceUnits);
        });
    }

    private void onRedeemApplyClick() {
        // Reads the entered amount fresh and re-checks the 1..max range itself, so a tap that
        // reaches here with an out-of-range value does nothing; with max 19, an entry of 20 is
        // ignored.
        redeemAmountUnits = redeemOverlayController == null ? 0 : redeemOverlayController.getEnteredAmountUnits();
        if (requestInProgress || exitingToMain || redeemAmountUnits < 1 || redeemAmountUnits > redeemMaxUnits) {
            return;
        }
        // Unlike prepareForAction there is no routing check here, only expiry of the session and
        // of the transaction.
        if (isSessionExpired() || isTransactionTooOld()) {
            showSessionExpiredAndExitToMain();
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            showActionResultBannerAndExit(getString(R.string.unexpected_error_see_logs), false);
            return;
        }

        setRequestInProgress(true);
        LocalDateTime requestTime = LocalDateTime.now();
        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        // Each spend gets its own RRN from the request time, while the original transaction's RRN
        // travels in the following field.
        String uniqueRrn = buildActionRrn(requestTime);
        ActionApi.ActionRequestData requestData = new ActionApi.ActionRequestData(
                "38",
                terminalId,
                cashierId,
                requestTime,
                redeemClientId,
                uniqueRrn,
                currentTransaction.getRrn(),
                String.valueOf(redeemAmountUnits * 100),
                resolveEffectiveCurrency(currentTransaction.getCurrency()),
                null,
                null,
                parseOfferId(redeemOfferId),
                null
        );
        // Same cashier rule as the other requests: loading is cleared and the screen routes away
        // instead of sending.
        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setRequestInProgress(false);
            InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis());
            finish();
            return;
        }

        executeActionRequest(requestData, result -> {
            // Success does not exit: it switches to the success overlay and shows a banner, and
            // the operator leaves through the discount-provided action.
            if (result.getType() == ActionApi.ActionResult.Type.SUCCESS) {
                showRedeemSuccessOverlay();
                bannerController.showSuccess(getString(R.string.discount_successfully_used), 5000L, null);
                return;
            }

            // Result code "102" maps to insufficient funds; resolveErrorBannerMessage maps the
            // same code, so both branches give the same text for it.
            if ("102".equals(result.getResultCode())) {
                showActionResultBannerAndExit(getString(R.string.insufficient_funds), false);
            } else {
                showActionResultBannerAndExit(resolveErrorBannerMessage(result), false);
            }
        });
    }

    private void onDiscountProvidedClick() {
        if (exitingToMain) {
            return;
        }
        // Only the session deadline is checked here, not the transaction age, because the spend
        // has already gone through.
        if (isSessionExpired()) {
            showSessionExpiredAndExitToMain();
            return;
        }

        // The same single-exit guard as the other exits: later actions and the timer refuse.
        exitingToMain = true;
        hideRedeemOverlay();
        updatePrimaryActionButtonsEnabled(false);
        // The exit waits until the banner controller reports idle, so a success banner shown by
        // the apply step is not cut short.
        exitAfterBannerQueue = true;
        bannerController.awaitIdle(this::exitToMainWithoutBanner);
    }

    private String resolveEffectiveCurrency(String transactionCurrency) {
        // Transaction currency combined with the terminal's stored currency; used both for display
        // and for the spend request.
        return CurrencyResolver.resolveEffectiveCurrency(
                transactionCurrency,
                localDataSource.loadTerminalCurrency()
        );
    }

    private void performImmediateRedeemAwardFollowUp() {
        String terminalId = localDataSource.loadTerminalId().trim();
        String actionTypeId = mapAwardDiscountActionType(currentTransaction.getActionType());
        if (terminalId.isEmpty() || actionTypeId.isEmpty()) {
            redeemFlowCompleted = true;
            bannerController.showError(getString(R.string.unexpected_error_see_logs), 5000L, this::exitIfRequestedAfterBannerQueue);
            return;
        }

        setRequestInProgress(true);
        String discountMinorUnits = String.valueOf(redeemAmountUnits * 100);
        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        ActionApi.ActionRequestData requestData = new ActionApi.ActionRequestData(
                actionTypeId,
                terminalId,
                cashierId,
                LocalDateTime.now(),
                redeemClientId,
                currentTransaction.getRrn(),
                buildUpdatedTransactionAmount(discountMinorUnits),
                null,
                null,
                null,
                parseOfferId(redeemOfferId),
                buildRedeemAwardAdditionalData(discountMinorUnits)
        );

        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setRequestInProgress(false);
            InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis());
            finish();
            return;
        }

        executeActionRequest(requestData, result -> {
            redeemFlowCompleted = true;
            if (result.getType() == ActionApi.ActionResult.Type.SUCCESS) {
                bannerController.showSuccess(getString(R.string.discount_successfully_awarded), 5000L, this::exitIfRequestedAfterBannerQueue);
            } else {
                bannerController.showError(resolveErrorBannerMessage(result), 5000L, this::exitIfRequestedAfterBannerQueue);
            }
        });
    }

    private void exitIfRequestedAfterBannerQueue() {
        if (exitAfterBannerQueue && !bannerController.isShowing()) {
            exitToMainWithoutBanner();
        }
    }

    private String buildUpdatedTransactionAmount(String discountMinorUnits) {
        try {
            BigDecimal currentAmount = new BigDecimal(currentTransaction.getAmount());
            BigDecimal usedDiscount = new BigDecimal(discountMinorUnits);
            return currentAmount.subtract(usedDiscount).toPlainString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private String buildUpdatedTransactionMarkupDiscount(String discountMinorUnits) {
        try {
            BigDecimal currentMarkupDiscount = resolveTransactionLevelMarkupDiscountMinorUnits();
            BigDecimal usedDiscount = new BigDecimal(discountMinorUnits);
            return currentMarkupDiscount.add(usedDiscount).toPlainString();
        } catch (Exception ignored) {
            return discountMinorUnits == null ? "" : discountMinorUnits;
        }
    }

    private BigDecimal resolveTransactionLevelMarkupDiscountMinorUnits() {
        BigDecimal directMarkupDiscount = safeMinorUnits(currentTransaction.getMarkupDiscount());
        if (directMarkupDiscount.compareTo(BigDecimal.ZERO) != 0) {
            return directMarkupDiscount;
        }

        try {
            String rawAdditionalData = currentTransaction.getAdditionalDataRawJson();
            if (rawAdditionalData == null || rawAdditionalData.trim().isEmpty()) {
                return BigDecimal.ZERO;
            }
            JSONObject additionalData = new JSONObject(rawAdditionalData);
            return safeMinorUnits(additionalData.optString("markupDiscount", ""));
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    private JSONObject buildRedeemAwardAdditionalData(String discountMinorUnits) {
        try {
            JSONObject additionalData = new JSONObject();
            additionalData.put("markupDiscount", buildUpdatedTransactionMarkupDiscount(discountMinorUnits));
            return additionalData;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void executeActionRequest(
            ActionApi.ActionRequestData requestData,
            ActionResultHandler resultHandler
    ) {
        // A plain background thread does the network work; every field write and handler call is
        // posted with runOnUiThread, so shared state is only changed on the main thread.
        new Thread(() -> {
            try {
                String terminalId = requestData.getTerminalId();
                // The false flag asks for the existing token where one is usable; the forced
                // refresh comes only after an expired-token reply.
                HostSessionManager.SessionResult sessionResult = HostSessionManager
                        .ensureSessionToken(localDataSource, terminalId, false);
                // Without a token the host is never called, and the handler gets
                // ActionResult.from(0, "") in place of a host reply.
                if (!sessionResult.isSuccess()) {
                    runOnUiThread(() -> {
                        setRequestInProgress(false);
                        resultHandler.onResult(ActionApi.ActionResult.from(0, ""));
                    });
                    return;
                }

                ActionApi.ActionResult result = ActionApi.performAction(
                        requestData,
                        sessionResult.getToken()
                );

                // At most one retry: on an expired-token error the token is refreshed with the
                // true flag and the request is sent once more; whatever the second attempt returns
                // is passed on.
                if (result.getType() == ActionApi.ActionResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        runOnUiThread(() -> {
                            setRequestInProgress(false);
                            resultHandler.onResult(ActionApi.ActionResult.from(0, ""));
                        });
                        return;
                    }

                    result = ActionApi.performAction(requestData, sessionResult.getToken());
                }

                // Runs after every completed action, with the token result from the last attempt;
                // its outcome only sets redirect flags, and the handler still runs first, with the
                // redirect taking effect at exit.
                HostSessionManager.PostCreateTokenInitializationOutcome initializationOutcome =
                        HostSessionManager.runPostCreateTokenInitialization(
                                getApplicationContext(),
                                localDataSource,
                                terminalId,
                                sessionResult
                        );
                ActionApi.ActionResult finalResult = result;
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    // OR keeps a redirect requested by an earlier request in this screen even if
                    // this one does not ask for it.
                    redirectToCashierAfterFlow = redirectToCashierAfterFlow
                            || initializationOutcome.requiresCashierLogin();
                    redirectToPassiveAfterFlow = redirectToPassiveAfterFlow
                            || initializationOutcome.requiresPassiveMode();
                    resultHandler.onResult(finalResult);
                });
            } catch (Exception exception) {
                AarLogger.eNetworkLocal("action execution failed", exception);
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    resultHandler.onResult(ActionApi.ActionResult.from(0, ""));
                });
            }
        }).start();
    }

    private void showRedeemEntryOverlay(long balanceUnits) {
        // Max is computed before anything is shown; if it is 0 only the error banner appears and
        // the screen stays open without an overlay.
        redeemMaxUnits = resolveRedeemMaxUnits();
        if (redeemMaxUnits <= 0) {
            bannerController.showError(getString(R.string.redeem_discount_too_small), 5000L, null);
            return;
        }

        // Amount, completion and exit flags are reset for each new entry so nothing from an
        // earlier entry carries over.
        redeemAmountUnits = 0;
        redeemFlowCompleted = false;
        exitAfterBannerQueue = false;
        redeemOverlayController.setBalanceValue(String.valueOf(balanceUnits));
        redeemOverlayController.setRangeText(redeemOverlayController.buildBoldRangeText(
                getString(R.string.redeem_discount_range),
                "1",
                String.valueOf(redeemMaxUnits)
        ));
        redeemOverlayController.clearAmount();
        redeemOverlayController.showEntry();

        updatePrimaryActionButtonsEnabled(false);
        updateRedeemApplyState();
    }

    private void showRedeemSuccessOverlay() {
        redeemOverlayController.showSuccess();
        // The success amount is the redeemAmountUnits value that passed validation in
        // onRedeemApplyClick.
        redeemOverlayController.setSuccessAmount(String.valueOf(redeemAmountUnits));
        updatePrimaryActionButtonsEnabled(false);
    }

    private void hideRedeemOverlay() {
        if (redeemOverlayController != null) {
            redeemOverlayController.hideAll();
        }
        // Zeroing max keeps apply disabled until the next entry is opened.
        redeemMaxUnits = 0;
        redeemAmountUnits = 0;
        updatePrimaryActionButtonsEnabled(true);
        updateRedeemApplyState();
    }

    private BigDecimal safeMinorUnits(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    private void renderTransactionSummary(TransactionsApi.Transaction transaction) {
        // Null checks cover calls made before bindViews found the views.
        if (detailAmountView != null) {
            detailAmountView.setText(formatMoneyValue(transaction.getAmount()));
        }

        if (detailMarkupDiscountView == null) {
            return;
        }

        // The markup line is shown only for a value that is non-zero or unparseable, and hidden
        // with empty text otherwise.
        if (shouldShowMarkupDiscount(transaction.getMarkupDiscount())) {
            detailMarkupDiscountView.setText(getString(
                    R.string.transaction_details_markup_discount,
                    formatMoneyValue(transaction.getMarkupDiscount())
            ));
            detailMarkupDiscountView.setVisibility(View.VISIBLE);
        } else {
            detailMarkupDiscountView.setText("");
            detailMarkupDiscountView.setVisibility(View.GONE);
        }
    }

    private void applyMaxRedeemAmount() {
        // Does nothing when no entry is open, since max is then 0.
        if (redeemMaxUnits <= 0) {
            return;
        }

        redeemOverlayController.setAmountText(String.valueOf(redeemMaxUnits));
    }

    /**
     * Single place that flips the busy state, so the loading view, primary buttons and apply
     * button always change together.
     */
    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        syncPrimaryActionButtonsState();
        updateRedeemApplyState();
    }

    private void syncPrimaryActionButtonsState() {
        // Primary buttons stay disabled while the entry or success overlay is visible, even after
        // a request finishes.
        boolean overlayBlocksToolbar = redeemOverlayController != null
                && (redeemOverlayController.isEntryVisible() || redeemOverlayController.isSuccessVisible());
        updatePrimaryActionButtonsEnabled(!requestInProgress && !overlayBlocksToolbar);
    }

    private void updateRedeemApplyState() {
        redeemAmountUnits = redeemOverlayController == null ? 0 : redeemOverlayController.getEnteredAmountUnits();
        // With max 19, entries 0 and 20 disable apply while 1 through 19 enable it; during a
        // request it is disabled regardless.
        boolean enabled = !requestInProgress && redeemAmountUnits >= 1 && redeemAmountUnits <= redeemMaxUnits;
        if (redeemOverlayController != null) {
            redeemOverlayController.setApplyEnabled(enabled);
        }
    }

    private void updatePrimaryActionButtonsEnabled(boolean enabled) {
        if (awardDiscountButton != null) {
            awardDiscountButton.setEnabled(enabled);
            awardDiscountButton.setClickable(enabled);
            // Disabled buttons are also made non-clickable and dimmed to 45% opacity.
            awardDiscountButton.setAlpha(enabled ? 1f : 0.45f);
        }
        if (redeemDiscountButton != null) {
            redeemDiscountButton.setEnabled(enabled);
            redeemDiscountButton.setClickable(enabled);
            redeemDiscountButton.setAlpha(enabled ? 1f : 0.45f);
        }
    }

    private boolean hasLocallyRedeemableTransactionAmount() {
        // Amount falls back to total product cost when the amount is blank; null means neither
        // could be read.
        BigDecimal transactionAmount = parseMinorUnitsOrNull(
                firstNonEmpty(currentTransaction.getAmount(), currentTransaction.getTotalPcost())
        );
        if (transactionAmount == null) {
            return true;
        }
        return transactionAmount.compareTo(MIN_REDEEM_TRANSACTION_MINOR_UNITS) >= 0;
    }

    private BigDecimal parseMinorUnitsOrNull(String value) {
        // Unlike safeMinorUnits, which gives zero, this returns null for blank, "null" or
        // unparseable text so callers can tell unknown from zero.
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private long resolveRedeemMaxUnits() {
        try {
            // Allowed max is the smaller of transaction amount and balance, in whole units rounded
            // down: amount 1999 and balance 5000 give 1999, which becomes 19.99 and then 19.
            BigDecimal txAmount = new BigDecimal(firstNonEmpty(currentTransaction.getAmount(), currentTransaction.getTotalPcost()));
            BigDecimal balance = new BigDecimal(redeemBalanceMinorUnits == null ? "0" : redeemBalanceMinorUnits.trim());
            BigDecimal maxMinor = txAmount.min(balance);
            if (maxMinor.compareTo(BigDecimal.ZERO) <= 0) {
                return 0;
            }
            BigDecimal maxUnits = maxMinor.movePointLeft(2).setScale(0, RoundingMode.DOWN);
            // A value too large for long makes longValueExact throw, which is caught and treated
            // as no room, the same as a blank amount.
            return maxUnits.longValueExact();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private String resolveErrorBannerMessage(ActionApi.ActionResult result) {
        // Host text is used only when error info carries HTTP 200, preferring the printable text
        // over the error message; any other case falls back to the generic message.
        if ("102".equals(result.getResultCode())) {
            return getString(R.string.insufficient_funds);
        }
        if (result.getErrorInfo() != null && result.getErrorInfo().getHttpCode() == 200) {
            String hostMessage = firstNonEmpty(result.getToPrint(), result.getErrorInfo().getMessage());
            return hostMessage.trim().isEmpty() ? getString(R.string.unexpected_error_see_logs) : hostMessage;
        }
        return getString(R.string.unexpected_error_see_logs);
    }

    /**
     * Returns the first non-blank value already trimmed, or an empty string, so callers can trim
     * or parse without a null check.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Null, unparseable or too-large input yields 0.
     */
    private long parseBalanceToUnits(String minorBalance) {
        try {
            BigDecimal balanceMinor = new BigDecimal(minorBalance);
            BigDecimal balanceUnits = balanceMinor.movePointLeft(2).setScale(0, RoundingMode.DOWN);
            return balanceUnits.longValueExact();
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Null counts as zero, and unparseable text counts as not positive.
     */
    private boolean hasPositiveMinorUnits(String minorUnits) {
        try {
            BigDecimal amount = new BigDecimal(minorUnits == null ? "0" : minorUnits.trim());
            return amount.compareTo(BigDecimal.ZERO) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * At .994 seconds the sum is (994 + 5) / 10 = 99, giving the suffix "99"; the result is 14
     * date-time digits plus two.
     */
    private String buildActionRrn(LocalDateTime requestTime) {
        // Milliseconds rounded to hundredths of a second; carries into the next second at 100.
        int centiseconds = (requestTime.getNano() / 1000000 + 5) / 10;
        LocalDateTime normalizedTime = requestTime;
        if (centiseconds >= 100) {
            // plusSeconds carries through minutes, hours and days, so the formatted prefix stays a
            // valid time.
            normalizedTime = requestTime.plusSeconds(1);
            centiseconds = 0;
        }
        return normalizedTime.format(ACTION_RRN_BASE_FORMAT)
                + String.format(Locale.US, "%02d", centiseconds);
    }

    /**
     * A blank or non-numeric offer becomes null, so the request then carries no offer id.
     */
    private BigInteger parseOfferId(String offerId) {
        if (offerId == null || offerId.trim().isEmpty()) {
            return null;
        }

        try {
            return new BigInteger(offerId.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private void populateProducts(LinearLayout productsContainer, TransactionsApi.Transaction transaction) {
        // Cleared first so a rebuild does not append duplicate rows.
        productsContainer.removeAllViews();

        for (int i = 0; i < transaction.getProducts().size(); i++) {
            TransactionsApi.Product product = transaction.getProducts().get(i);

            LinearLayout row = new LinearLayout(this);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView nameView = new TextView(this);
            // Zero width with weight 1 lets the name fill the remaining width while the amount
            // keeps its natural width on the right.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
            );
            nameView.setLayoutParams(nameParams);
            nameView.setText(product.getName());
            nameView.setTextColor(getColor(R.color.app_text_primary));
            nameView.setTextSize(15);

            TextView amountView = new TextView(this);
            amountView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            amountView.setText(getString(R.string.transaction_amount_value, formatMoneyValue(product.getPcost())));
            amountView.setTextColor(getColor(R.color.app_text_primary));
            amountView.setTextSize(15);

            row.addView(nameView);
            row.addView(amountView);
            productsContainer.addView(row);

            TextView metaView = new TextView(this);
            metaView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            metaView.setText(getString(
                    R.string.transaction_details_product_meta,
                    formatMoneyValue(product.getPrice()),
                    formatQuantityValue(product.getQuantity())
            ));
            metaView.setTextColor(getColor(R.color.app_text_secondary));
            metaView.setTextSize(13);
            // Padding and margins here are raw pixels, while setTextSize uses sp.
            metaView.setPadding(0, 4, 0, 0);
            productsContainer.addView(metaView);

            if (shouldShowMarkupDiscount(product.getMarkupDiscount())) {
                TextView markupDiscountView = new TextView(this);
                markupDiscountView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                markupDiscountView.setText(getString(
                        R.string.transaction_details_product_markup_discount,
                        formatMoneyValue(product.getMarkupDiscount())
                ));
                markupDiscountView.setTextColor(getColor(R.color.app_text_secondary));
                markupDiscountView.setTextSize(13);
                markupDiscountView.setPadding(0, 4, 0, 0);
                productsContainer.addView(markupDiscountView);
            }

            // Dividers go only between products, never after the last one.
            if (i < transaction.getProducts().size() - 1) {
                View divider = new View(this);
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1
                );
                divider.setLayoutParams(dividerParams);
                divider.setBackgroundColor(getColor(R.color.app_stroke));
                ((LinearLayout.LayoutParams) divider.getLayoutParams()).topMargin = 12;
                ((LinearLayout.LayoutParams) divider.getLayoutParams()).bottomMargin = 12;
                productsContainer.addView(divider);
            }
        }
    }

    private void scheduleSessionTimeout() {
        // Any earlier post is removed first, so repeated onStart calls keep exactly one pending
        // timeout.
        handler.removeCallbacks(sessionTimeoutRunnable);
        long remainingMs = sessionDeadlineMs - System.currentTimeMillis();
        if (remainingMs <= 0) {
            showSessionExpiredAndExitToMain();
            return;
        }
        handler.postDelayed(sessionTimeoutRunnable, remainingMs);
    }

    private boolean isSessionExpired() {
        // The deadline itself already counts as expired.
        return System.currentTimeMillis() >= sessionDeadlineMs;
    }

    private boolean isTransactionTooOld() {
        try {
            LocalDateTime createdAt = LocalDateTime.parse(currentTransaction.getCreated(), INPUT_DATE_FORMAT);
            // Created time plus ten minutes is compared with the device's local now, since both
            // are read as zone-less local times; a parse failure counts as too old.
            return LocalDateTime.now().isAfter(createdAt.plusMinutes(10));
        } catch (Exception ignored) {
            return true;
        }
    }

    private void showSessionExpiredAndExitToMain() {
        // The latch makes this safe to reach from both the timer and action checks; only the first
        // call shows the banner.
        if (exitingToMain) {
            return;
        }
        exitingToMain = true;
        handler.removeCallbacks(sessionTimeoutRunnable);
        // The exit runs as the banner callback, so the operator sees the message before leaving.
        bannerController.showError(getString(R.string.session_time_expired), 5000L, this::exitToMainWithoutBanner);
    }

    private void showActionResultBannerAndExit(String message, boolean success) {
        if (exitingToMain) {
            return;
        }
        exitingToMain = true;
        handler.removeCallbacks(sessionTimeoutRunnable);
        // The overlay is hidden so no entry or success view stays under the exit banner.
        hideRedeemOverlay();
        if (success) {
            bannerController.showSuccess(message, 5000L, this::exitToMainWithoutBanner);
        } else {
            bannerController.showError(message, 5000L, this::exitToMainWithoutBanner);
        }
    }

    private void showIncorrectQrBanner() {
        bannerController.showError(
                getString(R.string.incorrect_client_qr),
                5000L,
                null
        );
    }

    private void exitToMainWithoutBanner() {
        // Passive mode takes priority over cashier login, and both take priority over home.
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
        // Transition animation is suppressed only on the path to home.
        overridePendingTransition(0, 0);
        finish();
    }

    private String mapAwardDiscountActionType(String transactionActionType) {
        // Transaction type "4" maps to "34" and "6" to "36"; any other type gives an empty string,
        // which callers treat as an unexpected error.
        if ("4".equals(transactionActionType)) {
            return "34";
        }
        if ("6".equals(transactionActionType)) {
            return "36";
        }
        return "";
    }

    private String formatMoneyValue(String minorUnits) {
        try {
            BigDecimal value = new BigDecimal(minorUnits);
            // Minor units to two decimals rounded down: "12345" gives 123.45, "-5" gives -0.05;
            // unparseable text is returned unchanged.
            BigDecimal major = value.movePointLeft(2).setScale(2, RoundingMode.DOWN);
            return major.toPlainString();
        } catch (Exception ignored) {
            return minorUnits;
        }
    }

    private String formatQuantityValue(String milliUnits) {
        try {
            // Thousandths to units without trailing zeros: "1500" gives 1.5; "10000" strips to
            // 1E+1, whose negative scale is reset so it prints as 10.
            BigDecimal quantity = new BigDecimal(milliUnits).movePointLeft(3).stripTrailingZeros();
            if (quantity.scale() < 0) {
                quantity = quantity.setScale(0, RoundingMode.DOWN);
            }
            return quantity.toPlainString();
        } catch (Exception ignored) {
            return milliUnits;
        }
    }

    private boolean shouldShowMarkupDiscount(String markupDiscountMinorUnits) {
        if (markupDiscountMinorUnits == null) {
            return false;
        }

        String trimmedValue = markupDiscountMinorUnits.trim();
        if (trimmedValue.isEmpty() || "null".equalsIgnoreCase(trimmedValue)) {
            return false;
        }

        try {
            BigDecimal minorUnits = new BigDecimal(trimmedValue);
            return minorUnits.compareTo(BigDecimal.ZERO) != 0;
        } catch (Exception ignored) {
            // Unparseable text still counts as something to show, and formatMoneyValue then
            // displays it as received.
            return true;
        }
    }
}
