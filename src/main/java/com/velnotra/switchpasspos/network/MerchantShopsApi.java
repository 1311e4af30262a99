/*
 * Loads a merchant's shops by posting the hwid and merchant token to merchant/shops without a
 * session token, and sorts the outcome into three types. A 2xx answer is SUCCESS, with the shops
 * read from the "shops" array. A non-2xx answer whose "errors" field is "no_processing_partner" is
 * NO_PROCESSING_PARTNER. Any other non-2xx answer, and any failed exchange, is ERROR with an empty
 * list. ShopsResult copies the status, message, errors and raw body from the reply so callers can
 * show or log them.
 */
package com.velnotra.switchpasspos.network;

import com.velnotra.switchpasspos.proxy.AarLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A merchant's shops ({@code merchant/shops}, keyed by the device and the merchant token).
 * Blocking: call from worker threads.
 */
public final class MerchantShopsApi {

    private MerchantShopsApi() {
    }

    /**
     * SUCCESS may carry an empty list. NO_PROCESSING_PARTNER means the merchant has no shops to
     * choose from, and the device registers with the token alone.
     */
    public static ShopsResult loadShops(String hwid, String merchantToken) {
        try {
            // A null session token means no authorization header is sent; a null hwid or token is
            // left out of the body.
            HostApi.Reply reply = HostApi.post("merchant/shops", HostApi.body("hwid", hwid, "token", merchantToken), null);
            if (reply.isSuccessful()) {
                AarLogger.networkSuccess("merchant shops loaded");
                // SUCCESS depends only on the HTTP status, not on resultCode. A missing or
                // non-array "shops" gives null from optJSONArray, which fromJsonArray turns into
                // an empty list.
                return new ShopsResult(ShopsResult.Type.SUCCESS,
                        MerchantShop.fromJsonArray(reply.json.optJSONArray("shops")), reply);
            }
            AarLogger.i("merchant shops rejected: httpCode=" + reply.code + ", message=" + reply.message());
            // The match on "errors" is exact and case-sensitive; any other value, including "",
            // gives ERROR.
            return new ShopsResult("no_processing_partner".equals(reply.json.optString("errors", ""))
                    ? ShopsResult.Type.NO_PROCESSING_PARTNER
                    : ShopsResult.Type.ERROR, new ArrayList<>(), reply);
        } catch (IOException e) {
            AarLogger.eNetwork("merchant shops request failed", e);
            // An empty reply with code 0 and body "" gives httpCode 0, errors "" and rawBody "".
            // The message is the compacted exception instead of the host message.
            return new ShopsResult(ShopsResult.Type.ERROR, new ArrayList<>(), new HostApi.Reply(0, ""), AarLogger.compact(e));
        }
    }

    public static final class ShopsResult {
        public enum Type { SUCCESS, NO_PROCESSING_PARTNER, ERROR }

        private final Type type;
        private final List<MerchantShop> shops;
        private final int httpCode;
        private final String message;
        private final String errors;
        private final String rawBody;

        ShopsResult(Type type, List<MerchantShop> shops, HostApi.Reply reply) {
            // The message defaults to the host's "message" field, which is "" when absent.
            this(type, shops, reply, reply.message());
        }

        ShopsResult(Type type, List<MerchantShop> shops, HostApi.Reply reply, String message) {
            this.type = type;
            this.shops = shops;
            this.httpCode = reply.code;
            this.message = message;
            // Read from the parsed JSON, so this is "" when the body was not a JSON object.
            this.errors = reply.json.optString("errors", "");
            this.rawBody = reply.body;
        }

        public Type getType() {
            return type;
        }

        public List<MerchantShop> getShops() {
            return shops;
        }

        public int getHttpCode() {
            return httpCode;
        }

        public String getMessage() {
            return message;
        }

        public String getErrors() {
            return errors;
        }

        public String getRawBody() {
            return rawBody;
        }
    }
}
