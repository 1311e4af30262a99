/*
 * Lets a cashier pick a transaction date, choose a refund with or without a scanned client QR
 * code, and then load that day's transactions from the host so one can be opened for return.
 * Picking a date opens the refund-type overlay. Either refund button closes it and calls
 * requestReturnTransactions, directly or after the QR scanner returns a client id. The request
 * runs on a background thread, renews the session token once if the host reports it expired, and
 * posts the outcome back to the UI thread. The loaded list is kept in currentTransactions, and
 * both the service-point dropdown options and the filtered adapter contents are built from it.
 */
package com.velnotra.switchpasspos;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.TransactionsApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen state is split between view fields, set once in bindViews, and request state that the
 * pickers, the scanner callback and the worker thread update.
 */
public class ReturnArchiveActivity extends AppCompatActivity {

    /**
     * Bundle key for the chosen date, saved as an ISO date string, or an empty string when no date
     * is chosen. parseSavedDate turns it back into a LocalDate.
     */
    private static final String STATE_SELECTED_DATE = "selectedDate";
    /**
     * 31 * 3 = 93 days. validateReturnArchiveRange counts whole calendar days between the start
     * and end dates and compares that count with this limit.
     */
    private static final long MAX_RETURN_ARCHIVE_RANGE_DAYS = 31L * 3L;
    /**
     * Display format for the date field: a four-digit year, then a two-digit month and day,
     * separated by dots.
     */
    private static final DateTimeFormatter DATE_FILTER_FORMAT =
            DateTimeFormatter.ofPattern("yyyy.MM.dd");

    private LocalDataSource localDataSource;
    private TopCountdownBannerController bannerController;

    private TextView dateValueView;
    private TextView messageView;
    private LinearLayout servicePointField;
    private AutoCompleteTextView servicePointValueView;
    private ImageView servicePointArrowView;
    private RecyclerView transactionsView;
    private View loadingView;
    private View refreshFabButton;
    private View emptyRefreshButton;
    private SwipeRefreshLayout refreshLayout;
    private View refundTypeOverlay;
    private View refundTypeSheet;

    private ReturnTransactionsAdapter transactionsAdapter;

    /**
     * Null means no date is chosen. Requests, the overlay and pull-to-refresh all refuse to run
     * while this is null.
     */
    private LocalDate selectedDate;
    /**
     * Set on the UI thread when a request starts. Cleared only by handleTransactionsResult or
     * handleTransactionsError, which always run on the UI thread. While it is true, a second
     * request, the date picker and the overlay are all blocked.
     */
    private boolean requestInProgress;
    /**
     * True from the moment a date is picked until a refund-type button is pressed or the selection
     * is cleared. onStart will not auto-load while the choice is pending.
     */
    private boolean awaitingRefundFlowChoice;
    /**
     * True while the QR scanner is open, so that onStart does not start a load before the scan
     * result arrives.
     */
    private boolean awaitingClientQrResult;
    /**
     * Client id of the current archive, or null for a refund without QR. The no-argument request
     * overload reuses it, so refreshes keep the same client.
     */
    private String activeReturnClientId;
    /**
     * Full, unfiltered result of the last successful load. applyArchiveFilters and the
     * service-point options are both built from this list.
     */
    private final List<TransactionsApi.Transaction> currentTransactions = new ArrayList<>();
    /**
     * An empty string stands for all service points. Any other value is a trimmed place name that
     * rows must match exactly.
     */
    private String selectedServicePoint = "";

    /**
     * The details screen can ask for a reload by finishing with RESULT_OK and refreshArchive set
     * to true. The reload keeps the current client id.
     */
    private final ActivityResultLauncher<Intent> detailsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK
                        && result.getData() != null
                        && result.getData().getBooleanExtra(
                                "refreshArchive",
                                false
                        )) {
                    requestReturnTransactions();
                }
            });

    private final ActivityResultLauncher<Intent> clientQrScanLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Cleared before any check, so every exit path below leaves the scanner flag off.
                awaitingClientQrResult = false;

                // A cancelled scan or one with no data resets the whole selection, date included,
                // so the cashier starts again from the date picker.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    clearPendingReturnSelection();
                    return;
                }

                if (result.getData().getBooleanExtra("invalidQr", false)) {
                    clearPendingReturnSelection();
                    showBanner(getString(R.string.incorrect_client_qr), false);
                    return;
                }

                // A missing or blank clientId is treated the same way as an explicit invalidQr
                // flag.
                String scannedClientId = result.getData().getStringExtra("clientId");
                if (scannedClientId == null || scannedClientId.trim().isEmpty()) {
                    clearPendingReturnSelection();
                    showBanner(getString(R.string.incorrect_client_qr), false);
                    return;
                }

                // The trimmed id becomes activeReturnClientId only once the request passes its
                // guards and starts.
                requestReturnTransactions(scannedClientId.trim());
            });

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that resources and strings load in the locale chosen by
        // LocaleManager.
        super.attachBaseContext(LocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the guard reports true, onCreate stops before any view is bound, so the fields stay
        // null. The null check in onDestroy covers this path.
        if (TransactionFeatureGuard.redirectToHomeIfTransactionsDisabled(this)) {
            return;
        }

        setContentView(R.layout.activity_return_archive);

        localDataSource = LocalDataSource.getLocalDS(this);
        bannerController = new TopCountdownBannerController(
                findViewById(R.id.includeReturnArchiveBanner)
        );

        // Only the date survives recreation. The transactions are not saved, so onStart reloads
        // them when a date was restored and the list is empty.
        selectedDate = savedInstanceState == null
                ? null
                : parseSavedDate(savedInstanceState.getString(STATE_SELECTED_DATE, ""));

        // View fields must be bound first, because the recycler setup, the listeners and both sync
        // calls all use them.
        bindViews();
        bindRecyclerView();
        bindListeners();
        syncDateField();
        showInitialState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the router sends the user to another flow, the auto-load is skipped.
        if (InitializationFlowRouter.routePassiveThenCashierIfNeeded(
                this,
                localDataSource,
                System.currentTimeMillis()
        )) {
            return;
        }

        // Auto-load happens only when a date exists, nothing is loaded or loading, and no
        // refund-type choice or QR scan is pending.
        if (selectedDate != null
                && currentTransactions.isEmpty()
                && !requestInProgress
                && !awaitingRefundFlowChoice
                && !awaitingClientQrResult) {
            requestReturnTransactions();
        }
    }

    @Override
    public void onBackPressed() {
        // Back with the overlay open cancels the pending selection, date included, and keeps the
        // screen open.
        if (refundTypeOverlay != null && refundTypeOverlay.getVisibility() == View.VISIBLE) {
            clearPendingReturnSelection();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty string is stored when no date is chosen, and parseSavedDate maps it back to
        // null.
        outState.putString(
                STATE_SELECTED_DATE,
                selectedDate == null ? "" : selectedDate.toString()
        );
    }

    @Override
    protected void onDestroy() {
        // bannerController is null when onCreate returned early through the feature guard.
        if (bannerController != null) {
            bannerController.dismiss();
        }
        super.onDestroy();
    }

    private void bindViews() {
        dateValueView = findViewById(R.id.textReturnDateValue);
        messageView = findViewById(R.id.textReturnArchiveMessage);
        servicePointField = findViewById(R.id.fieldReturnServicePoint);
        servicePointValueView = findViewById(R.id.editReturnServicePoint);
        servicePointArrowView = findViewById(R.id.buttonOpenReturnServicePointFilter);
        transactionsView = findViewById(R.id.recyclerReturnTransactions);
        loadingView = findViewById(R.id.layoutReturnArchiveLoading);
        refreshFabButton = findViewById(R.id.buttonRefreshReturnTransactionsFab);
        emptyRefreshButton = findViewById(R.id.buttonRefreshReturnTransactionsEmpty);
        refreshLayout = findViewById(R.id.layoutReturnArchiveRefresh);
        refundTypeOverlay = findViewById(R.id.layoutReturnRefundTypeOverlay);
        refundTypeSheet = findViewById(R.id.layoutReturnRefundTypeSheet);

        refreshLayout.setColorSchemeResources(R.color.welcome_primary);
    }

    private void bindRecyclerView() {
        // A row tap opens the details screen through detailsLauncher.
        transactionsAdapter = new ReturnTransactionsAdapter(this::openReturnTransactionDetails);
        transactionsView.setLayoutManager(new LinearLayoutManager(this));
        transactionsView.setAdapter(transactionsAdapter);
    }

    private void bindListeners() {
        // The toolbar button goes through onBackPressed, so it also closes the overlay.
        findViewById(R.id.buttonBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.fieldReturnDate).setOnClickListener(v -> openDatePicker());
        // Tapping the dimmed area around the sheet cancels the whole pending selection.
        refundTypeOverlay.setOnClickListener(v -> clearPendingReturnSelection());
        refundTypeSheet.setOnClickListener(v -> {
            // Консументим клики внутри шторки, чтобы не закрывать её по dimmer-tap.
        });

        // Refund without QR: the request gets a null client id, so activeReturnClientId becomes
        // null.
        findViewById(R.id.buttonReturnWithoutQr).setOnClickListener(v -> {
            awaitingRefundFlowChoice = false;
            hideRefundTypeOverlay();
            requestReturnTransactions(null);
        });
        // Refund with QR: the request is deferred until the scanner result callback runs.
        findViewById(R.id.buttonReturnWithQr).setOnClickListener(v -> {
            awaitingRefundFlowChoice = false;
            hideRefundTypeOverlay();
            launchClientQrScanner();
        });
        findViewById(R.id.buttonCancelRefundType).setOnClickListener(v -> clearPendingReturnSelection());

        // A zero threshold and a null key listener turn the field into a read-only picker. The
        // dropdown is opened only by the three click targets and by gaining focus.
        servicePointValueView.setThreshold(0);
        servicePointValueView.setKeyListener(null);
        servicePointValueView.setOnClickListener(v -> showServicePointSuggestionsIfAny());
        servicePointArrowView.setOnClickListener(v -> showServicePointSuggestionsIfAny());
        servicePointField.setOnClickListener(v -> showServicePointSuggestionsIfAny());
        servicePointValueView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                showServicePointSuggestionsIfAny();
            }
        });
        // The all option has an empty value, so choosing it clears the filter. Passing false to
        // setText stops the view from filtering its own adapter by the new text.
        servicePointValueView.setOnItemClickListener((parent, view, position, id) -> {
            ServicePointOption option = (ServicePointOption) parent.getItemAtPosition(position);
            selectedServicePoint = option == null ? "" : option.value;
            servicePointValueView.setText(
                    option == null ? getString(R.string.all_service_points) : option.label,
                    false
            );
            syncServicePointFilterTextColor();
            applyArchiveFilters();
        });

        // Without a date there is nothing to reload, so the spinner is stopped at once and a
        // banner asks for a date.
        refreshLayout.setOnRefreshListener(() -> {
            if (selectedDate == null) {
                refreshLayout.setRefreshing(false);
                showBanner(getString(R.string.return_date_required), false);
            } else {
                requestReturnTransactions();
            }
        });

        // Both refresh buttons may be missing from the layout, hence the null checks here and in
        // the state methods.
        if (refreshFabButton != null) {
            refreshFabButton.setOnClickListener(v -> requestReturnTransactions());
        }
        if (emptyRefreshButton != null) {
            emptyRefreshButton.setOnClickListener(v -> requestReturnTransactions());
        }
    }

    private void openDatePicker() {
        // The date cannot change while a load is running.
        if (requestInProgress) {
            return;
        }

        // The picker opens on the current selection, or on today when nothing is chosen.
        LocalDate initialDate = selectedDate == null ? LocalDate.now() : selectedDate;
        DatePickerDialog dialog = new DatePickerDialog(
                this,
                R.style.Theme_SwitchPassPos_DatePicker,
                (view, year, month, dayOfMonth) -> {
                    // DatePickerDialog months are zero-based, so 0 becomes month 1. The opposite
                    // conversion is the - 1 passed below.
                    selectedDate = LocalDate.of(year, month + 1, dayOfMonth);
                    syncDateField();
                    // Picking a date does not load anything. It waits for the refund-type choice
                    // on the overlay.
                    awaitingRefundFlowChoice = true;
                    showRefundTypeOverlay();
                },
                initialDate.getYear(),
                initialDate.getMonthValue() - 1,
                initialDate.getDayOfMonth()
        );
        dialog.show();
    }

    private void launchClientQrScanner() {
        // Set before launching, so an onStart that runs while the scanner is open does not load.
        awaitingClientQrResult = true;
        Intent intent = new Intent(this, AwardDiscountQrScannerActivity.class)
                .putExtra("sessionDeadlineMs", 0L);
        clientQrScanLauncher.launch(intent);
    }

    private void showRefundTypeOverlay() {
        // The overlay is not shown during a load or without a date.
        if (requestInProgress || selectedDate == null) {
            return;
        }
        refundTypeOverlay.setVisibility(View.VISIBLE);
    }

    private void hideRefundTypeOverlay() {
        refundTypeOverlay.setVisibility(View.GONE);
    }

    /**
     * Full reset: the date, client id, filter and list are all cleared, and the screen goes back
     * to the prompt asking for a date.
     */
    private void clearPendingReturnSelection() {
        awaitingRefundFlowChoice = false;
        awaitingClientQrResult = false;
        hideRefundTypeOverlay();

        selectedDate = null;
        activeReturnClientId = null;
        selectedServicePoint = "";
        currentTransactions.clear();
        transactionsAdapter.submitTransactions(new ArrayList<>());
        syncDateField();
        syncServicePointFilterVisibility();
        showInitialState();
    }

    private void requestReturnTransactions() {
        // Refresh paths reuse the last client id, so a QR archive stays scoped to that client.
        requestReturnTransactions(activeReturnClientId);
    }

    private void requestReturnTransactions(String clientId) {
        // Silently ignored while a request runs or before a date is chosen.
        if (requestInProgress || selectedDate == null) {
            return;
        }

        // The id is null when cashiers are disabled, and then the request carries no cashier. When
        // cashiers are enabled a null id aborts without a banner, because the resolver may already
        // have opened cashier login or routed elsewhere.
        Long requestCashierId = resolveProtectedRequestCashierId();
        if (CashierSessionManager.isCashiersEnabled(localDataSource) && requestCashierId == null) {
            return;
        }

        // Without a terminal id the host cannot be asked, so the cashier only sees an error
        // banner.
        String terminalId = localDataSource.loadTerminalId().trim();
        if (terminalId.isEmpty()) {
            showBanner(getString(R.string.terminal_id_empty_error), false);
            return;
        }

        LocalDateTime dateFrom = selectedDate.atTime(0, 0, 0, 1_000_000);
        // The day window runs from 00:00:00.001 to 23:59:59.999 of the chosen date. For example, a
        // date of 2024.05.10 gives a window ending at 2024-05-10T23:59:59.999.
        LocalDateTime dateTo = selectedDate.atTime(23, 59, 59, 999_000_000);
        // For a single date both ends fall on the same day, so the count is 0, which is within 93.
        if (!validateReturnArchiveRange(dateFrom, dateTo)) {
            return;
        }

        // All request state is set on the UI thread before the worker starts. The filter and the
        // old rows are cleared so stale data is not shown under the loading view.
        requestInProgress = true;
        // The worker thread reads this field, so it holds the trimmed id, or null for a blank one.
        activeReturnClientId = sanitizeClientId(clientId);
        selectedServicePoint = "";
        currentTransactions.clear();
        transactionsAdapter.submitTransactions(new ArrayList<>());
        syncServicePointFilterVisibility();
        showLoadingState();

        // The network work runs off the main thread. Each UI change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                // The first call passes false. The retry below passes true only after the host
                // reports an expired token.
                HostSessionManager.SessionResult sessionResult =
                        HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                // A failed session without error info falls back to the generic message.
                if (!sessionResult.isSuccess()) {
                    String errorMessage = sessionResult.getErrorInfo() == null
                            ? getString(R.string.unexpected_error_see_logs)
                            : resolveTransactionsErrorMessage(sessionResult.getErrorInfo());
                    runOnUiThread(() -> handleTransactionsError(errorMessage));
                    return;
                }

                TransactionsApi.TransactionsResult result = TransactionsApi.getTransactions(
                        terminalId,
                        sessionResult.getToken(),
                        true,
                        dateFrom,
                        dateTo,
                        requestCashierId,
                        activeReturnClientId
                );

                // Only one renewal and one retry are made. Any other error result goes straight to
                // handleTransactionsResult.
                if (result.getType() == TransactionsApi.TransactionsResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                    sessionResult = HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                    if (!sessionResult.isSuccess()) {
                        // A final copy is needed because sessionResult is reassigned, and a lambda
                        // can only capture effectively final locals.
                        final HostSessionManager.SessionResult expiredSessionResult = sessionResult;
                        runOnUiThread(() -> handleTransactionsError(
                                expiredSessionResult.getErrorInfo() == null
                                        ? getString(R.string.unexpected_error_see_logs)
                                        : resolveTransactionsErrorMessage(expiredSessionResult.getErrorInfo())
                        ));
                        return;
                    }
                    // The retried result is used as it is, success or error, with no further
                    // retry.
                    result = TransactionsApi.getTransactions(
                            terminalId,
                            sessionResult.getToken(),
                            true,
                            dateFrom,
                            dateTo,
                            requestCashierId,
                            activeReturnClientId
                    );
                }

                // Runs with whichever session result was used last, and still runs when the fetch
                // returned an error.
                HostSessionManager.PostCreateTokenInitializationOutcome initializationOutcome =
                        HostSessionManager.runPostCreateTokenInitialization(
                                getApplicationContext(),
                                localDataSource,
                                terminalId,
                                sessionResult
                        );

                // Final copy so the UI-thread lambda can capture a result that was reassigned
                // above.
                final TransactionsApi.TransactionsResult finalResult = result;
                runOnUiThread(() -> {
                    handleTransactionsResult(finalResult);
                    // The list is shown first. The initialization outcome is routed afterwards, on
                    // the UI thread.
                    InitializationFlowRouter.routeDeferredInitializationOutcome(this, initializationOutcome);
                });
            } catch (Exception exception) {
                // Any exception ends in the generic message, and handleTransactionsError clears
                // requestInProgress.
                runOnUiThread(() -> handleTransactionsError(getString(R.string.unexpected_error_see_logs)));
            }
        }).start();
    }

    private void handleTransactionsResult(TransactionsApi.TransactionsResult result) {
        // Must be cleared before applyArchiveFilters, which leaves the view state alone while a
        // request is in progress.
        requestInProgress = false;

        if (result.getType() == TransactionsApi.TransactionsResult.Type.SUCCESS) {
            currentTransactions.clear();
            currentTransactions.addAll(result.getTransactions());
            // The options are rebuilt first. The request reset the filter to all, so every loaded
            // row passes.
            syncServicePointFilterVisibility();
            applyArchiveFilters();

            // Overrides the empty state set by applyArchiveFilters so that the empty refresh
            // button appears after a load that found nothing.
            if (transactionsAdapter.getItemCount() == 0) {
                showEmptyState(getString(R.string.no_transactions_found), true);
            } else {
                showListState();
            }
            return;
        }

        handleTransactionsError(resolveTransactionsErrorMessage(result.getErrorInfo()));
    }

    private void handleTransactionsError(String message) {
        requestInProgress = false;

        // Rows already shown stay visible. Otherwise an empty state with no message is shown, and
        // the error appears only in the banner.
        if (currentTransactions.isEmpty()) {
            showEmptyState("", false);
        } else {
            showListState();
        }

        showBanner(message, false);
    }

    /**
     * Three states: no date shows the prompt, a date with no rows shows a blank area, and rows
     * show the list.
     */
    private void showInitialState() {
        if (selectedDate == null) {
            showEmptyState(getString(R.string.select_transaction_date_to_process_refund), false);
        } else if (currentTransactions.isEmpty()) {
            showEmptyState("", false);
        } else {
            showListState();
        }
    }

    private void showLoadingState() {
        // The swipe spinner is stopped because the dedicated loading view shows progress instead.
        refreshLayout.setRefreshing(false);
        loadingView.setVisibility(View.VISIBLE);
        transactionsView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        if (refreshFabButton != null) {
            refreshFabButton.setVisibility(View.GONE);
        }
        if (emptyRefreshButton != null) {
            emptyRefreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null or blank message hides the text view. canRefresh controls only the empty-state
     * refresh button, and the floating button is always hidden here.
     */
    private void showEmptyState(String message, boolean canRefresh) {
        refreshLayout.setRefreshing(false);
        loadingView.setVisibility(View.GONE);
        transactionsView.setVisibility(View.GONE);
        messageView.setText(message);
        messageView.setVisibility(message != null && !message.trim().isEmpty()
                ? View.VISIBLE
                : View.GONE);
        if (refreshFabButton != null) {
            refreshFabButton.setVisibility(View.GONE);
        }
        if (emptyRefreshButton != null) {
            emptyRefreshButton.setVisibility(canRefresh ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The floating refresh button appears only while the list is shown.
     */
    private void showListState() {
        refreshLayout.setRefreshing(false);
        loadingView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        transactionsView.setVisibility(View.VISIBLE);
        if (refreshFabButton != null) {
            refreshFabButton.setVisibility(View.VISIBLE);
        }
        if (emptyRefreshButton != null) {
            emptyRefreshButton.setVisibility(View.GONE);
        }
    }

    /**
     * With no date the field shows the hint text in hint color. Otherwise it shows the formatted
     * date in primary color.
     */
    private void syncDateField() {
        if (selectedDate == null) {
            dateValueView.setText(R.string.choose_date);
            dateValueView.setTextColor(getColor(R.color.app_hint_text));
        } else {
            dateValueView.setText(selectedDate.format(DATE_FILTER_FORMAT));
            dateValueView.setTextColor(getColor(R.color.app_text_primary));
        }
    }

    private void applyArchiveFilters() {
        List<TransactionsApi.Transaction> filteredTransactions;

        // An empty selection means all service points. Otherwise only rows whose trimmed place
        // equals the selected value are kept.
        if (selectedServicePoint.isEmpty()) {
            // A copy is made so the adapter never holds currentTransactions itself.
            filteredTransactions = new ArrayList<>(currentTransactions);
        } else {
            filteredTransactions = new ArrayList<>();
            for (TransactionsApi.Transaction transaction : currentTransactions) {
                if (selectedServicePoint.equals(transaction.getPlace().trim())) {
                    filteredTransactions.add(transaction);
                }
            }
        }

        // The adapter is updated even during a load. Only the choice of view state is skipped.
        transactionsAdapter.submitTransactions(filteredTransactions);

        // During a load the loading view stays up, and the result handler sets the final state.
        if (requestInProgress) {
            return;
        }

        if (filteredTransactions.isEmpty()) {
            showEmptyState(getString(R.string.no_transactions_found), false);
        } else {
            showListState();
        }
    }

    /**
     * Rebuilds the dropdown from currentTransactions and hides the field when no row has a
     * non-blank place.
     */
    private void syncServicePointFilterVisibility() {
        if (servicePointField == null || servicePointValueView == null) {
            return;
        }

        List<ServicePointOption> visiblePlaces = collectVisiblePlaces(currentTransactions);
        boolean shouldShowServicePointFilter = !visiblePlaces.isEmpty();

        servicePointField.setVisibility(shouldShowServicePointFilter ? View.VISIBLE : View.GONE);
        // With no places the filter is reset and the adapter removed, so
        // showServicePointSuggestionsIfAny returns early.
        if (!shouldShowServicePointFilter) {
            selectedServicePoint = "";
            servicePointValueView.setText("");
            servicePointValueView.setAdapter(null);
            syncServicePointFilterTextColor();
            return;
        }

        // The current selection is kept if its place is still present. Otherwise the filter falls
        // back to all.
        servicePointValueView.setAdapter(new ServicePointOptionAdapter(visiblePlaces));
        boolean hasSelectedPlace = false;
        for (ServicePointOption option : visiblePlaces) {
            if (option.value.equals(selectedServicePoint)) {
                servicePointValueView.setText(option.label, false);
                hasSelectedPlace = true;
                break;
            }
        }
        if (!hasSelectedPlace) {
            selectedServicePoint = "";
            servicePointValueView.setText(getString(R.string.all_service_points), false);
        }
        syncServicePointFilterTextColor();
    }

    /**
     * The all option, with an empty value, is added first and only once at least one row has a
     * non-blank place. Places are trimmed and de-duplicated in order of first appearance. For
     * example, " A", "B", "A" gives all, A, B.
     */
    private List<ServicePointOption> collectVisiblePlaces(List<TransactionsApi.Transaction> transactions) {
        List<ServicePointOption> visiblePlaces = new ArrayList<>();
        boolean allOptionAdded = false;

        for (TransactionsApi.Transaction transaction : transactions) {
            String place = transaction.getPlace() == null ? "" : transaction.getPlace().trim();
            if (place.isEmpty()) {
                continue;
            }

            if (!allOptionAdded) {
                // The all option's empty value can never equal a non-empty place, so the duplicate
                // scan below never matches it.
                visiblePlaces.add(new ServicePointOption("", getString(R.string.all_service_points)));
                allOptionAdded = true;
            }

            boolean exists = false;
            for (ServicePointOption option : visiblePlaces) {
                if (place.equals(option.value)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // The stored value is the bare place. The label comes from the point_value string
                // resource, formatted with that place.
                visiblePlaces.add(new ServicePointOption(place, getString(R.string.point_value, place)));
            }
        }

        return visiblePlaces;
    }

    /**
     * Nothing opens when there is no adapter or it is empty, as after
     * syncServicePointFilterVisibility finds no places.
     */
    private void showServicePointSuggestionsIfAny() {
        if (servicePointValueView == null
                || servicePointValueView.getAdapter() == null
                || servicePointValueView.getAdapter().getCount() <= 0) {
            return;
        }
        // The width is copied only once the field has been laid out. Before that it is 0 and the
        // default width stays.
        if (servicePointField != null && servicePointField.getWidth() > 0) {
            servicePointValueView.setDropDownWidth(servicePointField.getWidth());
        }
        int count = servicePointValueView.getAdapter().getCount();
        // The height fits three 56 dp rows, 168 dp in all. At density 2.0 this is 336 px.
        servicePointValueView.setDropDownHeight(dpToPx(56 * 3));
        servicePointValueView.showDropDown();
        // The scrollbar is shown only above three options. For example, all plus three places
        // makes four, so it appears.
        syncServicePointPopupScrollbar(servicePointValueView, count > 3);
    }

    private void syncServicePointPopupScrollbar(
            AutoCompleteTextView view,
            boolean showVerticalScrollBar
    ) {
        // Posted so that it runs after showDropDown has created the popup's list view.
        view.post(() -> {
            try {
                // Reads the private mPopup field of AutoCompleteTextView by reflection to reach
                // its ListView. Any failure is ignored, and the popup keeps its default look.
                Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
                popupField.setAccessible(true);
                Object popup = popupField.get(view);
                if (!(popup instanceof ListPopupWindow)) {
                    return;
                }
                ListView listView = ((ListPopupWindow) popup).getListView();
                if (listView == null) {
                    return;
                }
                // An 8 dp right padding leaves room for the scrollbar, and turning off
                // clipToPadding lets rows still draw under that gap.
                int scrollbarGap = dpToPx(8);
                listView.setClipToPadding(false);
                listView.setPadding(
                        listView.getPaddingLeft(),
                        listView.getPaddingTop(),
                        scrollbarGap,
                        listView.getPaddingBottom()
                );
                listView.setVerticalScrollBarEnabled(showVerticalScrollBar);
                // Fading is turned off when the scrollbar is enabled, so the bar stays visible
                // instead of fading out.
                listView.setScrollbarFadingEnabled(!showVerticalScrollBar);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Draws both the field and the dropdown rows with one layout, and highlights the row that
     * matches selectedServicePoint.
     */
    private final class ServicePointOptionAdapter extends ArrayAdapter<ServicePointOption> {

        private final LayoutInflater inflater = LayoutInflater.from(ReturnArchiveActivity.this);

        private ServicePointOptionAdapter(List<ServicePointOption> options) {
            super(ReturnArchiveActivity.this, R.layout.item_service_point_dropdown, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return buildOptionView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return buildOptionView(position, convertView, parent);
        }

        private View buildOptionView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. Otherwise a new row is inflated without attaching it to
            // the parent.
            TextView view = (TextView) (convertView == null
                    ? inflater.inflate(R.layout.item_service_point_dropdown, parent, false)
                    : convertView);
            ServicePointOption option = getItem(position);
            String label = option == null ? "" : option.label;
            // The all option's row shows the short all text, while its full label is still what
            // the field displays.
            if (option != null && option.value.isEmpty()) {
                view.setText(getString(R.string.all_short));
            } else {
                view.setText(label);
            }
            // The selected option is drawn in the primary brand color, and the others in normal
            // text color.
            view.setTextColor(getColor(option != null && option.value.equals(selectedServicePoint)
                    ? R.color.welcome_primary
                    : R.color.app_text_primary));
            return view;
        }
    }

    /**
     * One dropdown entry. An empty value means all service points, and null arguments become empty
     * strings.
     */
    private static final class ServicePointOption {

        private final String value;
        private final String label;

        private ServicePointOption(String value, String label) {
            this.value = value == null ? "" : value;
            this.label = label == null ? "" : label;
        }

        /**
         * AutoCompleteTextView turns a chosen item into field text with toString, so this returns
         * the label.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    private void syncServicePointFilterTextColor() {
        if (servicePointValueView == null) {
            return;
        }

        // A specific point is shown in the brand color. The all selection uses hint color.
        boolean hasSelection = selectedServicePoint != null && !selectedServicePoint.trim().isEmpty();
        int textColorRes = hasSelection ? R.color.welcome_primary : R.color.app_hint_text;
        servicePointValueView.setTextColor(getColor(textColorRes));
    }

    private int dpToPx(int dp) {
        // Multiplies by the display density and rounds. For example, 8 dp at density 2.625 is 21
        // px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private void openReturnTransactionDetails(TransactionsApi.Transaction transaction) {
        // Passes the row's raw JSON, and detailsLauncher decides later whether to reload.
        Intent intent = new Intent(this, ReturnTransactionDetailsActivity.class)
                .putExtra("extraReturnTransactionJson", transaction.getRawJson());
        detailsLauncher.launch(intent);
    }

    private void showBanner(String message, boolean isSuccess) {
        if (isSuccess) {
            // Both kinds of banner stay for 5000 ms, which is five seconds.
            bannerController.showSuccess(message, 5000L, null);
        } else {
            bannerController.showError(message, 5000L, null);
        }
    }

    /**
     * Returns the trimmed host message. A null info or a blank message falls back to the generic
     * text.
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
     * A blank or unparsable saved value gives null, so a bad saved state just means no date is
     * chosen.
     */
    private LocalDate parseSavedDate(String rawValue) {
        try {
            return rawValue == null || rawValue.trim().isEmpty()
                    ? null
                    : LocalDate.parse(rawValue);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns null when the router redirects, when cashiers are disabled, or when the stored id is
     * blank or not a number. A blank id also opens cashier login.
     */
    private Long resolveProtectedRequestCashierId() {
        if (InitializationFlowRouter.routePassiveThenCashierIfNeeded(
                this,
                localDataSource,
                System.currentTimeMillis()
        )) {
            return null;
        }

        if (!CashierSessionManager.isCashiersEnabled(localDataSource)) {
            return null;
        }

        String rawCashierId = localDataSource.loadCashierId().trim();
        if (rawCashierId.isEmpty()) {
            AarLogger.i(
                    "cashiers=true but cashierID is missing, " +
                            "the app expects to receive the correct cashierID value"
            );
            CashierSessionManager.openCashierLogin(this);
            return null;
        }

        try {
            // A non-numeric id gives null, and the caller then aborts the request without a
            // message.
            return Long.parseLong(rawCashierId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null or blank id becomes null, and any other id is trimmed.
     */
    private String sanitizeClientId(String clientId) {
        return clientId == null || clientId.trim().isEmpty()
                ? null
                : clientId.trim();
    }

    /**
     * Null ends pass the check. Otherwise whole days between the two dates are counted, and
     * anything over 93 shows a banner and stops the request.
     */
    private boolean validateReturnArchiveRange(LocalDateTime dateFrom, LocalDateTime dateTo) {
        if (dateFrom == null || dateTo == null) {
            return true;
        }

        long rangeDays = ChronoUnit.DAYS.between(dateFrom.toLocalDate(), dateTo.toLocalDate());
        if (rangeDays <= MAX_RETURN_ARCHIVE_RANGE_DAYS) {
            return true;
        }

        showBanner(getString(R.string.return_archive_date_range_too_long), false);
        return false;
    }
}
