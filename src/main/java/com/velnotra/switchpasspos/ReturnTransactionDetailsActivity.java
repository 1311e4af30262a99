/*
 * Shows one past transaction, passed in as raw JSON, and lets the operator send a return request
 * for it to the host. onCreate parses the transaction and renders the summary and product rows.
 * The make-return button opens a confirm overlay, and its confirm button calls
 * performReturnAction, which builds an ActionApi request and runs it on a background thread under
 * a session token, retrying once after a token refresh. Host outcomes end in showBannerAndFinish,
 * which shows a timed banner and then returns RESULT_OK, possibly redirecting to passive mode or
 * cashier login. The requestInProgress and finishingAfterBanner flags, changed only on the UI
 * thread, gate the buttons, overlay and back key.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.currency.CurrencyDisplayResolver;
import com.velnotra.switchpasspos.currency.CurrencyResolver;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ActionApi;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.TransactionsApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

import org.json.JSONObject;

public class ReturnTransactionDetailsActivity extends AppCompatActivity {
    /**
     * Intent extra that holds the transaction's raw JSON; onCreate finishes at once when it is
     * missing or blank.
     */
    public static final String EXTRA_TRANSACTION_JSON = "extraReturnTransactionJson";
    /**
     * Result extra, set to true on every banner completion whatever the outcome, so the caller can
     * reload its list.
     */
    public static final String EXTRA_REFRESH_ARCHIVE = "refreshArchive";

    private LocalDataSource localDataSource;
    /**
     * Parsed once in onCreate and then read both for rendering and for building the return
     * request.
     */
    private TransactionsApi.Transaction currentTransaction;
    private TopCountdownBannerController bannerController;
    private Button makeReturnButton;
    private View confirmOverlay;
    private View confirmSheet;
    private Button confirmReturnButton;
    private View hostRequestLoadingView;
    /**
     * True from request start until the thread posts its outcome back; while set, the buttons are
     * disabled and re-entry into the request is blocked.
     */
    private boolean requestInProgress;
    /**
     * Set once by the first showBannerAndFinish call and never cleared, so later banners, back
     * presses and overlay openings are ignored until the activity finishes.
     */
    private boolean finishingAfterBanner;
    /**
     * These two flags are only ever OR-ed on, from the post-token initialization outcome. They are
     * read when the banner completes, and the passive flag is checked before the cashier flag.
     */
    private boolean redirectToCashierAfterFlow;
    private boolean redirectToPassiveAfterFlow;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no views or fields are set up; onDestroy must tolerate
        // a null bannerController for this case.
        if (TransactionFeatureGuard.redirectToHomeIfTransactionsDisabled(this)) {
            return;
        }
        setContentView(R.layout.activity_return_transaction_details);

        localDataSource = LocalDataSource.getLocalDS(this);
        // Created before the payload check, so the banner view exists even when the activity
        // finishes early below.
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeReturnDetailsBanner));

        String transactionJson = getIntent().getStringExtra(EXTRA_TRANSACTION_JSON);
        if (transactionJson == null || transactionJson.trim().isEmpty()) {
            finish();
            return;
        }

        currentTransaction = TransactionsApi.Transaction.fromRawJson(transactionJson);
        // Runs after parsing but before any view binding. If the router sends the user elsewhere,
        // this screen closes without rendering.
        if (InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis())) {
            finish();
            return;
        }

        bindViews();
        renderTransactionSummary();
        populateProducts();
    }

    @Override
    protected void onDestroy() {
        // Null check covers the early return after the feature guard, where no banner controller
        // was created.
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open confirm overlay first, instead of leaving the screen.
        if (confirmOverlay != null && confirmOverlay.getVisibility() == View.VISIBLE) {
            hideConfirmOverlay();
            return;
        }
        // While the final banner runs, back is swallowed so that the banner's completion callback
        // alone sets the result and finishes.
        if (finishingAfterBanner) {
            return;
        }
        super.onBackPressed();
    }

    private void bindViews() {
        ImageButton backButton = findViewById(R.id.buttonBack);
        makeReturnButton = findViewById(R.id.buttonMakeReturn);
        confirmOverlay = findViewById(R.id.layoutReturnConfirmOverlay);
        confirmSheet = findViewById(R.id.layoutReturnConfirmSheet);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);

        confirmReturnButton = findViewById(R.id.buttonConfirmReturn);
        Button cancelReturnButton = findViewById(R.id.buttonCancelReturn);

        backButton.setOnClickListener(v -> onBackPressed());
        makeReturnButton.setOnClickListener(v -> showConfirmOverlay());

        // A tap on the dimmed area outside the sheet dismisses the overlay; the sheet listener
        // below stops taps inside it from reaching this one.
        confirmOverlay.setOnClickListener(v -> hideConfirmOverlay());
        confirmSheet.setOnClickListener(v -> {
            // Intentionally consume clicks inside sheet
        });
        cancelReturnButton.setOnClickListener(v -> hideConfirmOverlay());
        // performReturnAction re-checks the flags itself, since a tap can arrive before the
        // disabled state is applied.
        confirmReturnButton.setOnClickListener(v -> performReturnAction());
    }

    private void renderTransactionSummary() {
        TextView createdText = findViewById(R.id.textReturnDetailCreated);
        TextView amountText = findViewById(R.id.textReturnDetailAmount);
        TextView rrnText = findViewById(R.id.textReturnDetailRrn);
        TextView actionTypeText = findViewById(R.id.textReturnDetailActionType);
        TextView currencyText = findViewById(R.id.textReturnDetailCurrency);
        TextView markupDiscountText = findViewById(R.id.textReturnDetailMarkupDiscount);

        createdText.setText(TransactionFormatters.formatPlaceAndTime(this, currentTransaction.getPlace(), currentTransaction.getCreated()));
        amountText.setText(
                getString(
                        R.string.transaction_amount_value,
                        TransactionFormatters.formatAmount(currentTransaction.getAmount())
                )
        );
        rrnText.setText(getString(R.string.transaction_details_rrn, currentTransaction.getRrn()));
        TransactionActionTypePresenter.bind(actionTypeText, currentTransaction.getActionType());
        // The same resolveEffectiveCurrency call feeds the request, so the currency shown here
        // matches the one sent to the host.
        currencyText.setText(CurrencyDisplayResolver.toDisplayValue(resolveEffectiveCurrency(currentTransaction.getCurrency())));
        // The markup/discount line is shown only for a non-zero or unparseable value; otherwise it
        // is cleared and removed from layout.
        if (shouldShowMarkupDiscount(currentTransaction.getMarkupDiscount())) {
            markupDiscountText.setText(
                    getString(
                            R.string.transaction_details_markup_discount,
                            formatMoneyValue(currentTransaction.getMarkupDiscount())
                    )
            );
            markupDiscountText.setVisibility(View.VISIBLE);
        } else {
            markupDiscountText.setText("");
            markupDiscountText.setVisibility(View.GONE);
        }
    }

    private void populateProducts() {
        LinearLayout productsContainer = findViewById(R.id.layoutReturnProductsContainer);
        // Cleared first so that a repeated call does not duplicate rows.
        productsContainer.removeAllViews();

        // For each product this adds a horizontal name/cost row and a secondary price-and-quantity
        // line. It adds a divider only between products, never after the last one.
        for (int i = 0; i < currentTransaction.getProducts().size(); i++) {
            TransactionsApi.Product product = currentTransaction.getProducts().get(i);
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            row.setOrientation(LinearLayout.HORIZONTAL);

            TextView nameText = new TextView(this);
            // Zero width with weight 1 makes the name take all leftover width, pushing the cost to
            // the right edge.
            nameText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            nameText.setText(product.getName());
            nameText.setTextColor(getColor(R.color.app_text_primary));
            nameText.setTextSize(15f);

            TextView pcostText = new TextView(this);
            pcostText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            pcostText.setText(
                    getString(
                            R.string.transaction_amount_value,
                            formatMoneyValue(product.getPcost())
                    )
            );
            pcostText.setTextColor(getColor(R.color.app_text_primary));
            pcostText.setTextSize(15f);

            row.addView(nameText);
            row.addView(pcostText);
            productsContainer.addView(row);

            TextView priceAndQuantityText = new TextView(this);
            priceAndQuantityText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            priceAndQuantityText.setText(
                    getString(
                            R.string.transaction_details_product_meta,
                            formatMoneyValue(product.getPrice()),
                            formatQuantityValue(product.getQuantity())
                    )
            );
            priceAndQuantityText.setTextColor(getColor(R.color.app_text_secondary));
            priceAndQuantityText.setTextSize(13f);
            // Padding and the divider margins below are raw pixels, not dp, since setPadding and
            // LayoutParams margins take pixel values.
            priceAndQuantityText.setPadding(0, 4, 0, 0);
            productsContainer.addView(priceAndQuantityText);

            if (i < currentTransaction.getProducts().size() - 1) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        1
                ));
                divider.setBackgroundColor(getColor(R.color.app_stroke));
                ((LinearLayout.LayoutParams) divider.getLayoutParams()).topMargin = 12;
                ((LinearLayout.LayoutParams) divider.getLayoutParams()).bottomMargin = 12;
                productsContainer.addView(divider);
            }
        }
    }

    /**
     * Single place to toggle the loading state; it keeps the overlay spinner and the button
     * enablement in step.
     */
    private void setRequestInProgress(boolean inProgress) {
        requestInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        syncReturnActionButtonsState();
    }

    private void syncReturnActionButtonsState() {
        // The buttons are usable only when no request is running and no final banner is showing;
        // otherwise they are dimmed to 0.45 alpha and made non-clickable.
        boolean canInteract = !requestInProgress && !finishingAfterBanner;
        if (makeReturnButton != null) {
            makeReturnButton.setEnabled(canInteract);
            makeReturnButton.setClickable(canInteract);
            makeReturnButton.setAlpha(canInteract ? 1f : 0.45f);
        }
        if (confirmReturnButton != null) {
            confirmReturnButton.setEnabled(canInteract);
            confirmReturnButton.setClickable(canInteract);
            confirmReturnButton.setAlpha(canInteract ? 1f : 0.45f);
        }
    }

    private void showConfirmOverlay() {
        // Blocks reopening the confirmation once a request has started or the screen is closing.
        if (requestInProgress || finishingAfterBanner) {
            return;
        }
        confirmOverlay.setVisibility(View.VISIBLE);
    }

    private void hideConfirmOverlay() {
        confirmOverlay.setVisibility(View.GONE);
    }

    private void performReturnAction() {
        if (requestInProgress || finishingAfterBanner) {
            return;
        }
        // Routing is checked again at submit time, because the session state may have changed
        // since onCreate.
        if (InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis())) {
            finish();
            return;
        }
        // The overlay is hidden before validation, so any error banner is not covered by the
        // sheet.
        hideConfirmOverlay();

        String terminalId = localDataSource.loadTerminalId().trim();
        String mappedActionType = mapReturnActionType(currentTransaction.getActionType());
        // Only source types "4" and "6" map to a return type, so any other type, or a blank
        // terminal id, ends with the generic error banner and no request.
        if (terminalId.isEmpty() || mappedActionType.isEmpty()) {
            showBannerAndFinish(getString(R.string.unexpected_error_see_logs), false);
            return;
        }

        // Loading is turned on before the cashier check, so the branch below must turn it off
        // again before leaving.
        setRequestInProgress(true);
        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        // Reuses the original transaction's RRN, amount and resolved currency. A blank client id
        // is sent as null, and malformed additional data is sent as a null payload.
        ActionApi.ActionRequestData requestData = new ActionApi.ActionRequestData(
                mappedActionType,
                terminalId,
                cashierId,
                LocalDateTime.now(),
                sanitizeClientId(currentTransaction.getClientId()),
                currentTransaction.getRrn(),
                currentTransaction.getAmount(),
                resolveEffectiveCurrency(currentTransaction.getCurrency()),
                null,
                null,
                null,
                buildAdditionalDataPayload()
        );

        // With cashiers enabled but no cashier id resolved, nothing is sent: the router is
        // invoked, its return value is ignored, and the screen finishes regardless.
        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setRequestInProgress(false);
            InitializationFlowRouter.routePassiveThenCashierIfNeeded(this, localDataSource, System.currentTimeMillis());
            finish();
            return;
        }

        executeReturnActionRequest(requestData);
    }

    private String resolveEffectiveCurrency(String transactionCurrency) {
        return CurrencyResolver.resolveEffectiveCurrency(transactionCurrency, localDataSource.loadTerminalCurrency());
    }

    private void executeReturnActionRequest(ActionApi.ActionRequestData requestData) {
        // The terminal id is re-read here rather than taken from the request, and the thread uses
        // it for the token calls.
        String terminalId = localDataSource.loadTerminalId().trim();
        // Network work runs off the main thread; every view or flag change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                HostSessionManager.SessionResult sessionResult =
                        HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    // Copied into a final local because sessionResult is reassigned below and so
                    // cannot be captured by the lambda.
                    HostSessionManager.SessionResult failedSession = sessionResult;
                    runOnUiThread(() -> {
                        setRequestInProgress(false);
                        showBannerAndFinish(resolveActionErrorMessage(null, failedSession.getErrorInfo()), false);
                    });
                    return;
                }

                ActionApi.ActionResult result = ActionApi.performAction(requestData, sessionResult.getToken());
                // Only an error that HostSessionManager classifies as an expired token triggers
                // the retry. The token is requested again with the flag set to true, and the
                // action is sent at most once more.
                if (result.getType() == ActionApi.ActionResult.Type.ERROR &&
                        HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        HostSessionManager.SessionResult failedRefresh = sessionResult;
                        runOnUiThread(() -> {
                            setRequestInProgress(false);
                            showBannerAndFinish(resolveActionErrorMessage(null, failedRefresh.getErrorInfo()), false);
                        });
                        return;
                    }
                    result = ActionApi.performAction(requestData, sessionResult.getToken());
                }

                // Runs after the action whatever its result, using the latest session result. Its
                // outcome only decides where the screen goes after the banner.
                HostSessionManager.PostCreateTokenInitializationOutcome postOutcome =
                        HostSessionManager.runPostCreateTokenInitialization(getApplicationContext(), localDataSource, terminalId, sessionResult);

                // Final copy for the lambda, since result may have been reassigned by the retry.
                ActionApi.ActionResult finalResult = result;
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    redirectToCashierAfterFlow = redirectToCashierAfterFlow || postOutcome.requiresCashierLogin();
                    redirectToPassiveAfterFlow = redirectToPassiveAfterFlow || postOutcome.requiresPassiveMode();
                    if (finalResult.getType() == ActionApi.ActionResult.Type.SUCCESS) {
                        showBannerAndFinish(
                                getString(R.string.the_discount_return_has_been_processed),
                                true
                        );
                    } else {
                        showBannerAndFinish(resolveActionErrorMessage(finalResult, finalResult.getErrorInfo()), false);
                    }
                });
            } catch (Exception e) {
                AarLogger.eNetworkLocal("return action execution failed", e);
                runOnUiThread(() -> {
                    setRequestInProgress(false);
                    showBannerAndFinish(getString(R.string.unexpected_error_see_logs), false);
                });
            }
        }).start();
    }

    private void showBannerAndFinish(String message, boolean isSuccess) {
        // Only the first call takes effect, so a second outcome cannot stack banners or set the
        // result twice.
        if (finishingAfterBanner) {
            return;
        }
        finishingAfterBanner = true;
        syncReturnActionButtonsState();
        // Handed to the banner controller together with a 5000 ms duration. It sets RESULT_OK with
        // the refresh extra before any redirect, so the caller reloads even after a failure.
        Runnable completeAction = () -> {
            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_REFRESH_ARCHIVE, true);
            setResult(RESULT_OK, resultIntent);
            // Passive mode wins over cashier login when both were requested.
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
            finish();
        };
        if (isSuccess) {
            bannerController.showSuccess(
                    message,
                    5000L,
                    completeAction
            );
        } else {
            bannerController.showError(
                    message,
                    5000L,
                    completeAction
            );
        }
    }

    /**
     * Picks the message in order: first the trimmed print text when the result code is "77" and
     * that text is non-blank, then the trimmed error message, then the generic string. For
     * example, code "77" with print text " X " yields "X".
     */
    private String resolveActionErrorMessage(ActionApi.ActionResult result, ApiErrorInfo errorInfo) {
        if (result != null && "77".equals(result.getResultCode())) {
            String toPrintMessage = result.getToPrint();
            if (toPrintMessage != null && !toPrintMessage.trim().isEmpty()) {
                return toPrintMessage.trim();
            }
        }
        if (errorInfo != null && errorInfo.getMessage() != null && !errorInfo.getMessage().trim().isEmpty()) {
            return errorInfo.getMessage().trim();
        }
        return getString(R.string.unexpected_error_see_logs);
    }

    /**
     * Maps an original action type to its return counterpart, e.g. "4" to "5" and "6" to "7". The
     * empty string marks an unsupported type and is checked by the caller.
     */
    private String mapReturnActionType(String sourceActionType) {
        if ("4".equals(sourceActionType)) {
            return "5";
        }
        if ("6".equals(sourceActionType)) {
            return "7";
        }
        return "";
    }

    /**
     * Blank or null ids become null, so the request never carries whitespace-only text.
     */
    private String sanitizeClientId(String clientId) {
        if (clientId == null || clientId.trim().isEmpty()) {
            return null;
        }
        return clientId.trim();
    }

    /**
     * Parse errors are swallowed, so malformed additional data only drops the payload and never
     * blocks the return.
     */
    private JSONObject buildAdditionalDataPayload() {
        try {
            String rawJson = currentTransaction.getAdditionalDataRawJson();
            if (rawJson != null && !rawJson.trim().isEmpty()) {
                return new JSONObject(rawJson);
            }
        } catch (Exception ignored) {
            // Ignore malformed additional data and continue with null payload.
        }
        return null;
    }

    /**
     * Treats the raw value as minor units and shows two decimals, truncating toward zero: "12345"
     * becomes "123.45", "5" becomes "0.05" and "123.456" becomes "1.23". Null or non-numeric input
     * throws inside the try and is returned unchanged.
     */
    private String formatMoneyValue(String rawValue) {
        try {
            return new BigDecimal(rawValue)
                    .movePointLeft(2)
                    .setScale(2, RoundingMode.DOWN)
                    .toPlainString();
        } catch (Exception ignored) {
            return rawValue;
        }
    }

    /**
     * Treats the raw value as thousandths and drops trailing zeros: "2500" becomes "2.5" and
     * "3000" becomes "3". Non-numeric or null input is returned as is.
     */
    private String formatQuantityValue(String rawValue) {
        try {
            BigDecimal scaledValue = new BigDecimal(rawValue)
                    .movePointLeft(3)
                    .stripTrailingZeros();
            // stripTrailingZeros can leave a negative scale, e.g. "10000" gives 1E+1; resetting to
            // scale 0 gives the plain value 10.
            if (scaledValue.scale() < 0) {
                scaledValue = scaledValue.setScale(0, RoundingMode.DOWN);
            }
            return scaledValue.toPlainString();
        } catch (Exception ignored) {
            return rawValue;
        }
    }

    /**
     * Null, blank, the literal text "null" and any numeric zero such as "0.00" hide the line. A
     * non-numeric value is shown, and formatMoneyValue then displays it unchanged.
     */
    private boolean shouldShowMarkupDiscount(String markupDiscount) {
        if (markupDiscount == null) {
            return false;
        }
        String sanitizedValue = markupDiscount.trim();
        if (sanitizedValue.isEmpty() || "null".equalsIgnoreCase(sanitizedValue)) {
            return false;
        }
        try {
            return new BigDecimal(sanitizedValue).compareTo(BigDecimal.ZERO) != 0;
        } catch (Exception ignored) {
            return true;
        }
    }
}
