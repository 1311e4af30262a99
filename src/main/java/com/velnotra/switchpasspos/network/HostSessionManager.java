package com.velnotra.switchpasspos.network;

import android.content.Context;

import com.velnotra.switchpasspos.BrandCustomization;
import com.velnotra.switchpasspos.CashierSessionManager;
import com.velnotra.switchpasspos.InitializationFlowRouter;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * The host session token ({@code createtoken}). The saved token is reused while it belongs to the
 * terminal; a new one is saved together with its terminal id. Blocking: call from worker threads.
 */
public final class HostSessionManager {

    private HostSessionManager() {
    }

    /**
     * Returns the saved token unless forceRefresh is set or it was issued for another terminal;
     * otherwise asks the host for a new one and saves it.
     */
    public static synchronized SessionResult ensureSessionToken(
            LocalDataSource localDataSource,
            String terminalId,
            boolean forceRefresh
    ) {
        String tid = terminalId == null ? "" : terminalId.trim();
        String savedToken = localDataSource.loadHostSessionToken().trim();
        String savedTerminalId = localDataSource.loadHostSessionTerminalId().trim();
        if (!forceRefresh && !savedToken.isEmpty()
                && (savedTerminalId.isEmpty() || savedTerminalId.equals(tid))) {
            return new SessionResult(savedToken, false, null);
        }

        String language = localDataSource.loadUiLanguage().trim();
        try {
            JSONObject body = HostApi.body(
                    "terminalID", tid,
                    "acquirerID", HostApi.ACQUIRER_ID,
                    "language", language.isEmpty() ? "en" : language,
                    // The terminal was registered to this device id, which serves as its password.
                    "password", localDataSource.loadHwid());
            HostApi.Reply reply = HostApi.post("createtoken", body, null);
            String token = reply.json.optString("token", "").trim();
            if (!reply.isSuccessful() || token.isEmpty()) {
                AarLogger.i("createtoken rejected: httpCode=" + reply.code + ", message=" + reply.message());
                return new SessionResult("", false, reply.toErrorInfo());
            }
            AarLogger.networkSuccess("createtoken succeeded");
            localDataSource.saveHostSessionToken(token);
            localDataSource.saveHostSessionTerminalId(tid);
            return new SessionResult(token, true, null);
        } catch (IOException e) {
            AarLogger.eNetwork("createtoken failed", e);
            return new SessionResult("", false, ApiErrorInfo.fromValues(0, AarLogger.compact(e), "", ""));
        }
    }

    /** The host answers 401 for an unknown or expired token. */
    public static boolean isExpiredTokenError(ApiErrorInfo errorInfo) {
        return errorInfo != null && errorInfo.getHttpCode() == 401;
    }

    /**
     * After a token was newly created by the given session, runs one initialization (actionType
     * 1) and applies it, and tells the caller where it must route. Never throws, never null.
     */
    public static PostCreateTokenInitializationOutcome runPostCreateTokenInitialization(
            Context context,
            LocalDataSource localDataSource,
            String terminalId,
            SessionResult session
    ) {
        if (session == null || !session.isSuccess() || !session.isNewlyCreated()) {
            return new PostCreateTokenInitializationOutcome(false, false);
        }
        try {
            InitializationApi.InitializationResult result =
                    InitializationApi.initialize(terminalId, session.getToken());
            if (result.getType() != InitializationApi.InitializationResult.Type.SUCCESS) {
                return new PostCreateTokenInitializationOutcome(false, false);
            }
            long nowMs = System.currentTimeMillis();
            InitializationFlowRouter.applySuccessfulInitializationState(context, localDataSource, result, nowMs);
            return new PostCreateTokenInitializationOutcome(
                    BrandCustomization.isPassiveModeEnabled() && localDataSource.loadPassiveModePending(),
                    CashierSessionManager.requiresCashierLogin(localDataSource, nowMs));
        } catch (Exception e) {
            AarLogger.eNetworkLocal("post-createtoken initialization failed", e);
            return new PostCreateTokenInitializationOutcome(false, false);
        }
    }

    public static final class SessionResult {
        private final String token;
        private final boolean newlyCreated;
        private final ApiErrorInfo errorInfo;

        SessionResult(String token, boolean newlyCreated, ApiErrorInfo errorInfo) {
            this.token = token;
            this.newlyCreated = newlyCreated;
            this.errorInfo = errorInfo;
        }

        public boolean isSuccess() {
            return errorInfo == null;
        }

        public String getToken() {
            return token;
        }

        /** True when this call asked the host for the token. */
        public boolean isNewlyCreated() {
            return newlyCreated;
        }

        /** Null on success. */
        public ApiErrorInfo getErrorInfo() {
            return errorInfo;
        }
    }

    public static final class PostCreateTokenInitializationOutcome {
        private final boolean requiresPassiveMode;
        private final boolean requiresCashierLogin;

        PostCreateTokenInitializationOutcome(boolean requiresPassiveMode, boolean requiresCashierLogin) {
            this.requiresPassiveMode = requiresPassiveMode;
            this.requiresCashierLogin = requiresCashierLogin;
        }

        public boolean requiresPassiveMode() {
            return requiresPassiveMode;
        }

        public boolean requiresCashierLogin() {
            return requiresCashierLogin;
        }
    }
}
