/*
 * Supports settings checks: whether a particular service class is running when the brand enables
 * printing, which IPv4 address the device has, and whether a printer endpoint is an IPv4 host with
 * an optional port. Endpoint checks first trim the input with normalizePrinterEndpoint. They then
 * apply a loose pattern that also fits partly typed input. The strict check adds octet and port
 * range checks on top of that pattern.
 */
package com.velnotra.switchpasspos;

import android.app.ActivityManager;
import android.content.Context;

import com.velnotra.switchpasspos.proxy.AarLogger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

public final class SettingsSupport {

    private static final Pattern PRINTER_ENDPOINT_PATTERN =
            Pattern.compile("^\\d{1,3}(?:\\.\\d{0,3}){0,3}(?::\\d{0,5})?$");
    private SettingsSupport() {
    }

    /**
     * When printing is disabled it logs and returns false without querying the system; otherwise
     * it logs the result of the quiet check.
     */
    static boolean isSwsServiceRunning(Context context) {
        if (!BrandCustomization.isPrintingEnabled()) {
            AarLogger.i("SettingsSupport.isSwsServiceRunning skipped: printing is disabled for this brand");
            return false;
        }

        boolean running = isSwsServiceRunningQuietly(context);
        AarLogger.i("SettingsSupport.isSwsServiceRunning: "
                + (running ? "found service" : "service not found"));
        return running;
    }

    public static boolean isSwsServiceRunningQuietly(Context context) {
        if (!BrandCustomization.isPrintingEnabled()) {
            return false;
        }

        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service
                : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares the exact fully qualified class name, regardless of which package hosts the
            // service.
            if ("com.example.swsdumper.MySwsService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first IPv4 address in enumeration order on an interface that is up and not
     * loopback, or null if none is found or any exception occurs.
     */
    static InetAddress getLocalAddress() {
        try {
            for (NetworkInterface networkInterface
                    : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address
                        : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Pattern-only check, so incomplete input such as "192.168" passes here but fails
     * isValidPrinterEndpoint.
     */
    static boolean looksLikePrinterEndpoint(String value) {
        String normalized = normalizePrinterEndpoint(value);
        return !normalized.isEmpty() && PRINTER_ENDPOINT_PATTERN.matcher(normalized).matches();
    }

    static boolean isValidPrinterEndpoint(String value) {
        String endpoint = normalizePrinterEndpoint(value);
        if (endpoint.isEmpty() || !PRINTER_ENDPOINT_PATTERN.matcher(endpoint).matches()) {
            return false;
        }

        String host = endpoint;
        String port = "";
        int colonIndex = endpoint.indexOf(':');
        if (colonIndex >= 0) {
            host = endpoint.substring(0, colonIndex);
            port = endpoint.substring(colonIndex + 1);
            if (port.isEmpty()) {
                return false;
            }
            try {
                int parsedPort = Integer.parseInt(port);
                if (parsedPort < 1 || parsedPort > 65535) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }

        // The -1 limit keeps trailing empty pieces, so "10.0.0." splits into four parts and the
        // empty last one is rejected below.
        String[] octets = host.split("\\.", -1);
        if (octets.length != 4) {
            return false;
        }

        for (String octet : octets) {
            if (octet.isEmpty()) {
                return false;
            }
            try {
                int parsedOctet = Integer.parseInt(octet);
                if (parsedOctet < 0 || parsedOctet > 255) {
                    return false;
                }
            } catch (Exception ignored) {
                return false;
            }
        }

        try {
            // For a dotted IPv4 literal this parses the address without a DNS lookup.
            InetAddress.getByName(host);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Null becomes empty, so callers never handle null and empty input fails both checks.
     */
    static String normalizePrinterEndpoint(String value) {
        return value == null ? "" : value.trim();
    }
}
