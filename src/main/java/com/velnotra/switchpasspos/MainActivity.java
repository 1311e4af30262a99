/*
 * Runs the terminal's main screen, which shows either a shop layout with a scan button or a
 * restaurant layout listing recent transactions. The choice is made once in onCreate from the
 * stored business type. Every network call here runs on a new worker thread: it gets a host
 * session token, retries once with a forced token refresh after an expired-token error, and posts
 * its outcome back through runOnUiThread, where the busy flags are cleared. onResume runs the
 * gates in a fixed order: automatic initialization, then passive mode, then cashier login. Any
 * gate may redirect, and the restaurant load otherwise waits for window focus. Loaded transactions
 * sit in allTransactions and are narrowed by an amount filter and a service point picker before
 * they reach the adapter.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ActionApi;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.network.TransactionsApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable flags, the selection and the transaction list are only changed on the main thread.
 * Worker threads capture values such as terminalId and requestCashierId before they start, and
 * they hand results back through runOnUiThread.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so the poll runnable it schedules runs on the UI thread and can
     * touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A background refresh with both flags false. onPause and each requestTransactions remove it
     * from the handler, and scheduleTransactionsPoll removes any pending copy before posting, so
     * at most one poll is queued.
     */
    private final Runnable transactionsPollRunnable = () -> requestTransactions(false, false);

    /**
     * Stays null when onCreate redirects away before setContentView, which is why
     * consumePendingBanner checks it before use.
     */
    private TopCountdownBannerController bannerController;
    private TextView restaurantMessageView;
    private EditText transactionFilterField;
    private AutoCompleteTextView servicePointFilterField;
    private ImageView servicePointFilterArrow;
    private View servicePointFilterLayout;
    private ImageView clearTransactionFilterButton;
    private View shopModeLayout;
    private View scanPassButton;
    private ImageView scanPassIcon;
    private TextView scanPassLabel;
    private View restaurantModeLayout;
    private View restaurantLoadingLayout;
    private View restaurantContentLayout;
    /**
     * Bound to the same view id as restaurantModeLayout, so the restaurant mode container is
     * itself the pull-to-refresh layout.
     */
    private SwipeRefreshLayout restaurantRefreshLayout;
    private View refreshTransactionsControl;
    private ImageButton refreshTransactionsButton;
    private View refreshTransactionsFabButton;
    private View refreshTransactionsProgress;
    private View refreshTransactionsTopProgress;
    private View hostRequestLoadingView;
    private ImageButton cashierButton;
    private View cashierOverlayRoot;
    private TextView currentCashierEmailView;
    private TextView currentCashierIdView;

    private TransactionsAdapter transactionsAdapter;
    private LocalDataSource localDataSource;
    private boolean hasLoadedTransactionsOnce;
    /**
     * Stops overlapping automatic initializations. It is set before the worker starts and cleared
     * only inside finishInitializationRefreshAttempt on the main thread.
     */
    private boolean initializationRequestInProgress;
    /**
     * True from just before the transactions worker starts until handleTransactionsResult or
     * handleTransactionsError runs. requestTransactions, onWindowFocusChanged and
     * finishInitializationRefreshAttempt do not start another load while it is set.
     */
    private boolean transactionsRequestInProgress;
    /**
     * Set once the cashier login screen has been opened, so repeated gate checks while this screen
     * is still shown do not open it again. onResume clears it because returning here means that
     * redirect is over.
     */
    private boolean cashierRedirectInProgress;
    /**
     * Set by onResume when the restaurant screen passes every gate. The load is deferred to
     * onWindowFocusChanged because isPollingAllowed requires window focus, which may not be held
     * yet during onResume.
     */
    private boolean pendingRestaurantRefreshOnFocus;
    private boolean isShopMode;
    /**
     * Covers the whole two-request buyer lookup chain, from the first request until the second
     * response or an early exit. It also disables the scan button.
     */
    private boolean shopBuyerLookupInProgress;
    /**
     * Signature of the last error shown in a banner. An identical error is not shown again until a
     * successful load resets this to null.
     */
    private String lastTransactionsErrorSignature;
    /**
     * The full result of the last successful load. The filters read from it and hand a new list to
     * the adapter, so clearing a filter brings rows back without a new request.
     */
    private final List<TransactionsApi.Transaction> allTransactions = new ArrayList<>();
    /**
     * The trimmed place value chosen in the picker. The empty string is the all-places option and
     * turns this filter off.
     */
    private String selectedServicePoint = "";
    /**
     * Together with the next flag, this asks for the notification permission at most once per
     * activity instance. InProgress blocks a second launch while the dialog is open, and Requested
     * lets later resumes go straight to recovery.
     */
    private boolean ecruRecoveryNotificationPermissionRequested;
    private boolean ecruRecoveryNotificationPermissionRequestInProgress;

    /**
     * Both launchers are field initializers because activity result registration must happen
     * before the activity reaches the started state. After the answer, recovery is checked again
     * because the service may have started in the meantime. The start then goes ahead whether or
     * not permission was granted; only the initiator label differs.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            AarLogger.i("Notification permission result before automatic ECRU recovery: granted=" + isGranted);
            ecruRecoveryNotificationPermissionRequestInProgress = false;
            ecruRecoveryNotificationPermissionRequested = true;
            if (shouldRecoverDesiredEcruService()) {
                startMissingEcruService(isGranted
                        ? "main_on_resume_after_notification_permission"
                        : "main_on_resume_notification_denied");
            }
        });

    private final ActivityResultLauncher<Intent> shopScanLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            // A cancelled scan or a result without data is ignored with no banner. An invalidQr
            // flag and a blank clientId both show the same incorrect-QR error.
            if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                return;
            }

            boolean invalidQr = result.getData().getBooleanExtra("invalidQr", false);
            if (invalidQr) {
                bannerController.showError(getString(R.string.incorrect_client_qr), 5000L, null);
                return;
            }

            String clientId = result.getData().getStringExtra("clientId");
            String offerId = result.getData().getStringExtra("offerId");
            if (clientId == null || clientId.trim().isEmpty()) {
                bannerController.showError(getString(R.string.incorrect_client_qr), 5000L, null);
                return;
            }

            // Both ids are trimmed, and a missing offerId becomes "" so parseOfferId later turns
            // it into null.
            performShopBuyerLookup(clientId.trim(), offerId == null ? "" : offerId.trim());
        }
    );

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before super, so resource lookups in this activity, including the
        // banner strings, go through the context returned by LocaleManager.wrap.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the guard redirects, onCreate returns before setContentView, leaving the views, the
        // adapter and localDataSource unset.
        if (TransactionFeatureGuard.redirectToHomeIfTransactionsDisabled(this)) {
            return;
        }
        setContentView(R.layout.activity_main);

        // Order matters here. localDataSource must exist before bindBusinessTypeMode reads the
        // business type. bindViews creates the views and the banner controller that the later
        // steps and consumePendingBanner use, and bindRecyclerView creates the adapter that the
        // filters feed.
        localDataSource = LocalDataSource.getLocalDS(this);
        bindViews();
        bindRecyclerView();
        bindListeners();
        bindBusinessTypeMode();
        consumePendingBanner();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to this screen means any earlier login redirect has finished, so the cashier
        // gate may open the login screen again.
        cashierRedirectInProgress = false;
        consumePendingBanner();
        syncCashierUi();
        syncTerminalIdFooter();
        recoverDesiredEcruServiceIfMissing();

        // Each gate that triggers also drops a pending focus refresh. Initialization comes first
        // because finishInitializationRefreshAttempt reruns the passive and cashier gates itself
        // and then starts the load.
        if (requestInitializationRefreshIfNeeded()) {
            pendingRestaurantRefreshOnFocus = false;
            return;
        }
        if (ensurePassiveModeAccess()) {
            pendingRestaurantRefreshOnFocus = false;
            return;
        }
        if (ensureCashierAccess()) {
            pendingRestaurantRefreshOnFocus = false;
            return;
        }

        // Shop mode has no list to load. For restaurants the load waits for window focus, and
        // onWindowFocusChanged starts it.
        if (!isShopMode) {
            pendingRestaurantRefreshOnFocus = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any queued poll and resets the pull spinner and refresh controls. A request
        // already on its worker thread still finishes and posts its result.
        handler.removeCallbacks(transactionsPollRunnable);
        stopRestaurantRefreshing();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it, then shows any banner queued for
        // this screen.
        setIntent(intent);
        consumePendingBanner();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs the deferred load once. The pending flag is cleared before the request, so a second
        // focus change does not start another load.
        if (hasFocus && !isShopMode && !transactionsRequestInProgress && pendingRestaurantRefreshOnFocus) {
            pendingRestaurantRefreshOnFocus = false;
            requestTransactions(true, false);
        }
    }

    private void bindViews() {
        shopModeLayout = findViewById(R.id.layoutShopMode);
        restaurantModeLayout = findViewById(R.id.layoutRestaurantMode);
        restaurantLoadingLayout = findViewById(R.id.layoutRestaurantLoading);
        restaurantContentLayout = findViewById(R.id.layoutRestaurantContent);
        restaurantMessageView = findViewById(R.id.textRestaurantMessage);
        restaurantRefreshLayout = findViewById(R.id.layoutRestaurantMode);
        refreshTransactionsControl = findViewById(R.id.layoutRefreshTransactionsControl);
        refreshTransactionsButton = findViewById(R.id.buttonRefreshTransactions);
        refreshTransactionsFabButton = findViewById(R.id.buttonRefreshTransactionsFab);
        refreshTransactionsProgress = findViewById(R.id.progressRefreshTransactions);
        refreshTransactionsTopProgress = findViewById(R.id.progressRefreshTransactionsTop);
        servicePointFilterLayout = findViewById(R.id.layoutServicePointFilter);
        servicePointFilterField = findViewById(R.id.editServicePointFilter);
        servicePointFilterArrow = findViewById(R.id.buttonOpenServicePointFilter);
        transactionFilterField = findViewById(R.id.editTransactionFilter);
        clearTransactionFilterButton = findViewById(R.id.buttonClearTransactionFilter);
        cashierButton = findViewById(R.id.buttonCurrentCashier);
        cashierOverlayRoot = findViewById(R.id.layoutCashierOverlayRoot);
        hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
        scanPassButton = findViewById(R.id.buttonScanPass);
        scanPassIcon = findViewById(R.id.imageScanPassIcon);
        scanPassLabel = findViewById(R.id.textScanPassLabel);
        currentCashierEmailView = findViewById(R.id.textCurrentCashierEmail);
        currentCashierIdView = findViewById(R.id.textCurrentCashierId);

        // Every banner on this screen goes through this controller, so error and success messages
        // replace each other in one place.
        bannerController = new TopCountdownBannerController(findViewById(R.id.includeMainBanner));

        restaurantRefreshLayout.setColorSchemeResources(R.color.welcome_primary);
        // A pull gesture starts the same request as the poll. requestTransactions turns the pull
        // spinner off at once and shows the loading layout instead.
        restaurantRefreshLayout.setOnRefreshListener(() -> requestTransactions(false, true));

        clearTransactionFilterButton.setOnClickListener(v -> {
            if (transactionFilterField != null) {
                transactionFilterField.setText("");
            }
        });

        // Each edit re-filters the in-memory list and updates the clear button. No network request
        // is made.
        transactionFilterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTransactionFilterClearState(s == null ? "" : s.toString());
                applyTransactionFilters();
            }
        });

        // The null key listener stops typing, so the field acts as a picker whose list is opened
        // by showServicePointSuggestionsIfAny.
        servicePointFilterField.setThreshold(0);
        servicePointFilterField.setKeyListener(null);
        // The field, the arrow and the surrounding layout all open the same list. Each first takes
        // focus and the keyboard away from the amount filter.
        servicePointFilterField.setOnClickListener(v -> {
            clearTransactionFilterFocus();
            showServicePointSuggestionsIfAny();
        });
        servicePointFilterArrow.setOnClickListener(v -> {
            clearTransactionFilterFocus();
            showServicePointSuggestionsIfAny();
        });
        servicePointFilterLayout.setOnClickListener(v -> {
            clearTransactionFilterFocus();
            showServicePointSuggestionsIfAny();
        });
        servicePointFilterField.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                clearTransactionFilterFocus();
                showServicePointSuggestionsIfAny();
            }
        });
        // The option's value becomes the filter key while its label is shown. Passing false to
        // setText keeps the new text from re-filtering the dropdown.
        servicePointFilterField.setOnItemClickListener((parent, view, position, id) -> {
            ServicePointOption selectedOption = (ServicePointOption) parent.getItemAtPosition(position);
            selectedServicePoint = selectedOption == null ? "" : selectedOption.value;
            servicePointFilterField.setText(selectedOption == null ? getString(R.string.all_service_points) : selectedOption.label, false);
            syncServicePointFilterTextColor();
            applyTransactionFilters();
        });

        // Tapping empty content drops focus from the amount field, which also hides the keyboard.
        restaurantContentLayout.setOnClickListener(v -> clearTransactionFilterFocus());

        // Initial sync, so the clear button starts dimmed when the field is empty.
        updateTransactionFilterClearState(transactionFilterField.getText() == null ? "" : transactionFilterField.getText().toString());
    }

    private void syncTerminalIdFooter() {
        // Rebound on each resume, so a terminal id saved while this screen was in the background
        // is shown.
        AppInfoFooterBinder.bindTerminalIdOnly(
            this,
            findViewById(R.id.includeMainTerminalIdFooter),
            localDataSource
        );
    }

    /**
     * When AutostartSettingsHelper reports that the notification permission is needed and it has
     * not been asked yet, this resume launches the request and returns. The launcher callback then
     * starts the service. Later resumes skip the request.
     */
    private void recoverDesiredEcruServiceIfMissing() {
        if (!shouldRecoverDesiredEcruService()) {
            return;
        }

        if (AutostartSettingsHelper.needsNotificationPermission(this)
                && !ecruRecoveryNotificationPermissionRequested) {
            if (!ecruRecoveryNotificationPermissionRequestInProgress) {
                ecruRecoveryNotificationPermissionRequestInProgress = true;
                notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS");
            }
            return;
        }

        startMissingEcruService("main_on_resume");
    }

    /**
     * Recovery applies only when all three hold: branding has printing on, the stored ECRU setting
     * is on, and SettingsSupport reports that the SWS service is not running.
     */
    private boolean shouldRecoverDesiredEcruService() {
        return BrandCustomization.isPrintingEnabled()
                && localDataSource.loadEcruServiceEnabled()
                && !SettingsSupport.isSwsServiceRunning(this);
    }

    /**
     * Starting and verifying the service runs on a named worker thread so onResume is not blocked.
     * The outcome is only logged; no view reflects it.
     */
    private void startMissingEcruService(String initiatorSource) {
        new Thread(() -> {
            EcruServiceController.ServiceStartResult startResult =
                EcruServiceController.startServiceAndVerify(this, localDataSource, initiatorSource);
            AarLogger.i(
                "MainActivity recovery result: success=" + startResult.isSuccess()
                    + ", alreadyRunning=" + startResult.isAlreadyRunning()
                    + ", failureReason=" + startResult.getFailureReason()
            );
        }, "main-ecru-recovery").start();
    }


    private void bindRecyclerView() {
        RecyclerView recyclerTransactions = findViewById(R.id.recyclerTransactions);
        // Rows call openTransactionDetails, so a tap on a transaction passes through the same
        // passive and cashier gates as the buttons.
        transactionsAdapter = new TransactionsAdapter(this::openTransactionDetails);
        recyclerTransactions.setLayoutManager(new LinearLayoutManager(this));
        recyclerTransactions.setAdapter(transactionsAdapter);
        // Returning false leaves scrolling and row clicks to the list. The listener only drops
        // filter focus on the first touch down.
        recyclerTransactions.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                clearTransactionFilterFocus();
            }
            return false;
        });
    }

    private void bindListeners() {
        ImageButton settingsButton = findViewById(R.id.buttonOpenSettings);
        settingsButton.setOnClickListener(v -> openSettingsScreen());

        cashierButton.setOnClickListener(v -> showCashierOverlay());
        cashierOverlayRoot.setOnClickListener(v -> hideCashierOverlay());
        // An empty listener on the sheet consumes taps, so they do not fall through to the overlay
        // root, whose click closes the overlay.
        findViewById(R.id.layoutCashierOverlaySheet).setOnClickListener(v -> {
        });
        findViewById(R.id.buttonContinueWorking).setOnClickListener(v -> hideCashierOverlay());
        findViewById(R.id.buttonLogoutCashier).setOnClickListener(v -> logoutCashier());

        scanPassButton.setOnClickListener(v -> onScanPassClick());

        Button makeReturnButton = findViewById(R.id.buttonMakeReturn);
        // Returns and refresh both pass the passive mode gate and then the cashier gate before
        // acting. Either gate may open another screen instead.
        makeReturnButton.setOnClickListener(v -> {
            if (ensurePassiveModeAccess()) {
                return;
            }
            if (ensureCashierAccess()) {
                return;
            }
            Intent intent = new Intent(this, ReturnArchiveActivity.class);
            startActivity(intent);
        });

        View.OnClickListener refreshTransactionsClick = v -> {
            if (ensurePassiveModeAccess()) {
                return;
            }
            if (ensureCashierAccess()) {
                return;
            }
            requestTransactions(true, false);
        };
        refreshTransactionsButton.setOnClickListener(refreshTransactionsClick);
        // The floating refresh button is wired only when the layout provides it, and it shares the
        // inline button's handler.
        if (refreshTransactionsFabButton != null) {
            refreshTransactionsFabButton.setOnClickListener(refreshTransactionsClick);
        }
    }

    private void bindBusinessTypeMode() {
        // Read only here, once per activity instance. A business type saved later takes effect
        // only when the activity is created again.
        isShopMode = localDataSource.isShopBusinessType();
        shopModeLayout.setVisibility(isShopMode ? View.VISIBLE : View.GONE);
        restaurantModeLayout.setVisibility(isShopMode ? View.GONE : View.VISIBLE);
        if (!isShopMode) {
            showRestaurantEmptyState();
        }
    }

    private void openSettingsScreen() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void onScanPassClick() {
        // Ignored outside shop mode and while a lookup is running, so double taps cannot start two
        // lookup chains.
        if (!isShopMode || shopBuyerLookupInProgress) {
            return;
        }
        if (ensurePassiveModeAccess()) {
            return;
        }
        if (ensureCashierAccess()) {
            return;
        }

        Intent intent = new Intent(this, AwardDiscountQrScannerActivity.class);
        // The scanner gets a sessionDeadlineMs of 0, while the buyer screen later gets the current
        // time plus 300000 ms.
        intent.putExtra("sessionDeadlineMs", 0L);
        shopScanLauncher.launch(intent);
    }

    private void openTransactionDetails(TransactionsApi.Transaction transaction) {
        if (ensurePassiveModeAccess()) {
            return;
        }
        if (ensureCashierAccess()) {
            return;
        }

        Intent intent = new Intent(this, TransactionDetailsActivity.class);
        // The transaction travels to the details screen as its raw JSON string extra.
        intent.putExtra("extraTransactionJson", transaction.getRawJson());
        startActivity(intent);
    }

    private void requestTransactions(boolean userInitiated, boolean showProgressFlow) {
        // Every refused request still resets the pull spinner and refresh controls, so a pull
        // gesture does not leave a spinner running.
        if (isShopMode || transactionsRequestInProgress || !isPollingAllowed()) {
            stopRestaurantRefreshing();
            return;
        }

        // A null id is normal when cashiers are off. When cashiers are enabled or passive mode is
        // pending, null means a gate redirected or the stored id was not a number, so no request
        // is sent. With both off, the load continues with a null cashier id.
        Long requestCashierId = resolveProtectedRequestCashierId();
        if (requestCashierId == null && (CashierSessionManager.isCashiersEnabled(localDataSource)
                || (BrandCustomization.isPassiveModeEnabled() && localDataSource.loadPassiveModePending()))) {
            return;
        }

        // Drops any queued poll so it cannot fire while this request is in flight.
        handler.removeCallbacks(transactionsPollRunnable);

        String terminalId = localDataSource.loadTerminalId().trim();
        // Without a terminal id no session can be made. The empty state and a local error are
        // shown instead, built with code 0 like the other locally made errors in this class.
        if (terminalId.isEmpty()) {
            showRestaurantEmptyState();
            showTransactionsError(ApiErrorInfo.fromValues(0, getString(R.string.terminal_id_empty_error), "", ""));
            return;
        }

        // The loading layout replaces both the list and the message. The pull spinner is turned
        // off because the loading state hides every refresh control.
        showRestaurantLoadingState();
        if (restaurantRefreshLayout != null && restaurantRefreshLayout.isRefreshing()) {
            restaurantRefreshLayout.setRefreshing(false);
        }
        hideRestaurantRefreshControls();

        // Set on the main thread before the worker starts and cleared by whichever handler
        // receives the outcome, including the exception path.
        transactionsRequestInProgress = true;

        new Thread(() -> {
            try {
                // The cached token is tried first with force off. Only an expired-token error from
                // the server forces a new token, and the request is then retried once.
                HostSessionManager.SessionResult sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    HostSessionManager.SessionResult failedSession = sessionResult;
                    runOnUiThread(() -> handleTransactionsError(failedSession.getErrorInfo()));
                    return;
                }

                // Asks for the transactions of the last ten minutes up to now, passing the cashier
                // id resolved before the thread started.
                TransactionsApi.TransactionsResult result = TransactionsApi.getTransactions(
                    terminalId,
                    sessionResult.getToken(),
                    false,
                    LocalDateTime.now().minusMinutes(10),
                    LocalDateTime.now(),
                    requestCashierId
                );

                // Exactly one retry. A second expired-token error flows on as an ordinary error
                // result and shows a banner.
                if (result.getType() == TransactionsApi.TransactionsResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        HostSessionManager.SessionResult failedSession = sessionResult;
                        runOnUiThread(() -> handleTransactionsError(failedSession.getErrorInfo()));
                        return;
                    }
                    result = TransactionsApi.getTransactions(
                        terminalId,
                        sessionResult.getToken(),
                        false,
                        LocalDateTime.now().minusMinutes(10),
                        LocalDateTime.now(),
                        requestCashierId
                    );
                }

                // Post-token initialization runs on the worker with the last session used. Its
                // outcome is routed on the main thread after the list has been updated.
                HostSessionManager.PostCreateTokenInitializationOutcome initializationOutcome =
                    HostSessionManager.runPostCreateTokenInitialization(
                        getApplicationContext(),
                        localDataSource,
                        terminalId,
                        sessionResult
                    );

                // result may be reassigned by the retry, so it is copied to a final local for the
                // lambda.
                TransactionsApi.TransactionsResult finalResult = result;
                runOnUiThread(() -> {
                    handleTransactionsResult(finalResult);
                    handleDeferredCashierRedirect(initializationOutcome);
                });
            } catch (Exception e) {
                // Any exception, including one from the token call, becomes a code-0 error
                // carrying the exception message. A blank message falls back to the generic text
                // in resolveTransactionsErrorMessage.
                runOnUiThread(() -> handleTransactionsError(ApiErrorInfo.fromValues(0, e.getMessage(), "", "")));
            }
        }).start();
    }

    /**
     * On success the list is replaced in full, the picker is rebuilt from the new places and the
     * filters are reapplied. The empty state depends on the unfiltered result, so a filter that
     * hides every row still leaves the list layout showing.
     */
    private void handleTransactionsResult(TransactionsApi.TransactionsResult result) {
        transactionsRequestInProgress = false;
        hasLoadedTransactionsOnce = true;
        stopRestaurantRefreshing();

        if (result.getType() == TransactionsApi.TransactionsResult.Type.SUCCESS) {
            // Clearing the signature lets the next failure show a banner even if it matches the
            // one shown before this success.
            lastTransactionsErrorSignature = null;
            allTransactions.clear();
            allTransactions.addAll(result.getTransactions());
            syncServicePointFilterVisibility();
            applyTransactionFilters();
            if (result.getTransactions().isEmpty()) {
                showRestaurantEmptyState();
            } else {
                showRestaurantListState();
            }
            return;
        }

        handleTransactionsError(result.getErrorInfo());
    }

    /**
     * Keeps the rows from the previous load. The check counts the adapter's filtered rows, so the
     * list stays under the banner when rows remain, and the empty message shows when none are
     * visible, even if a filter is hiding them.
     */
    private void handleTransactionsError(ApiErrorInfo errorInfo) {
        transactionsRequestInProgress = false;
        hasLoadedTransactionsOnce = true;
        stopRestaurantRefreshing();

        if (transactionsAdapter.getTransactionCount() == 0) {
            showRestaurantEmptyState();
        } else {
            showRestaurantListState();
        }

        showTransactionsError(errorInfo);
    }

    /**
     * Repeated identical errors, such as every load failing the same way, produce one banner until
     * a success or a different error changes the stored signature.
     */
    private void showTransactionsError(ApiErrorInfo errorInfo) {
        String signature = errorInfo.getSignature();
        if (signature.equals(lastTransactionsErrorSignature)) {
            return;
        }
        lastTransactionsErrorSignature = signature;
        bannerController.showError(resolveTransactionsErrorMessage(errorInfo), 5000L, null);
    }

    /**
     * A null error info, a null message or a whitespace-only message all fall back to the generic
     * see-logs text. Other messages are shown trimmed.
     */
    private String resolveTransactionsErrorMessage(ApiErrorInfo errorInfo) {
        if (errorInfo == null) {
            return getString(R.string.unexpected_error_see_logs);
        }
        String message = errorInfo.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            return message.trim();
        }
        return getString(R.string.unexpected_error_see_logs);
    }

    /**
     * Remove-then-post keeps a single pending poll. Nothing is queued while polling is not
     * allowed.
     */
    private void scheduleTransactionsPoll(long delayMs) {
        if (!isPollingAllowed()) {
            return;
        }
        handler.removeCallbacks(transactionsPollRunnable);
        handler.postDelayed(transactionsPollRunnable, delayMs);
    }

    private boolean isPollingAllowed() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        // A missing PowerManager counts as an interactive screen, so then only window focus and
        // the activity's lifecycle decide.
        boolean screenInteractive = powerManager == null || powerManager.isInteractive();
        return hasWindowFocus() && !isFinishing() && !isDestroyed() && screenInteractive;
    }

    private void showRestaurantLoadingState() {
        // stopRestaurantRefreshing runs while the loading layout may still be hidden and can show
        // the refresh buttons. Once the layout is visible, hideRestaurantRefreshControls hides
        // them again.
        stopRestaurantRefreshing();
        restaurantLoadingLayout.setVisibility(View.VISIBLE);
        restaurantMessageView.setVisibility(View.GONE);
        restaurantContentLayout.setVisibility(View.GONE);
        hideRestaurantRefreshControls();
    }

    private void showRestaurantEmptyState() {
        restaurantLoadingLayout.setVisibility(View.GONE);
        restaurantMessageView.setVisibility(View.VISIBLE);
        restaurantContentLayout.setVisibility(View.GONE);
        // The empty state gets the inline refresh button, and the list state gets only the
        // floating one.
        restoreRestaurantRefreshControl(false);
    }

    private void showRestaurantListState() {
        restaurantLoadingLayout.setVisibility(View.GONE);
        restaurantMessageView.setVisibility(View.GONE);
        restaurantContentLayout.setVisibility(View.VISIBLE);
        restoreRestaurantRefreshControl(true);
    }

    private void stopRestaurantRefreshing() {
        if (restaurantRefreshLayout != null) {
            restaurantRefreshLayout.setRefreshing(false);
        }
        // Passing false for both arguments puts the controls back into the idle layout for
        // whichever of list or empty state is showing.
        showTransactionsRefreshProgress(false, false);
    }

    private void hideRestaurantRefreshControls() {
        if (refreshTransactionsControl != null) {
            refreshTransactionsControl.setVisibility(View.GONE);
        }
        if (refreshTransactionsButton != null) {
            refreshTransactionsButton.setVisibility(View.GONE);
            refreshTransactionsButton.setEnabled(false);
        }
        if (refreshTransactionsFabButton != null) {
            refreshTransactionsFabButton.setVisibility(View.GONE);
            refreshTransactionsFabButton.setEnabled(false);
        }
        if (refreshTransactionsProgress != null) {
            refreshTransactionsProgress.setVisibility(View.GONE);
        }
        if (refreshTransactionsTopProgress != null) {
            refreshTransactionsTopProgress.setVisibility(View.GONE);
        }
    }

    /**
     * listVisible=false shows the inline control and an enabled inline button. listVisible=true
     * shows only an enabled floating button. Both spinners are hidden either way.
     */
    private void restoreRestaurantRefreshControl(boolean listVisible) {
        if (refreshTransactionsControl != null) {
            refreshTransactionsControl.setVisibility(listVisible ? View.GONE : View.VISIBLE);
        }
        if (refreshTransactionsButton != null) {
            refreshTransactionsButton.setVisibility(listVisible ? View.GONE : View.VISIBLE);
            refreshTransactionsButton.setEnabled(!listVisible);
        }
        if (refreshTransactionsFabButton != null) {
            refreshTransactionsFabButton.setVisibility(listVisible ? View.VISIBLE : View.GONE);
            refreshTransactionsFabButton.setEnabled(listVisible);
        }
        if (refreshTransactionsProgress != null) {
            refreshTransactionsProgress.setVisibility(View.GONE);
        }
        if (refreshTransactionsTopProgress != null) {
            refreshTransactionsTopProgress.setVisibility(View.GONE);
        }
    }

    private void showTransactionsRefreshProgress(boolean visible, boolean fromPullToRefresh) {
        // While the loading layout is up, every refresh control stays hidden whatever the
        // arguments are.
        boolean restaurantLoadingVisible = restaurantLoadingLayout != null
                && restaurantLoadingLayout.getVisibility() == View.VISIBLE;
        if (restaurantLoadingVisible) {
            hideRestaurantRefreshControls();
            return;
        }

        boolean listVisible = restaurantContentLayout != null
                && restaurantContentLayout.getVisibility() == View.VISIBLE;

        // Trace with the list hidden, visible=true and fromPullToRefresh=true: control shown,
        // inline button shown but disabled, center spinner hidden, top spinner shown. With
        // visible=false the result matches restoreRestaurantRefreshControl for the current layout.
        if (refreshTransactionsControl != null) {
            refreshTransactionsControl.setVisibility(listVisible ? View.GONE : View.VISIBLE);
        }
        if (refreshTransactionsButton != null) {
            boolean visibleButton = !listVisible && (!visible || fromPullToRefresh);
            refreshTransactionsButton.setVisibility(visibleButton ? View.VISIBLE : View.GONE);
            refreshTransactionsButton.setEnabled(!listVisible && !visible);
        }
        if (refreshTransactionsFabButton != null) {
            boolean fabVisible = listVisible && !visible;
            refreshTransactionsFabButton.setVisibility(fabVisible ? View.VISIBLE : View.GONE);
            refreshTransactionsFabButton.setEnabled(fabVisible);
        }
        if (refreshTransactionsProgress != null) {
            boolean centerProgressVisible = !listVisible && visible && !fromPullToRefresh;
            refreshTransactionsProgress.setVisibility(centerProgressVisible ? View.VISIBLE : View.GONE);
        }
        if (refreshTransactionsTopProgress != null) {
            refreshTransactionsTopProgress.setVisibility(visible && fromPullToRefresh ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The amount matches when the formatted amount contains the typed text anywhere, so "5"
     * matches every amount with a 5 in it. The service point must equal the transaction's trimmed
     * place, as the picker lists it, and "" means all places.
     */
    private void applyTransactionFilter(String rawFilter) {
        String filter = rawFilter == null ? "" : rawFilter.trim();
        List<TransactionsApi.Transaction> filtered = new ArrayList<>();

        for (TransactionsApi.Transaction transaction : allTransactions) {
            String formattedAmount = TransactionFormatters.formatAmount(transaction.getAmount());
            boolean amountMatches = filter.isEmpty() || formattedAmount.contains(filter);
            boolean servicePointMatches = selectedServicePoint.isEmpty() || selectedServicePoint.equals(transaction.getPlace().trim());
            if (amountMatches && servicePointMatches) {
                filtered.add(transaction);
            }
        }

        transactionsAdapter.submitTransactions(filtered);
    }

    private void applyTransactionFilters() {
        // Reads the live field text, so a re-filter after a reload keeps whatever amount text the
        // user typed.
        String filter = transactionFilterField == null ? "" : transactionFilterField.getText().toString();
        applyTransactionFilter(filter);
    }

    private void syncServicePointFilterVisibility() {
        if (servicePointFilterLayout == null || servicePointFilterField == null) {
            return;
        }

        // The picker appears only when at least one transaction has a non-blank place.
        List<ServicePointOption> options = collectVisiblePlaces(allTransactions);
        boolean hasOptions = !options.isEmpty();
        servicePointFilterLayout.setVisibility(hasOptions ? View.VISIBLE : View.GONE);

        // The amount filter's start margin is 8dp beside the picker and 0 when the picker is gone,
        // so no gap is left at the row start.
        View amountFilterLayout = findViewById(R.id.layoutTransactionAmountFilter);
        if (amountFilterLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) amountFilterLayout.getLayoutParams();
            params.setMarginStart(hasOptions ? dpToPx(8) : 0);
            amountFilterLayout.setLayoutParams(params);
        }

        // With no places, the selection, text and adapter are all cleared so a stale place cannot
        // keep filtering the next list.
        if (!hasOptions) {
            selectedServicePoint = "";
            servicePointFilterField.setText("");
            servicePointFilterField.setAdapter(null);
            syncServicePointFilterTextColor();
            return;
        }

        // A new adapter is built for each load. A selection whose place still appears keeps its
        // label; otherwise it falls back to the all-places option.
        ServicePointOptionAdapter adapter = new ServicePointOptionAdapter(options);
        servicePointFilterField.setAdapter(adapter);

        for (ServicePointOption option : options) {
            if (option.value.equals(selectedServicePoint)) {
                servicePointFilterField.setText(option.label, false);
                syncServicePointFilterTextColor();
                return;
            }
        }

        selectedServicePoint = "";
        servicePointFilterField.setText(getString(R.string.all_service_points), false);
        syncServicePointFilterTextColor();
    }

    /**
     * Builds options in first-seen order with the all-places entry first. That entry is added only
     * once a non-blank place turns up, so a list with no places gives an empty result. Example:
     * places "A", " ", "B", "A " give all, A, B.
     */
    private List<ServicePointOption> collectVisiblePlaces(List<TransactionsApi.Transaction> transactions) {
        List<ServicePointOption> options = new ArrayList<>();
        boolean hasVisibleNonEmptyPlaces = false;

        for (TransactionsApi.Transaction transaction : transactions) {
            String rawPlace = transaction.getPlace();
            String place = rawPlace == null ? "" : rawPlace.trim();
            if (place.isEmpty()) {
                continue;
            }

            if (!hasVisibleNonEmptyPlaces) {
                options.add(new ServicePointOption("", getString(R.string.all_service_points)));
                hasVisibleNonEmptyPlaces = true;
            }

            boolean exists = false;
            // A linear scan is enough to drop duplicates because it compares trimmed values
            // against the options added so far.
            for (ServicePointOption option : options) {
                if (place.equals(option.value)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                options.add(new ServicePointOption(place, getString(R.string.point_value, place)));
            }
        }

        return options;
    }

    private void showServicePointSuggestionsIfAny() {
        // Does nothing when the picker has no adapter or no options, so an empty list never opens
        // an empty popup.
        if (servicePointFilterField == null || servicePointFilterField.getAdapter() == null || servicePointFilterField.getAdapter().getCount() <= 0) {
            return;
        }
        // The width matches the surrounding layout only once that layout has been measured. The
        // height is fixed at 168dp, and the scrollbar stays visible when there are more than three
        // options.
        if (servicePointFilterLayout != null && servicePointFilterLayout.getWidth() > 0) {
            servicePointFilterField.setDropDownWidth(servicePointFilterLayout.getWidth());
        }
        int items = servicePointFilterField.getAdapter().getCount();
        servicePointFilterField.setDropDownHeight(dpToPx(168));
        servicePointFilterField.showDropDown();
        syncServicePointPopupScrollbar(servicePointFilterField, items > 3);
    }

    /**
     * Posted, so it runs after showDropDown has created the popup list. Any reflection failure is
     * swallowed, leaving the list's scrollbar settings unchanged.
     */
    private void syncServicePointPopupScrollbar(AutoCompleteTextView field, boolean alwaysVisible) {
        // The dropdown list is only reachable through the private popup field.
        field.post(() -> {
            try {
                Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
                popupField.setAccessible(true);
                Object popupObject = popupField.get(field);
                if (!(popupObject instanceof ListPopupWindow)) {
                    return;
                }
                ListPopupWindow popupWindow = (ListPopupWindow) popupObject;
                ListView listView = popupWindow.getListView();
                if (listView == null) {
                    return;
                }
                // Keeps the list's left, top and bottom padding and sets only the right padding to
                // 8dp. Turning clipToPadding off lets rows still draw into that padding.
                int rightPadding = dpToPx(8);
                listView.setClipToPadding(false);
                listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), rightPadding, listView.getPaddingBottom());
                // With alwaysVisible the bar is shown and does not fade. Otherwise it is disabled
                // and fading stays on.
                listView.setVerticalScrollBarEnabled(alwaysVisible);
                listView.setScrollbarFadingEnabled(!alwaysVisible);
            } catch (Exception ignored) {
            }
        });
    }

    private void syncServicePointFilterTextColor() {
        if (servicePointFilterField == null) {
            return;
        }
        // The all-places selection is drawn in the hint color, and a real place in the primary
        // color, so an active filter stands out.
        int colorRes = selectedServicePoint == null || selectedServicePoint.trim().isEmpty()
                ? R.color.app_hint_text
                : R.color.welcome_primary;
        servicePointFilterField.setTextColor(getColor(colorRes));
    }

    private void clearTransactionFilterFocus() {
        // Acts only when the amount field has focus, so taps elsewhere do not hide a keyboard
        // opened by another field.
        if (transactionFilterField != null && transactionFilterField.hasFocus()) {
            transactionFilterField.clearFocus();
            InputMethodManager imm = getSystemService(InputMethodManager.class);
            if (imm != null) {
                imm.hideSoftInputFromWindow(transactionFilterField.getWindowToken(), 0);
            }
        }
    }

    private int dpToPx(int dp) {
        // Scales by screen density and rounds. Example: 8dp at density 2.75 gives Math.round(22.0)
        // = 22 px, and 168dp at density 2.0 gives 336 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void updateTransactionFilterClearState(String value) {
        if (clearTransactionFilterButton == null) {
            return;
        }
        // Blank or whitespace-only text dims the clear button to 35% opacity and disables it.
        boolean enabled = value != null && !value.trim().isEmpty();
        clearTransactionFilterButton.setAlpha(enabled ? 1f : 0.35f);
        clearTransactionFilterButton.setEnabled(enabled);
    }

    private void consumePendingBanner() {
        if (bannerController == null) {
            return;
        }
        // Takes the banner queued in PendingTopBanner, if any, and shows it as success or error
        // with the same 5000L value used by every banner here.
        PendingTopBanner.BannerData bannerData = PendingTopBanner.consume();
        if (bannerData == null) {
            return;
        }
        if (bannerData.isSuccess()) {
            bannerController.showSuccess(bannerData.getMessage(), 5000L, null);
        } else {
            bannerController.showError(bannerData.getMessage(), 5000L, null);
        }
    }

    private void syncCashierUi() {
        // The cashier button follows the cashiers setting. Both overlay lines are rebuilt from
        // stored values each time, and the overlay is closed when cashiers are off so it cannot
        // stay open without its button.
        boolean cashiersEnabled = CashierSessionManager.isCashiersEnabled(localDataSource);
        cashierButton.setVisibility(cashiersEnabled ? View.VISIBLE : View.GONE);
        currentCashierEmailView.setText(buildCashierOverlayLine(
                getString(R.string.current_user_logged_as_label),
                localDataSource.loadCashierEmail().trim()
        ));
        currentCashierIdView.setText(buildCashierOverlayLine(
                getString(R.string.current_user_cashier_id_label),
                localDataSource.loadCashierId().trim()
        ));
        currentCashierIdView.setVisibility(View.VISIBLE);
        if (!cashiersEnabled) {
            hideCashierOverlay();
        }
    }

    /**
     * Returns true after opening the passive mode screen, and callers treat true as "stop here".
     * It keeps no redirect flag of its own; each call while passive mode is pending calls
     * PassiveModeActivity.open.
     */
    private boolean ensurePassiveModeAccess() {
        if (!BrandCustomization.isPassiveModeEnabled()) {
            return false;
        }

        if (localDataSource.loadPassiveModePending()) {
            PassiveModeActivity.open(this);
            return true;
        }

        return false;
    }

    /**
     * Returns true whenever login is required, whether this call opened the login screen or an
     * earlier one already did.
     */
    private boolean ensureCashierAccess() {
        if (!CashierSessionManager.requiresCashierLogin(localDataSource, System.currentTimeMillis())) {
            return false;
        }
        if (cashierRedirectInProgress) {
            return true;
        }
        cashierRedirectInProgress = true;
        CashierSessionManager.openCashierLogin(this);
        return true;
    }

    /**
     * Null means either that no cashier filter applies, because cashiers are off, or that a gate
     * blocked; requestTransactions tells these apart by checking the settings again. Example: a
     * stored " 42 " gives 42, and "abc" gives null.
     */
    private Long resolveProtectedRequestCashierId() {
        if (ensurePassiveModeAccess()) {
            return null;
        }

        if (!CashierSessionManager.isCashiersEnabled(localDataSource)) {
            return null;
        }

        if (ensureCashierAccess()) {
            return null;
        }

        String storedCashierId = localDataSource.loadCashierId().trim();
        if (storedCashierId.isEmpty()) {
            AarLogger.i("cashiers=true but cashierID is missing, the app expects to receive the correct cashierID value");
            ensureCashierAccess();
            return null;
        }

        // A non-numeric id, or one outside the long range, throws and yields null.
        try {
            return Long.parseLong(storedCashierId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true when onResume must stop, either because a run is already going or because one
     * was just started. Returns false, letting the other gates run, when no run is due, the
     * terminal id is empty or a failed attempt is still cooling down.
     */
    private boolean requestInitializationRefreshIfNeeded() {
        long now = System.currentTimeMillis();
        if (initializationRequestInProgress) {
            AarLogger.i("automatic initialization already in progress; skipping duplicate MainActivity trigger");
            return true;
        }
        if (!CashierSessionManager.shouldRunInitialization(localDataSource, now)) {
            return false;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            AarLogger.i("automatic initialization skipped because terminalID is empty");
            return false;
        }

        long cooldownDelayMs = CashierSessionManager.getInitializationRetryDelayMs(localDataSource, now);
        if (cooldownDelayMs > 0L) {
            AarLogger.i(
                "automatic initialization from MainActivity skipped because last failed attempt is cooling down: retryDelayMs="
                    + cooldownDelayMs
                    + ", lastInitializationAttemptAtMs="
                    + localDataSource.loadLastInitializationAttemptAtMs()
            );
            return false;
        }

        AarLogger.i(
            "automatic initialization starting from MainActivity resume: "
                + "lastInitializationAtMs=" + localDataSource.loadLastInitializationAtMs()
                + ", lastInitializationAttemptAtMs=" + localDataSource.loadLastInitializationAttemptAtMs()
        );

        initializationRequestInProgress = true;
        // The attempt time is saved before the request, so the cooldown from
        // getInitializationRetryDelayMs counts from this attempt even when it fails.
        localDataSource.saveLastInitializationAttemptAtMs(now);

        // Uses the same token-then-retry-once pattern as the transactions load. Every exit path,
        // including the exception, calls finishInitializationRefreshAttempt, so the in-progress
        // flag is always cleared.
        new Thread(() -> {
            try {
                HostSessionManager.SessionResult sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    AarLogger.i("automatic initialization skipped because host session token could not be obtained");
                    finishInitializationRefreshAttempt(now, null);
                    return;
                }

                InitializationApi.InitializationResult initializationResult =
                    InitializationApi.initialize(terminalId, sessionResult.getToken());
                if (initializationResult.getType() == InitializationApi.InitializationResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(initializationResult.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        AarLogger.i("automatic initialization skipped because refreshed host session token could not be obtained");
                        finishInitializationRefreshAttempt(now, null);
                        return;
                    }
                    initializationResult = InitializationApi.initialize(terminalId, sessionResult.getToken());
                }
                finishInitializationRefreshAttempt(now, initializationResult);
            } catch (Exception e) {
                AarLogger.eNetworkLocal("automatic initialization request failed", e);
                finishInitializationRefreshAttempt(now, null);
            }
        }).start();

        return true;
    }

    private void finishInitializationRefreshAttempt(long nowMs, InitializationApi.InitializationResult result) {
        // Switches to the main thread because it clears the flag, touches views and may start a
        // load. nowMs is the attempt's start time, not the finish time.
        runOnUiThread(() -> {
            initializationRequestInProgress = false;
            // Only a successful result is applied, after which the cashier UI is refreshed. A
            // failure, a missing token or an exception leaves the saved local state in use.
            if (result != null && result.getType() == InitializationApi.InitializationResult.Type.SUCCESS) {
                InitializationFlowRouter.applySuccessfulInitializationState(
                    this,
                    localDataSource,
                    result,
                    nowMs
                );
                syncCashierUi();
            } else {
                AarLogger.i("automatic initialization finished without success; nextRetryIntervalMs=3600000, continuing with saved local state");
            }
            // The passive and cashier gates run again after initialization. When both pass, a
            // restaurant load starts directly rather than waiting for a focus change, since
            // onResume returned before setting the pending flag.
            if (ensurePassiveModeAccess()) {
                handler.removeCallbacks(transactionsPollRunnable);
                return;
            }
            if (ensureCashierAccess()) {
                handler.removeCallbacks(transactionsPollRunnable);
                return;
            }
            if (!isShopMode && !transactionsRequestInProgress) {
                requestTransactions(true, false);
            }
        });
    }

    private void showCashierOverlay() {
        if (cashierOverlayRoot != null) {
            cashierOverlayRoot.setVisibility(View.VISIBLE);
        }
    }

    private void hideCashierOverlay() {
        if (cashierOverlayRoot != null) {
            cashierOverlayRoot.setVisibility(View.GONE);
        }
    }

    private void logoutCashier() {
        hideCashierOverlay();
        // The stored session is cleared before syncCashierUi, so the overlay lines are rebuilt
        // from the cleared values. The redirect flag stops the gates from opening login a second
        // time.
        localDataSource.clearCashierSession();
        syncCashierUi();
        cashierRedirectInProgress = true;
        CashierSessionManager.openCashierLogin(this);
    }

    private void setShopBuyerLookupInProgress(boolean inProgress) {
        // The busy flag, the loading overlay and the scan button's look always change together
        // through this method.
        shopBuyerLookupInProgress = inProgress;
        HostRequestLoading.setVisible(hostRequestLoadingView, inProgress);
        updateShopScanButtonState();
    }

    private void updateShopScanButtonState() {
        if (scanPassButton == null) {
            return;
        }
        boolean enabled = !shopBuyerLookupInProgress;
        // The disabled look comes from colors while alpha stays at 1. The icon tint is removed
        // when enabled, so the drawable's own colors show.
        int backgroundColor = getColor(enabled ? R.color.welcome_primary : R.color.app_disabled_button);
        int labelColor = getColor(enabled ? R.color.welcome_primary : R.color.app_hint_text);

        scanPassButton.setEnabled(enabled);
        scanPassButton.setClickable(enabled);
        scanPassButton.setAlpha(1f);
        scanPassButton.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

        if (scanPassIcon != null) {
            scanPassIcon.setImageTintList(enabled ? null : ColorStateList.valueOf(getColor(R.color.app_disabled_button_text)));
        }
        if (scanPassLabel != null) {
            scanPassLabel.setTextColor(labelColor);
        }
    }

    private void performShopBuyerLookup(String clientId, String offerId) {
        // The busy check comes before the gates, so a second scan result arriving mid-lookup is
        // dropped silently.
        if (shopBuyerLookupInProgress) {
            return;
        }
        if (ensurePassiveModeAccess()) {
            return;
        }
        if (ensureCashierAccess()) {
            return;
        }

        String terminalId = localDataSource.loadTerminalId().trim();
        // An empty terminal id shows the generic error without touching the busy flag, since
        // nothing was started.
        if (terminalId.isEmpty()) {
            bannerController.showError(getString(R.string.unexpected_error_see_logs), 5000L, null);
            return;
        }

        // The busy flag is set before the cashier check below, which clears it again when no
        // request can be sent.
        setShopBuyerLookupInProgress(true);

        String cashierId = CashierSessionManager.resolveCashierId(localDataSource);
        // Carries the trimmed clientId and the offer id from parseOfferId, which is null when
        // blank or not an integer. This first request has a trailing true flag that the second
        // request omits.
        ActionApi.ActionRequestData lookupClientRequest = new ActionApi.ActionRequestData(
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

        // With cashiers on and no resolved cashier id, no request is sent. The flag is released,
        // and the login screen opens unless passive mode is pending.
        if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
            setShopBuyerLookupInProgress(false);
            if (ensurePassiveModeAccess()) {
                return;
            }
            cashierRedirectInProgress = true;
            CashierSessionManager.openCashierLogin(this);
            return;
        }

        executeMainActionRequest(lookupClientRequest, result -> {
            // A failed first request ends the chain here, and the second request is not sent.
            if (result.getType() != ActionApi.ActionResult.Type.SUCCESS) {
                setShopBuyerLookupInProgress(false);
                bannerController.showError(resolveMainActionErrorMessage(result), 5000L, null);
                return;
            }

            ActionApi.ActionRequestData getOfferRequest = new ActionApi.ActionRequestData(
                "30",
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
                null
            );

            if (CashierSessionManager.isCashiersEnabled(localDataSource) && cashierId == null) {
                setShopBuyerLookupInProgress(false);
                if (ensurePassiveModeAccess()) {
                    return;
                }
                cashierRedirectInProgress = true;
                CashierSessionManager.openCashierLogin(this);
                return;
            }

            // Balance and name come from the first response. The second response is only checked
            // for success before the buyer screen opens.
            String balanceMinor = result.getBalance();
            String buyerDisplayName = buildBuyerDisplayName(result.getFirstName(), result.getLastName());

            executeMainActionRequest(getOfferRequest, offerResult -> {
                // Cleared before the branch, so the busy state ends on success and on failure of
                // the second request alike.
                setShopBuyerLookupInProgress(false);
                if (offerResult.getType() != ActionApi.ActionResult.Type.SUCCESS) {
                    bannerController.showError(resolveMainActionErrorMessage(offerResult), 5000L, null);
                    return;
                }

                Intent intent = new Intent(this, ShopBuyerActivity.class);
                intent.putExtra("extraClientId", clientId);
                intent.putExtra("extraOfferId", offerId);
                intent.putExtra("extraBalanceMinor", balanceMinor == null ? "" : balanceMinor);
                intent.putExtra("extraBuyerDisplayName", buyerDisplayName);
                // The buyer screen's deadline is now plus 300000 ms, five minutes after the second
                // response arrives.
                intent.putExtra("extraSessionDeadlineMs", System.currentTimeMillis() + 300000L);
                startActivity(intent);
            });
        });
    }

    /**
     * Every outcome reaches resultHandler.onResult exactly once on the main thread: session
     * failure, exception and success. A failure is mapped to ActionResult.from(0, "").
     * performShopBuyerLookup relies on this to clear its busy flag.
     */
    private void executeMainActionRequest(ActionApi.ActionRequestData requestData, MainActionHandler resultHandler) {
        // The terminal id is read on the calling thread before the worker starts, and the same id
        // is used for both token attempts.
        String terminalId = localDataSource.loadTerminalId().trim();
        new Thread(() -> {
            try {
                HostSessionManager.SessionResult sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                    runOnUiThread(() -> resultHandler.onResult(ActionApi.ActionResult.from(0, "")));
                    return;
                }

                ActionApi.ActionResult result = ActionApi.performAction(requestData, sessionResult.getToken());
                if (result.getType() == ActionApi.ActionResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        runOnUiThread(() -> resultHandler.onResult(ActionApi.ActionResult.from(0, "")));
                        return;
                    }
                    result = ActionApi.performAction(requestData, sessionResult.getToken());
                }

                // Runs whenever a session exists, even if the action itself returned a non-expired
                // error. Its outcome is routed after the handler has run.
                HostSessionManager.PostCreateTokenInitializationOutcome initializationOutcome =
                    HostSessionManager.runPostCreateTokenInitialization(
                        getApplicationContext(),
                        localDataSource,
                        terminalId,
                        sessionResult
                    );
                ActionApi.ActionResult finalResult = result;
                runOnUiThread(() -> {
                    resultHandler.onResult(finalResult);
                    handleDeferredCashierRedirect(initializationOutcome);
                });
            } catch (Exception e) {
                AarLogger.eNetworkLocal("shop action execution failed", e);
                runOnUiThread(() -> resultHandler.onResult(ActionApi.ActionResult.from(0, "")));
            }
        }).start();
    }

    private void handleDeferredCashierRedirect(HostSessionManager.PostCreateTokenInitializationOutcome outcome) {
        // A null outcome means there is nothing to route.
        if (outcome == null) {
            return;
        }

        InitializationFlowRouter.routeDeferredInitializationOutcome(this, outcome);
    }

    private String resolveMainActionErrorMessage(ActionApi.ActionResult result) {
        // The host's toPrint text is shown only when the error info reports HTTP 200, that is,
        // when a response came back. Code-0 local failures and other codes get the generic
        // message.
        if (result.getErrorInfo() != null && result.getErrorInfo().getHttpCode() == 200) {
            String toPrint = result.getToPrint() == null ? "" : result.getToPrint().trim();
            if (!toPrint.isEmpty()) {
                return toPrint;
            }
        }
        return getString(R.string.unexpected_error_see_logs);
    }

    /**
     * Joins the trimmed parts with one space and drops a missing side. Example: " Ann " and null
     * give "Ann", and null and null give "".
     */
    private String buildBuyerDisplayName(String firstName, String lastName) {
        String safeFirstName = firstName == null ? "" : firstName.trim();
        String safeLastName = lastName == null ? "" : lastName.trim();
        if (safeFirstName.isEmpty()) {
            return safeLastName;
        }
        if (safeLastName.isEmpty()) {
            return safeFirstName;
        }
        return safeFirstName + " " + safeLastName;
    }

    /**
     * BigInteger accepts ids of any length. Example: " 12 " gives 12, while "x1" or "" gives null,
     * so the request then carries no offer id.
     */
    private BigInteger parseOfferId(String rawOfferId) {
        if (rawOfferId == null || rawOfferId.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigInteger(rawOfferId.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Callback for executeMainActionRequest, always invoked on the main thread.
     */
    private interface MainActionHandler {
        void onResult(ActionApi.ActionResult result);
    }

    /**
     * value is the trimmed place used for filtering, or "" for all places. Both fields are
     * non-null, so the equals calls elsewhere cannot hit null.
     */
    private static final class ServicePointOption {
        private final String value;
        private final String label;

        private ServicePointOption(String value, String label) {
            this.value = value == null ? "" : value;
            this.label = label == null ? "" : label;
        }

        /**
         * AutoCompleteTextView turns a picked item into text through toString, so this returns the
         * label rather than the raw value.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * The field and the dropdown rows share one layout. The all-places row shows a short label
     * instead of its full one, and the row matching selectedServicePoint is drawn in the primary
     * color.
     */
    private final class ServicePointOptionAdapter extends ArrayAdapter<ServicePointOption> {
        private final LayoutInflater inflater;

        private ServicePointOptionAdapter(List<ServicePointOption> options) {
            super(MainActivity.this, R.layout.item_service_point_dropdown, options);
            inflater = LayoutInflater.from(MainActivity.this);
        }

        @Override
        public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            return buildOptionView(position, convertView, parent);
        }

        @Override
        public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            return buildOptionView(position, convertView, parent);
        }

        private android.view.View buildOptionView(int position, android.view.View convertView, android.view.ViewGroup parent) {
            // A recycled row is reused as is, so the text and color below must both be set on
            // every bind.
            TextView textView = (TextView) (convertView == null
                    ? inflater.inflate(R.layout.item_service_point_dropdown, parent, false)
                    : convertView);
            ServicePointOption option = getItem(position);
            String text = option == null ? "" : option.label;
            textView.setText(option != null && option.value.isEmpty()
                    ? getString(R.string.all_short)
                    : text);
            int colorRes = option != null && option.value.equals(selectedServicePoint)
                    ? R.color.welcome_primary
                    : R.color.app_text_primary;
            textView.setTextColor(getColor(colorRes));
            return textView;
        }
    }
    /**
     * Gives the label and the value different colors. The value span is skipped when the value is
     * blank, since the text then ends right after the space. Example: "ID:" and "7" give "ID: 7",
     * with the label span covering 0 to 3 and the value span 4 to 5.
     */
    private CharSequence buildCashierOverlayLine(String label, String value) {
        String cleanValue = value == null ? "" : value.trim();
        String fulltext = label + " " + cleanValue;
        SpannableString spannable = new SpannableString(fulltext);

        spannable.setSpan(new ForegroundColorSpan(getColor(R.color.app_text_primary)), 0, Math.min(label.length(), fulltext.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int valueStart = label.length() + 1;
        if (valueStart < fulltext.length()) {
            spannable.setSpan(new ForegroundColorSpan(getColor(R.color.welcome_primary)), valueStart, fulltext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
