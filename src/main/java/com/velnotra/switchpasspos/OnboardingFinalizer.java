/*
 * Completes device onboarding, optionally sending an initialization request for the stored
 * terminal ID first. The request runs on a new thread: it obtains a session token, calls
 * initialize, and when that fails with an expired-token error it asks for a session again with the
 * flag set to true and retries once. The caller's start and finish callbacks bracket the request,
 * and onError receives messages on the UI thread. A failed initialization still completes
 * onboarding, while a session failure or an exception stops before it.
 */
package com.velnotra.switchpasspos;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.ecrusync.EcruSettingsSyncManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.util.function.Consumer;

public final class OnboardingFinalizer {

    private OnboardingFinalizer() {
    }

    /**
     * Skips the network step and completes onboarding directly on the calling thread.
     */
    public static void finalizeSetupWithoutInitialization(AppCompatActivity activity, LocalDataSource localDataSource) {
        completeOnboarding(activity, localDataSource);
    }

    public static void finalizeSetup(
            AppCompatActivity activity,
            LocalDataSource localDataSource,
            Runnable onRequestStarted,
            Runnable onRequestFinished,
            Consumer<String> onError
    ) {
        String terminalId = localDataSource.loadTerminalId().trim();
        // An empty ID reports an error before onRequestStarted runs, so no finish callback
        // follows.
        if (terminalId.isEmpty()) {
            onError.accept(activity.getString(R.string.terminal_id_empty_error));
            return;
        }

        onRequestStarted.run();

        new Thread(() -> {
            try {
                HostSessionManager.SessionResult sessionResult =
                        HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);

                if (!sessionResult.isSuccess()) {
                    String error = resolveSessionError(activity, sessionResult.getErrorInfo());
                    activity.runOnUiThread(() -> {
                        onRequestFinished.run();
                        onError.accept(error);
                    });
                    return;
                }

                InitializationApi.InitializationResult initializationResult =
                        InitializationApi.initialize(terminalId, sessionResult.getToken());

                // Only an expired-token error triggers a retry, and only once; any other error
                // goes straight to handling.
                if (initializationResult.getType() == InitializationApi.InitializationResult.Type.ERROR
                        && HostSessionManager.isExpiredTokenError(initializationResult.getErrorInfo())) {
                    HostSessionManager.SessionResult retriedSessionResult =
                            HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);

                    if (!retriedSessionResult.isSuccess()) {
                        String error = resolveSessionError(activity, retriedSessionResult.getErrorInfo());
                        activity.runOnUiThread(() -> {
                            onRequestFinished.run();
                            onError.accept(error);
                        });
                        return;
                    }

                    initializationResult =
                            InitializationApi.initialize(terminalId, retriedSessionResult.getToken());
                }

                // Effectively final copy needed for the lambda, since initializationResult may be
                // reassigned.
                InitializationApi.InitializationResult finalResult = initializationResult;
                activity.runOnUiThread(() -> handleInitializationResult(
                        activity,
                        localDataSource,
                        onRequestFinished,
                        finalResult
                ));
            } catch (Exception e) {
                AarLogger.eNetworkLocal("critical initialization request failed", e);
                activity.runOnUiThread(() -> {
                    onRequestFinished.run();
                    onError.accept(activity.getString(R.string.unexpected_error_see_logs));
                });
            }
        }).start();
    }

    private static void handleInitializationResult(
            AppCompatActivity activity,
            LocalDataSource localDataSource,
            Runnable onRequestFinished,
            InitializationApi.InitializationResult result
    ) {
        onRequestFinished.run();
        boolean initializationSuccess =
                result.getType() == InitializationApi.InitializationResult.Type.SUCCESS;
        // A failed initialization is only logged; setup continues without showing an error.
        if (!initializationSuccess) {
            AarLogger.i("onboarding actionType=1 failed; continuing without blocking setup");
        }

        long now = System.currentTimeMillis();
        if (initializationSuccess) {
            // Initialization state is applied only on success, before onboarding is marked
            // complete.
            InitializationFlowRouter.applySuccessfulInitializationState(activity, localDataSource, result, now);
        }

        completeOnboarding(activity, localDataSource);
    }

    private static void completeOnboarding(AppCompatActivity activity, LocalDataSource localDataSource) {
        // Pending state is cleared and welcome marked done before the install is queued and
        // routing runs.
        localDataSource.clearPendingOnboardingState();
        localDataSource.setWelcomeCompleted(true);
        EcruSettingsSyncManager.queueInstallIfNeeded(activity);
        long now = System.currentTimeMillis();
        // The activity is finished only when the router reports it routed onward.
        if (InitializationFlowRouter.routeAfterSuccessfulInitialization(activity, localDataSource, now)) {
            activity.finish();
        }
    }

    private static String resolveSessionError(AppCompatActivity activity, ApiErrorInfo errorInfo) {
        // A missing or blank message falls back to the generic error string.
        if (errorInfo != null && errorInfo.getMessage() != null && !errorInfo.getMessage().trim().isEmpty()) {
            return errorInfo.getMessage().trim();
        }
        return activity.getString(R.string.unexpected_error_see_logs);
    }
}
