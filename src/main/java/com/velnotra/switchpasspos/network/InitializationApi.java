/*
 * Runs the host initialization by posting actionType 1 with the terminal id, acquirer id and
 * current local time to the action endpoint with the session token. The outcome becomes an
 * InitializationResult. Unlike the other result types, the answer JSON is kept only on success:
 * every error path stores null, so the getters check for null and fall back to "" or false. Errors
 * come from a non-2xx status, a resultCode other than "0", or a failed exchange (httpCode 0).
 */
package com.velnotra.switchpasspos.network;

import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Host initialization: {@code action} with actionType 1. The answer carries the terminal mode,
 * the cashiers flag and the app-update metadata. Blocking: call from worker threads.
 */
public final class InitializationApi {

    /**
     * Device-local time with no zone or offset, always with three millisecond digits.
     */
    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private InitializationApi() {
    }

    public static InitializationResult initialize(String terminalId, String sessionToken) {
        // localTime is taken when the body is built, before the post; a null terminalId leaves
        // that key out.
        JSONObject body = HostApi.body(
                "actionType", "1",
                "terminalID", terminalId,
                "acquirerID", HostApi.ACQUIRER_ID,
                "localTime", LocalDateTime.now().format(LOCAL_TIME));
        try {
            HostApi.Reply reply = HostApi.post("action", body, sessionToken);
            if (!reply.isSuccessful()) {
                AarLogger.i("initialization actionType=1 rejected: httpCode=" + reply.code);
                return new InitializationResult(null, reply.toErrorInfo());
            }
            AarLogger.networkSuccess("initialization actionType=1 answered");
            // This check comes second, so a rejected HTTP answer reports the body's "errors" field
            // and only an accepted answer is judged by resultCode.
            ApiErrorInfo resultError = reply.resultCodeError();
            if (resultError != null) {
                return new InitializationResult(null, resultError);
            }
            // A 2xx body that is not a JSON object parses to an empty object, whose resultCode ""
            // is not "0", so reaching here means the JSON holds resultCode "0".
            return new InitializationResult(reply.json, null);
        } catch (IOException e) {
            AarLogger.eNetwork("initialization actionType=1 failed", e);
            return new InitializationResult(null, ApiErrorInfo.fromValues(0, AarLogger.compact(e), "", ""));
        }
    }

    public static final class InitializationResult {
        public enum Type { SUCCESS, ERROR }

        private final JSONObject responseJson;
        private final ApiErrorInfo errorInfo;

        InitializationResult(JSONObject responseJson, ApiErrorInfo errorInfo) {
            this.responseJson = responseJson;
            this.errorInfo = errorInfo;
        }

        public Type getType() {
            return errorInfo == null ? Type.SUCCESS : Type.ERROR;
        }

        /** Non-null on ERROR. */
        public ApiErrorInfo getErrorInfo() {
            return errorInfo;
        }

        /** The host's answer on SUCCESS, null on ERROR. */
        public JSONObject getResponseJson() {
            return responseJson;
        }

        /** e.g. "active" or "passive"; "" on ERROR. */
        public String getMode() {
            return responseJson == null ? "" : responseJson.optString("mode", "");
        }

        public boolean isPassiveMode() {
            // Case and surrounding spaces are ignored: " Passive " counts, while "active" or ""
            // does not.
            return "passive".equalsIgnoreCase(getMode().trim());
        }

        public boolean isCashiersEnabled() {
            // A missing key, or any ERROR result, gives false.
            return responseJson != null && responseJson.optBoolean("cashiers", false);
        }
    }
}
