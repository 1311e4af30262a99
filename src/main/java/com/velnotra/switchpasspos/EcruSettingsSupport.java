/*
 * Each static method passes its argument straight to SettingsSupport and returns that result as
 * is; the private constructor prevents instances, and the class holds no state.
 */
package com.velnotra.switchpasspos;

import java.net.InetAddress;

/**
 * Delegates to {@link SettingsSupport}.
 */
public final class EcruSettingsSupport {

    private EcruSettingsSupport() {
    }

    public static InetAddress getLocalAddress() {
        return SettingsSupport.getLocalAddress();
    }

    public static String normalizePrinterEndpoint(String rawIp) {
        return SettingsSupport.normalizePrinterEndpoint(rawIp);
    }

    public static boolean isValidPrinterEndpoint(String rawIp) {
        return SettingsSupport.isValidPrinterEndpoint(rawIp);
    }
}
