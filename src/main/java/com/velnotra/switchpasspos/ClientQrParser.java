/*
 * Parses a scanned QR string into a client ID and an optional offer ID, held in an immutable
 * ParseResult. The input is trimmed and upper-cased, then tried in order as a bare 42-character
 * hex client ID, then as an ACCOUNTID/CARDID pair rebuilt into fixed-case text with no offer. The
 * last attempt reads semicolon-separated key=value fields that must supply both a valid USERHASHID
 * and a numeric OFFERID. Any other shape yields an invalid result rather than an exception.
 */
package com.velnotra.switchpasspos;

import java.math.BigInteger;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ClientQrParser {

    private static final Pattern CLIENT_ID_PATTERN = Pattern.compile("^[A-F0-9]{42}$");
    private static final Pattern OFFER_ID_PATTERN = Pattern.compile("^[0-9]{1,50}$");
    private static final Pattern ACCOUNT_CARD_PATTERN =
            Pattern.compile("^ACCOUNTID=([0-9]{1,50})_CARDID=([0-9]{1,50})$",
                    Pattern.CASE_INSENSITIVE);

    private ClientQrParser() {
    }

    public static ParseResult parse(String rawQrValue) {
        if (rawQrValue == null) {
            return ParseResult.invalid();
        }

        // Upper-casing with Locale.US lets lowercase hex through and makes the key comparisons
        // below independent of the device locale.
        String normalized = rawQrValue.trim().toUpperCase(Locale.US);
        if (CLIENT_ID_PATTERN.matcher(normalized).matches()) {
            return ParseResult.valid(normalized, null);
        }

        if (ACCOUNT_CARD_PATTERN.matcher(normalized).matches()) {
            // The pattern guarantees digits on both sides, so splitting at the first '_' and then
            // the first '=' always finds both values; for example, "accountid=12_cardid=34"
            // becomes "accountId=12_cardID=34".
            String[] parts = normalized.split("_", 2);
            String accountId = parts[0].split("=", 2)[1];
            String cardId = parts[1].split("=", 2)[1];
            return ParseResult.valid("accountId=" + accountId + "_cardID=" + cardId, null);
        }

        // Both start empty, so a missing key fails the pattern checks below; a repeated key keeps
        // its last value, and parts without '=' are skipped.
        String clientId = "";
        String offerId = "";
        String[] parts = normalized.split(";");

        for (String part : parts) {
            String[] pair = part.split("=", 2);
            if (pair.length != 2) {
                continue;
            }

            String key = pair[0].trim();
            String value = pair[1].trim();
            if ("USERHASHID".equals(key)) {
                clientId = value;
            } else if ("OFFERID".equals(key)) {
                offerId = value;
            }
        }

        // Both IDs must pass, so a valid USERHASHID alone, without a 1–50 digit OFFERID, is still
        // rejected.
        if (!CLIENT_ID_PATTERN.matcher(clientId).matches()) {
            return ParseResult.invalid();
        }

        if (!OFFER_ID_PATTERN.matcher(offerId).matches()) {
            return ParseResult.invalid();
        }

        return ParseResult.valid(clientId, offerId);
    }

    public static final class ParseResult {
        private final boolean valid;
        private final String clientId;
        private final String offerId;

        private ParseResult(boolean valid, String clientId, String offerId) {
            this.valid = valid;
            // clientId is never null, while offerId stays null for the first two input shapes and
            // for invalid results.
            this.clientId = clientId == null ? "" : clientId;
            this.offerId = offerId;
        }

        public static ParseResult valid(String clientId, String offerId) {
            return new ParseResult(true, clientId, offerId);
        }

        public static ParseResult invalid() {
            return new ParseResult(false, "", null);
        }

        public boolean isValid() {
            return valid;
        }

        public String getClientId() {
            return clientId;
        }

        public String getOfferId() {
            return offerId;
        }

        public BigInteger getOfferIdAsNumber() {
            // Returns null for a missing offer instead of throwing; an offer that passed the
            // pattern can have up to 50 digits, beyond the long range, so BigInteger holds it.
            return offerId == null || offerId.trim().isEmpty() ? null : new BigInteger(offerId);
        }
    }
}
