/*
 * Picks the currency code to use: the instance value if usable, else the brand value, else a fixed
 * default; hasUsableCurrency applies the same usability test.
 */
package com.velnotra.switchpasspos.currency;

public final class CurrencyResolver {
    private CurrencyResolver() {}

    public static String resolveEffectiveCurrency(String instanceCurrency, String brandCurrency) {
        String normalized = normalizeCurrency(instanceCurrency);
        // Example: instance " 0 " and brand " 978 " give "978", because the instance value counts
        // as missing and the result comes back trimmed.
        if (!normalized.isEmpty()) {
            return normalized;
        }

        normalized = normalizeCurrency(brandCurrency);
        if (!normalized.isEmpty()) {
            return normalized;
        }

        // Fall back to USD (ISO 4217 numeric code 840).
        return "840";
    }

    public static boolean hasUsableCurrency(String currencyCode) {
        return !normalizeCurrency(currencyCode).isEmpty();
    }

    private static String normalizeCurrency(String currencyCode) {
        if (currencyCode == null) {
            return "";
        }
        String normalized = currencyCode.trim();
        // "0" and any casing of "null" count as missing, as well as null and blank input.
        if (normalized.isEmpty()
                || "null".equalsIgnoreCase(normalized)
                || "0".equals(normalized)) {
            return "";
        }
        return normalized;
    }
}
