/*
 * Shows the passive-mode screen: a message with a tappable vendor link, and an update button that
 * asks the host to run initialization again. A tap calls requestInitializationRefresh. It gets a
 * session token and calls initialization on a background thread, retrying once with a forced token
 * refresh if the token has expired, then posts the outcome to the UI thread. requestInProgress is
 * one flag shared by the button state, the loading view and the re-entry guard, and
 * setRequestInProgress keeps the three in step. On success the host state is stored and routing
 * moves on, unless the host still reports passive mode.
 */
package com.velnotra.switchpasspos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.locale.LocaleManager;
import com.velnotra.switchpasspos.network.ApiErrorInfo;
import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.network.InitializationApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

public class PassiveModeActivity extends AppCompatActivity {
  private LocalDataSource localDataSource;
  private TopCountdownBannerController bannerController;
  private Button updateButton;
  private View hostRequestLoadingView;
  private TextView passiveModeMessageView;
  private boolean requestInProgress;

  /**
   * FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK removes the existing task's activities, so this screen
   * becomes the task root and Back cannot return to the screen that opened it.
   */
  public static void open(Activity activity) {
    Intent intent = new Intent(activity, PassiveModeActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    activity.startActivity(intent);
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Resources are read through the context that LocaleManager.wrap returns, so every getString
    // call here uses the configuration it sets.
    super.attachBaseContext(LocaleManager.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_passive_mode);

    localDataSource = LocalDataSource.getLocalDS(this);
    bannerController = new TopCountdownBannerController(findViewById(R.id.includePassiveModeBanner));
    updateButton = findViewById(R.id.buttonPassiveModeUpdate);
    hostRequestLoadingView = findViewById(R.id.layoutHostRequestLoading);
    passiveModeMessageView = findViewById(R.id.textPassiveModeMessage);
    // Must run after passiveModeMessageView is looked up, because it writes straight into that
    // view.
    configurePassiveModeMessage();
    AppInfoFooterBinder.bindFullFooter(this, findViewById(R.id.includePassiveAppInfoFooter), localDataSource);
    updateButton.setOnClickListener(v -> requestInitializationRefresh());
    // requestInProgress starts false, so the button starts enabled at full opacity.
    syncUpdateButtonState();
  }

  /**
   * Formats the display URL into the string resource, then makes that substring tappable. Falls
   * back to plain text when the display text is empty or the formatted string lacks it, for
   * example a translation without the placeholder, where indexOf returns -1.
   */
  private void configurePassiveModeMessage() {
    String url = ExternalLinkHelper.displayText("https://vendor.example");
    String fullText = getString(R.string.passive_mode_message, url);
    if (url.isEmpty()) {
      passiveModeMessageView.setText(fullText);
      return;
    }

    // indexOf takes the first match, so if the same text appears earlier in the message the span
    // is placed there.
    int urlStart = fullText.indexOf(url);
    if (urlStart < 0) {
      passiveModeMessageView.setText(fullText);
      return;
    }

    SpannableString spannableString = new SpannableString(fullText);
    // The span covers [urlStart, urlEnd); for example urlStart 20 with a 15-character URL gives
    // characters 20 to 34.
    int urlEnd = urlStart + url.length();
    ClickableSpan clickableSpan =
        new ClickableSpan() {
          @Override
          public void onClick(View widget) {
            // A tap opens the raw URL, not the display text shown in the message.
            ExternalLinkHelper.openUrl(PassiveModeActivity.this, "https://vendor.example");
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(ContextCompat.getColor(PassiveModeActivity.this, R.color.welcome_link));
          }
        };
    spannableString.setSpan(clickableSpan, urlStart, urlEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    passiveModeMessageView.setText(spannableString);
    // Without LinkMovementMethod the span is drawn but taps never reach it; the transparent
    // highlight hides the pressed-state background.
    passiveModeMessageView.setMovementMethod(LinkMovementMethod.getInstance());
    passiveModeMessageView.setHighlightColor(Color.TRANSPARENT);
  }

  private void syncUpdateButtonState() {
    boolean enabled = !requestInProgress;
    updateButton.setEnabled(enabled);
    updateButton.setClickable(enabled);
    // A disabled button is dimmed to 45% opacity as well as made non-clickable.
    updateButton.setAlpha(enabled ? 1f : 0.45f);
  }

  /**
   * Both outcome handlers call this with false before showing a banner, so the button and the
   * loading view are reset on every path.
   */
  private void setRequestInProgress(boolean requestInProgress) {
    this.requestInProgress = requestInProgress;
    HostRequestLoading.setVisible(hostRequestLoadingView, requestInProgress);
    syncUpdateButtonState();
  }

  /**
   * The flag is set on the UI thread before the worker starts, so a second tap is rejected even
   * before the network call begins. A blank terminal id shows a 5-second banner and sends no
   * request.
   */
  private void requestInitializationRefresh() {
    if (requestInProgress) {
      return;
    }

    String terminalId = localDataSource.loadTerminalId().trim();
    if (terminalId.isEmpty()) {
      bannerController.showError(getString(R.string.terminal_id_empty_error), 5_000L, null);
      return;
    }

    setRequestInProgress(true);
    new Thread(
            () -> {
              try {
                HostSessionManager.SessionResult sessionResult =
                    HostSessionManager.ensureSessionToken(localDataSource, terminalId, false);
                if (!sessionResult.isSuccess()) {
                  runOnUiThread(
                      () ->
                          handleInitializationFailure(
                              resolveSessionError(sessionResult)));
                  return;
                }

                InitializationApi.InitializationResult result =
                    InitializationApi.initialize(terminalId, sessionResult.getToken());

                // Only an ERROR whose error info counts as an expired token leads to one refresh
                // with force set to true and one more initialize call; a second failure goes to
                // handleInitializationResult as an ordinary failure.
                if (result.getType() == InitializationApi.InitializationResult.Type.ERROR
                    && HostSessionManager.isExpiredTokenError(result.getErrorInfo())) {
                  HostSessionManager.SessionResult retrySessionResult =
                      HostSessionManager.ensureSessionToken(localDataSource, terminalId, true);
                  if (!retrySessionResult.isSuccess()) {
                    runOnUiThread(
                        () ->
                            handleInitializationFailure(
                                resolveSessionError(retrySessionResult)));
                    return;
                  }
                  result = InitializationApi.initialize(terminalId, retrySessionResult.getToken());
                }

                // result is reassigned above, and the lambda may capture only an effectively final
                // local, so it is copied first.
                InitializationApi.InitializationResult finalResult = result;
                runOnUiThread(() -> handleInitializationResult(finalResult));
              } catch (Exception e) {
                AarLogger.eNetworkLocal("passive-mode update initialization failed", e);
                runOnUiThread(
                    () ->
                        handleInitializationFailure(
                            getString(R.string.unexpected_error_see_logs)));
              }
            })
        .start();
  }

  /**
   * Every non-SUCCESS type gets the same generic message and the user stays here. On success the
   * state is stored first, so it is saved even when the host still reports passive mode. After
   * that, a pending onboarding step takes priority over normal routing.
   */
  private void handleInitializationResult(InitializationApi.InitializationResult result) {
    setRequestInProgress(false);
    if (result.getType() != InitializationApi.InitializationResult.Type.SUCCESS) {
      AarLogger.i("passive-mode update actionType=1 failed; staying on PassiveModeActivity");
      bannerController.showError(getString(R.string.unexpected_error_see_logs), 5_000L, null);
      return;
    }

    long nowMs = System.currentTimeMillis();
    InitializationFlowRouter.applySuccessfulInitializationState(this, localDataSource, result, nowMs);
    if (result.isPassiveMode()) {
      bannerController.showError(getString(R.string.passive_mode_still_pending), 5_000L, null);
      return;
    }

    if (PostRegistrationOnboardingCoordinator.resumePendingOnboardingIfNeeded(this, localDataSource)) {
      return;
    }

    // The activity finishes only when the router reports that it navigated; otherwise the screen
    // stays open.
    if (InitializationFlowRouter.routeAfterSuccessfulInitialization(this, localDataSource, nowMs)) {
      finish();
    }
  }

  private void handleInitializationFailure(String errorMessage) {
    setRequestInProgress(false);
    bannerController.showError(errorMessage, 5_000L, null);
  }

  /**
   * Accepts a null result or null error info, and returns the trimmed host message or the generic
   * text when the message is blank.
   */
  private String resolveSessionError(HostSessionManager.SessionResult sessionResult) {
    ApiErrorInfo errorInfo = sessionResult == null ? null : sessionResult.getErrorInfo();
    if (errorInfo == null) {
      return getString(R.string.unexpected_error_see_logs);
    }
    String message = errorInfo.getMessage();
    if (message != null && !message.trim().isEmpty()) {
      return message.trim();
    }
    return getString(R.string.unexpected_error_see_logs);
  }
}
