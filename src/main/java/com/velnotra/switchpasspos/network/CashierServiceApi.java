/*
 * Sends a cashier login to the host and wraps the answer in a CashierAuthResult. The terminal id,
 * acquirer id, e-mail and password go as JSON to cashier/auth with the session token. A non-2xx
 * answer, a resultCode other than "0" or a failed exchange each become an ERROR carrying an
 * ApiErrorInfo. The parsed answer stays readable through the getters in every case.
 */
package com.velnotra.switchpasspos.network;

import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Cashier login ({@code cashier/auth}, with the session token). Result code "79" is a wrong
 * e-mail or password, "77" a verification error. Blocking: call from worker threads.
 */
public final class CashierServiceApi {

    private CashierServiceApi() {
    }

    public static CashierAuthResult cashierAuth(String terminalId, String sessionToken, String email, String password) {
        // HostApi.body drops null values, so a null email or password leaves that key out of the
        // body instead of sending JSON null.
        JSONObject body = HostApi.body(
                "terminalID", terminalId,
                "acquirerID", HostApi.ACQUIRER_ID,
                "email", email,
                "password", password);
        try {
            HostApi.Reply reply = HostApi.post("cashier/auth", body, sessionToken);
            if (!reply.isSuccessful()) {
                AarLogger.i("cashierAuth rejected: httpCode=" + reply.code);
                // A rejected HTTP answer takes its error code from the body's "errors" field, not
                // from resultCode.
                return new CashierAuthResult(reply.json, reply.toErrorInfo());
            }
            AarLogger.networkSuccess("cashierAuth answered");
            // A 2xx answer is still an error unless resultCode is exactly "0". For example,
            // resultCode "79" gives httpCode 200 and error code "79", with the toPrint text as the
            // message (the host message when toPrint is blank).
            return new CashierAuthResult(reply.json, reply.resultCodeError());
        } catch (IOException e) {
            AarLogger.eNetwork("cashierAuth failed", e);
            // No answer arrived: httpCode 0, and with an empty JSON every getter below returns "".
            return new CashierAuthResult(new JSONObject(), ApiErrorInfo.fromValues(0, AarLogger.compact(e), "", ""));
        }
    }

    public static final class CashierAuthResult {
        public enum Type { SUCCESS, ERROR }

        private final JSONObject json;
        private final ApiErrorInfo errorInfo;

        CashierAuthResult(JSONObject json, ApiErrorInfo errorInfo) {
            this.json = json;
            this.errorInfo = errorInfo;
        }

        public Type getType() {
            return errorInfo == null ? Type.SUCCESS : Type.ERROR;
        }

        /** Null on SUCCESS. */
        public ApiErrorInfo getErrorInfo() {
            return errorInfo;
        }

        public String getResultCode() {
            return json.optString("resultCode", "");
        }

        public String getToPrint() {
            return json.optString("toPrint", "");
        }

        /** Seconds as text. */
        public String getExpiresInSeconds() {
            return json.optString("expiresIn", "");
        }

        /** Numeric text. */
        public String getCashierId() {
            return json.optString("cashierID", "");
        }
    }
}
