package com.velnotra.switchpasspos.network;

import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's sales of a terminal in a local-time window ({@code transactions}, with the session
 * token), optionally only one cashier's and one client's. Each transaction carries the names of
 * the receipt upload it came from. Blocking: call from worker threads.
 */
public final class TransactionsApi {

    private static final DateTimeFormatter LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private TransactionsApi() {
    }

    public static TransactionsResult getTransactions(String terminalId, String sessionToken, boolean returnArchive,
            LocalDateTime dateFrom, LocalDateTime dateTo, Long cashierId) {
        return getTransactions(terminalId, sessionToken, returnArchive, dateFrom, dateTo, cashierId, null);
    }

    /**
     * returnArchive asks for the sales that can still be returned; cashierId and clientId are left
     * out of the request when null.
     */
    public static TransactionsResult getTransactions(String terminalId, String sessionToken, boolean returnArchive,
            LocalDateTime dateFrom, LocalDateTime dateTo, Long cashierId, String clientId) {
        JSONObject body = HostApi.body(
                "terminalID", terminalId,
                "acquirerID", HostApi.ACQUIRER_ID,
                "dateFrom", dateFrom.format(LOCAL_TIME),
                "dateTo", dateTo.format(LOCAL_TIME),
                "cashierID", cashierId == null ? null : String.valueOf(cashierId),
                "clientID", clientId,
                "returnArchive", String.valueOf(returnArchive));
        try {
            HostApi.Reply reply = HostApi.post("transactions", body, sessionToken);
            if (!reply.isSuccessful()) {
                AarLogger.i("transactions rejected: httpCode=" + reply.code);
                return new TransactionsResult(null, reply.toErrorInfo());
            }
            AarLogger.networkSuccess("transactions answered");
            ApiErrorInfo resultError = reply.resultCodeError();
            if (resultError != null) {
                return new TransactionsResult(null, resultError);
            }
            List<Transaction> transactions = new ArrayList<>();
            JSONArray items = reply.json.optJSONArray("transactions");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    transactions.add(new Transaction(item));
                }
            }
            return new TransactionsResult(transactions, null);
        } catch (IOException e) {
            AarLogger.eNetwork("transactions failed", e);
            return new TransactionsResult(null, ApiErrorInfo.fromValues(0, AarLogger.compact(e), "", ""));
        }
    }

    public static final class TransactionsResult {
        public enum Type { SUCCESS, ERROR }

        private final List<Transaction> transactions;
        private final ApiErrorInfo errorInfo;

        TransactionsResult(List<Transaction> transactions, ApiErrorInfo errorInfo) {
            this.transactions = transactions == null ? Collections.emptyList() : transactions;
            this.errorInfo = errorInfo;
        }

        public Type getType() {
            return errorInfo == null ? Type.SUCCESS : Type.ERROR;
        }

        /** Never null; empty on ERROR. */
        public List<Transaction> getTransactions() {
            return transactions;
        }

        /** Non-null on ERROR. */
        public ApiErrorInfo getErrorInfo() {
            return errorInfo;
        }
    }

    /**
     * One sale as the host lists it: amounts in minor units, {@code created} local time as
     * yyyy-MM-dd'T'HH:mm:ss.SSS, totals and products under {@code additionalData}. Missing values
     * read as "".
     */
    public static final class Transaction {
        private final JSONObject json;
        private final JSONObject additionalData;
        private final List<Product> products = new ArrayList<>();

        Transaction(JSONObject json) {
            this.json = json;
            JSONObject data = json.optJSONObject("additionalData");
            this.additionalData = data == null ? new JSONObject() : data;
            JSONArray items = additionalData.optJSONArray("products");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    products.add(new Product(item));
                }
            }
        }

        /** Never throws: text that is not a JSON object gives a transaction without values. */
        public static Transaction fromRawJson(String rawJson) {
            try {
                return new Transaction(new JSONObject(rawJson));
            } catch (Exception e) {
                return new Transaction(new JSONObject());
            }
        }

        /** The transaction as the host sent it; {@link #fromRawJson} reads it back. */
        public String getRawJson() {
            return json.toString();
        }

        public String getRrn() {
            return json.optString("rrn", "");
        }

        public String getCreated() {
            return json.optString("created", "");
        }

        /** The service point; may be "". */
        public String getPlace() {
            return json.optString("place", "");
        }

        public String getAmount() {
            return json.optString("totalAmount", "");
        }

        public String getTotalPcost() {
            return additionalData.optString("totalPcost", "");
        }

        /** ISO 4217 numeric code. */
        public String getCurrency() {
            return json.optString("currency", "");
        }

        /** "4" card sale, "6" cash sale. */
        public String getActionType() {
            return json.optString("actionType", "");
        }

        public String getMarkupDiscount() {
            return additionalData.optString("markupDiscount", "");
        }

        public String getClientId() {
            return json.optString("clientID", "");
        }

        /** The additionalData object as JSON text, or "" when there is none. */
        public String getAdditionalDataRawJson() {
            JSONObject data = json.optJSONObject("additionalData");
            return data == null ? "" : data.toString();
        }

        /** Never null. */
        public List<Product> getProducts() {
            return products;
        }
    }

    /** A sold line: price and cost in minor units, quantity in thousandths. */
    public static final class Product {
        private final JSONObject json;

        Product(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.optString("name", "");
        }

        public String getPrice() {
            return json.optString("price", "");
        }

        public String getQuantity() {
            return json.optString("quantity", "");
        }

        public String getPcost() {
            return json.optString("pCost", "");
        }

        public String getMarkupDiscount() {
            return json.optString("markupDiscount", "");
        }
    }
}
