package com.velnotra.switchpasspos.network;

import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Loyalty actions on the host's {@code action} endpoint (with the session token): client lookup
 * (actionType 3), offer (30), award (34 card / 36 cash sale), redeem on a sale (38) or at the till
 * (8), return (5 / 7). The host answers HTTP 200 with resultCode "0" on success; another code,
 * e.g. "102" for a balance that does not cover a redeem, is an error. Blocking: call from worker
 * threads.
 */
public final class ActionApi {

    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private ActionApi() {
    }

    public static ActionResult performAction(ActionRequestData requestData, String sessionToken) {
        String actionType = requestData.actionType;
        try {
            HostApi.Reply reply = HostApi.post("action", requestData.toJson(), sessionToken);
            if (!reply.isSuccessful()) {
                AarLogger.i("action actionType=" + actionType + " rejected: httpCode=" + reply.code);
            } else {
                AarLogger.networkSuccess("action actionType=" + actionType + " answered");
            }
            return ActionResult.from(reply.code, reply.body);
        } catch (IOException e) {
            AarLogger.eNetwork("action actionType=" + actionType + " failed", e);
            return new ActionResult(new JSONObject(), ApiErrorInfo.fromValues(0, AarLogger.compact(e), "", ""));
        }
    }

    /**
     * One action request. Amounts are minor units; null values are not sent. The two unnamed
     * String slots of each constructor are null at every call and are not sent.
     */
    public static final class ActionRequestData {
        private final String actionType;
        private final String terminalId;
        private final String cashierId;
        private final LocalDateTime created;
        private final String clientId;
        private final String rrn;
        private final String originalRrn;
        private final String amount;
        private final String currency;
        private final BigInteger offerId;
        private final JSONObject additionalData;

        public ActionRequestData(String actionType, String terminalId, String cashierId, LocalDateTime created,
                String clientId, String rrn, String amount, String currency, String unused1, String unused2,
                BigInteger offerId, JSONObject additionalData) {
            this(actionType, terminalId, cashierId, created, clientId, rrn, null, amount, currency, unused1, unused2,
                    offerId, additionalData);
        }

        /** The client lookup's form (actionType 3); the flag is not sent. */
        public ActionRequestData(String actionType, String terminalId, String cashierId, LocalDateTime created,
                String clientId, String rrn, String amount, String currency, String unused1, String unused2,
                BigInteger offerId, JSONObject additionalData, boolean lookup) {
            this(actionType, terminalId, cashierId, created, clientId, rrn, null, amount, currency, unused1, unused2,
                    offerId, additionalData);
        }

        /** The redeem-on-a-sale form (actionType 38): originalRrn is the sale's RRN. */
        public ActionRequestData(String actionType, String terminalId, String cashierId, LocalDateTime created,
                String clientId, String rrn, String originalRrn, String amount, String currency, String unused1,
                String unused2, BigInteger offerId, JSONObject additionalData) {
            this.actionType = actionType;
            this.terminalId = terminalId;
            this.cashierId = cashierId;
            this.created = created;
            this.clientId = clientId;
            this.rrn = rrn;
            this.originalRrn = originalRrn;
            this.amount = amount;
            this.currency = currency;
            this.offerId = offerId;
            this.additionalData = additionalData;
        }

        public String getTerminalId() {
            return terminalId;
        }

        JSONObject toJson() {
            JSONObject body = HostApi.body(
                    "actionType", actionType,
                    "terminalID", terminalId,
                    "acquirerID", HostApi.ACQUIRER_ID,
                    "cashierID", cashierId,
                    "created", created == null ? null : created.format(LOCAL_TIME),
                    "clientID", clientId,
                    "rrn", rrn,
                    "originalRrn", originalRrn,
                    "totalAmount", amount,
                    "currency", currency,
                    "offerID", offerId == null ? null : offerId.toString(),
                    "localTime", LocalDateTime.now().format(LOCAL_TIME));
            try {
                body.putOpt("additionalData", additionalData);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return body;
        }
    }

    public static final class ActionResult {
        public enum Type { SUCCESS, ERROR }

        private final JSONObject json;
        private final ApiErrorInfo errorInfo;

        ActionResult(JSONObject json, ApiErrorInfo errorInfo) {
            this.json = json;
            this.errorInfo = errorInfo;
        }

        /**
         * The result of an HTTP answer; (0, "") is a failure without an answer. Success is a 2xx
         * answer with resultCode "0".
         */
        public static ActionResult from(int httpCode, String body) {
            HostApi.Reply reply = new HostApi.Reply(httpCode, body == null ? "" : body);
            if (!reply.isSuccessful()) {
                return new ActionResult(reply.json, reply.toErrorInfo());
            }
            return new ActionResult(reply.json, reply.resultCodeError());
        }

        public Type getType() {
            return errorInfo == null ? Type.SUCCESS : Type.ERROR;
        }

        /** Null on SUCCESS. */
        public ApiErrorInfo getErrorInfo() {
            return errorInfo;
        }

        /** "" when the host sent none. */
        public String getResultCode() {
            return json.optString("resultCode", "");
        }

        public String getToPrint() {
            return json.optString("toPrint", "");
        }

        /** The client's balance in minor units (client lookup). */
        public String getBalance() {
            return json.optString("balance", "");
        }

        public String getFirstName() {
            return json.optString("firstName", "");
        }

        public String getLastName() {
            return json.optString("lastName", "");
        }
    }
}
