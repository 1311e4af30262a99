/*
 * Turns a stored currency value into the label shown to the user. Null, blank or the text "null"
 * give an empty string, seven numeric codes map to fixed labels, other all-digit values are
 * wrapped in parentheses, and anything else passes through trimmed.
 */
package com.velnotra.switchpasspos.currency;

public final class CurrencyDisplayResolver {

    private CurrencyDisplayResolver() {
    }

    public static String toDisplayValue(String rawCurrency) {
        String normalized = normalize(rawCurrency);
        if (normalized.isEmpty()) {
            return "";
        }

        switch (normalized) {
            case "643":
                normalized = "RUB";
                break;
            case "484":
                normalized = "MXN $";
                break;
            case "986":
                normalized = "BRL R$";
                break;
            case "840":
                normalized = "USD $";
                break;
            case "978":
                normalized = "EUR";
                break;
            case "826":
                normalized = "GBP";
                break;
            case "784":
                normalized = "AED";
                break;
            default:
                // The regex must match the whole string: "999" becomes "(999)", while "JPY" or
                // "12A" is returned unchanged.
                if (normalized.matches("\\d+")) {
                    normalized = "(" + normalized + ")";
                }
                break;
        }
        return normalized;
    }

    private static String normalize(String rawCurrency) {
        if (rawCurrency == null) {
            return "";
        }
        String normalized = rawCurrency.trim();
        // Unlike CurrencyResolver, "0" is not treated as missing here, so it is shown as "(0)".
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)) {
            return "";
        }
        return normalized;
    }
}
