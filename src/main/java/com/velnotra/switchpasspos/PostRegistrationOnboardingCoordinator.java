/*
 * Runs the step after terminal registration: it stores the terminal and host settings, calls
 * initialization in the background with one expired-token retry, and picks the next screen.
 * continueAfterRegistration does its setup synchronously, then posts the outcome to
 * handleInitializationResult on the UI thread. If the host reports passive mode, the chosen
 * continuation and source are saved and PassiveModeActivity opens. resumePendingOnboardingIfNeeded
 * later reads them back. The pending continuation, the pending source and the
 * onboarding-initialization-satisfied flag in LocalDataSource carry state between these two entry
 * points.
 */
package com.velnotra.switchpasspos;

import androidx.appcompat.app.AppCompatActivity;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.diagnostics.DiagnosticStatusReporter;
import com.velnotra.switchpasspos.ecrusync.HostEcruSettings;
import com.velnotra.switchpasspos.ecrusync.HostEcruSettingsApplier;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.settings.HostAppSettings;
import com.velnotra.switchpasspos.settings.HostAppSettingsApplier;

import java.util.function.Consumer;

public final class PostRegistrationOnboardingCoordinator {
  /**
   * These values are saved as the pending continuation and compared on resume, so renaming one
   * orphans any value already stored.
   */
  public static final String CONTINUATION_OPEN_BUSINESS_TYPE = "openBusinessType";
  public static final String CONTINUATION_DIRECT_ONBOARDING = "continueDirectOnboarding";

  private PostRegistrationOnboardingCoordinator() {
  }

  /**
   * All callbacks run on the UI thread. onRequestFinished resets the calling UI before each
   * error or navigation away.
   */
  public static void continueAfterRegistration(
      AppCompatActivity activity,
      LocalDataSource localDataSource,
      String terminalIdInput,
      String currencyCode,
      HostEcruSettings hostEcruSettings,
      HostAppSettings hostAppSettings,
      String onboardingSource,
      Runnable onRequestStarted,
      Runnable onRequestFinished,
      Consumer<String> onInitializationError) {
    // A null input becomes empty and goes to the error callback; on that path onRequestStarted has
    // not run.
    String terminalId = terminalIdInput == null ? "" : terminalIdInput.trim();
    if (terminalId.isEmpty()) {
      onInitializationError.accept(activity.getString(R.string.terminal_id_empty_error));
      return;
    }

    // Local setup finishes on the calling thread before any request. The token is checked against
    // the new terminal here, so the worker never reuses a token issued for another terminal.
    prepareRegisteredTerminalState(localDataSource, terminalId, currencyCode);
    HostAppSettingsApplier.apply(activity, localDataSource, hostAppSettings);
    DiagnosticStatusReporter.retryPendingAsync(activity);

    HostEcruSettingsApplier.ApplyResult applyResult =
        HostEcruSettingsApplier.applyDuringSetup(activity, localDataSource, hostEcruSettings);
    if (BrandCustomization.shouldSkipBusinessTypeSelection()) {
      localDataSource.saveBusinessType(false);
    }
    // The flag and any pending continuation from an earlier run are cleared before the request, so
    // a failed run cannot be resumed with stale values.
    localDataSource.saveOnboardingInitializationSatisfied(false);
    clearPendingContinuation(localDataSource);

    // Computed on the calling thread; for example, business type selection not skipped and not
    // applied by the host gives openBusinessType.
    String continuationType = resolveContinuation(applyResult.isBusinessTypeApplied());
    String normalizedSource = normalizeOnboardingSource(onboardingSource);
    onRequestStarted.run();

    new Thread(
            () -> {
              try {
                HostSessionManager.SessionResult sessionResult =
                    HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                  String errorMessage = resolveSessionError(activity, sessionResult.getErrorInfo());
                  activity.runOnUiThread(
                      () -> {
                        onRequestFinished.run();
                        onInitializationError.accept(errorMessage);
                      });
                  return;
                }

                InitializationApi.InitializationResult result =
                    InitializationApi.initialize(terminalId, sessionResult.getToken());

                // Same single retry as in PassiveModeActivity: only an expired-token ERROR forces
                // a fresh token and calls initialize once more.
                if (result.getType() == InitializationApi.InitializationResult.Type.ERROR
                    && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                  HostSessionManager.SessionResult retrySessionResult =
                      HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                  if (!retrySessionResult.isSuccess()) {
                    String errorMessage = resolveSessionError(activity, retrySessionResult.getErrorInfo());
                    activity.runOnUiThread(
                        () -> {
                          onRequestFinished.run();
                          onInitializationError.accept(errorMessage);
                        });
                    return;
                  }
                  result = InitializationApi.initialize(terminalId, retrySessionResult.getToken());
                }

                InitializationApi.InitializationResult finalResult = result;
                activity.runOnUiThread(
                    () ->
                        handleInitializationResult(
                            activity,
                            localDataSource,
                            continuationType,
                            normalizedSource,
                            onRequestFinished,
                            onInitializationError,
                            finalResult));
              } catch (Exception e) {
                AarLogger.eNetworkLocal("post-registration initialization failed", e);
                activity.runOnUiThread(
                    () -> {
                      onRequestFinished.run();
                      onInitializationError.accept(
                          activity.getString(R.string.unexpected_error_see_logs));
                    });
              }
            },
            "post-registration-initialization")
        .start();
  }

  /**
   * Returns true when it has navigated or started finalization, so the caller must stop routing.
   * An empty continuation returns false. An active passive mode wins over either continuation and
   * keeps the pending state for later.
   */
  public static boolean resumePendingOnboardingIfNeeded(
      AppCompatActivity activity,
      LocalDataSource localDataSource) {
    String pendingContinuation = localDataSource.loadPendingOnboardingContinuation().trim();
    if (pendingContinuation.isEmpty()) {
      return false;
    }
    if (BrandCustomization.isPassiveModeEnabled() && localDataSource.loadPassiveModePending()) {
      PassiveModeActivity.open(activity);
      activity.finish();
      return true;
    }

    if (CONTINUATION_OPEN_BUSINESS_TYPE.equals(pendingContinuation)) {
      String onboardingSource = localDataSource.loadPendingOnboardingSource();
      // The pending state is cleared before navigating, so a later resume does not open business
      // type selection again.
      localDataSource.savePendingOnboardingContinuation("");
      localDataSource.savePendingOnboardingSource("");
      BusinessTypeActivity.openForOnboarding(activity, onboardingSource);
      activity.finish();
      return true;
    }

    if (CONTINUATION_DIRECT_ONBOARDING.equals(pendingContinuation)) {
      // Direct onboarding resumes only after a successful initialization; otherwise all pending
      // state is cleared and false lets normal routing go on.
      if (!localDataSource.loadOnboardingInitializationSatisfied()) {
        AarLogger.i(
            "pending direct onboarding continuation lost its successful initialization state; clearing stale continuation");
        localDataSource.clearPendingOnboardingState();
        return false;
      }
      OnboardingFinalizer.finalizeSetupWithoutInitialization(activity, localDataSource);
      return true;
    }

    return false;
  }

  /**
   * A failed initialization does not stop onboarding: the flag is cleared and the flow goes to
   * business type selection or full setup finalization, as continuationType says.
   */
  private static void handleInitializationResult(
      AppCompatActivity activity,
      LocalDataSource localDataSource,
      String continuationType,
      String onboardingSource,
      Runnable onRequestFinished,
      Consumer<String> onInitializationError,
      InitializationApi.InitializationResult result) {
    if (result.getType() != InitializationApi.InitializationResult.Type.SUCCESS) {
      AarLogger.i("post-registration actionType=1 failed; continuing with the next onboarding step");
      localDataSource.saveOnboardingInitializationSatisfied(false);
      clearPendingContinuation(localDataSource);
      if (CONTINUATION_OPEN_BUSINESS_TYPE.equals(continuationType)) {
        onRequestFinished.run();
        BusinessTypeActivity.openForOnboarding(activity, onboardingSource);
        activity.finish();
        return;
      }
      OnboardingFinalizer.finalizeSetup(
          activity,
          localDataSource,
          () -> {},
          onRequestFinished,
          onInitializationError);
      return;
    }

    // On success the host state is applied and the flag set before the passive check, so a resume
    // after passive mode finds the flag true.
    InitializationFlowRouter.applySuccessfulInitializationState(
        activity, localDataSource, result, System.currentTimeMillis());
    localDataSource.saveOnboardingInitializationSatisfied(true);
    // The continuation and source are saved only here, so that resumePendingOnboardingIfNeeded can
    // finish the flow once passive mode ends.
    if (result.isPassiveMode()) {
      localDataSource.savePendingOnboardingContinuation(continuationType);
      localDataSource.savePendingOnboardingSource(onboardingSource);
      onRequestFinished.run();
      PassiveModeActivity.open(activity);
      activity.finish();
      return;
    }

    clearPendingContinuation(localDataSource);

    if (CONTINUATION_OPEN_BUSINESS_TYPE.equals(continuationType)) {
      onRequestFinished.run();
      BusinessTypeActivity.openForOnboarding(activity, onboardingSource);
      activity.finish();
      return;
    }

    OnboardingFinalizer.finalizeSetupWithoutInitialization(activity, localDataSource);
  }

  private static void prepareRegisteredTerminalState(
      LocalDataSource localDataSource,
      String terminalId,
      String currencyCode) {
    // The check runs before saveTerminalId, because canReuseSavedTokenForRegisteredTerminal falls
    // back to the stored terminal id. Saving first would always compare the new id with itself and
    // keep any token.
    if (!localDataSource.loadHostSessionToken().trim().isEmpty()
        && !canReuseSavedTokenForRegisteredTerminal(localDataSource, terminalId)) {
      localDataSource.clearHostSessionToken();
    }
    localDataSource.saveTerminalId(terminalId);
    localDataSource.saveTerminalCurrency(currencyCode);
  }

  /**
   * Prefers the terminal the token was issued for, then the configured terminal. With neither it
   * returns false, which clears the token. For example, saved session terminal T1 and registration
   * for T2 gives false.
   */
  private static boolean canReuseSavedTokenForRegisteredTerminal(
      LocalDataSource localDataSource,
      String registeredTerminalId) {
    String savedSessionTerminalId = localDataSource.loadHostSessionTerminalId().trim();
    if (!savedSessionTerminalId.isEmpty()) {
      return savedSessionTerminalId.equals(registeredTerminalId);
    }

    String configuredTerminalId = localDataSource.loadTerminalId().trim();
    if (!configuredTerminalId.isEmpty()) {
      return configuredTerminalId.equals(registeredTerminalId);
    }

    return false;
  }

  private static String resolveContinuation(boolean businessTypeApplied) {
    return !BrandCustomization.shouldSkipBusinessTypeSelection() && !businessTypeApplied
        ? CONTINUATION_OPEN_BUSINESS_TYPE
        : CONTINUATION_DIRECT_ONBOARDING;
  }

  /**
   * Any value other than "merchantToken", including null, becomes "welcome".
   */
  private static String normalizeOnboardingSource(String rawSource) {
    return "merchantToken".equals(rawSource)
        ? "merchantToken"
        : "welcome";
  }

  /**
   * An empty string is how "no pending continuation" is stored; resume treats a trimmed empty
   * value as nothing to do.
   */
  private static void clearPendingContinuation(LocalDataSource localDataSource) {
    localDataSource.savePendingOnboardingContinuation("");
    localDataSource.savePendingOnboardingSource("");
  }

  /**
   * A null error info, null message or blank message gives the generic text; otherwise the trimmed
   * host message is returned.
   */
  private static String resolveSessionError(
      AppCompatActivity activity,
      ApiErrorInfo errorInfo) {
    if (errorInfo == null || errorInfo.getMessage() == null || errorInfo.getMessage().trim().isEmpty()) {
      return activity.getString(R.string.unexpected_error_see_logs);
    }
    return errorInfo.getMessage().trim();
  }
}
