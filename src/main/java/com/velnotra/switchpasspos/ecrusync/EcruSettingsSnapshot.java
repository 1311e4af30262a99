/*
 * Builds the JSON that reports this terminal's ECRU settings. An envelope with acquirer, created
 * and action wraps an ecru_settings object, which holds an application part and a dumper_service
 * part. Both parts get one serviceEnabled value, true only when the brand allows printing and the
 * saved service flag is on, so they agree on whether device_ip and printer_settings appear. Each
 * builder swallows exceptions and returns whatever it had put so far. The string constants are
 * also what HostEcruSettingsApplier matches host values against.
 */
package com.velnotra.switchpasspos.ecrusync;

import android.content.Context;

import com.velnotra.switchpasspos.BrandCustomization;
import com.velnotra.switchpasspos.EcruSettingsSupport;
import com.velnotra.switchpasspos.data.LocalDataSource;

import java.net.InetAddress;

import org.json.JSONObject;

public final class EcruSettingsSnapshot {

    public static final String ACTION_INSTALL = "installed";
    public static final String ACTION_MODIFY = "modify";
    public static final String ACTION_RESTART_SETUP = "restart_setup";
    public static final String BUSINESS_TYPE_RESTAURANT_FUEL = "restaurant_fuel";
    public static final String BUSINESS_TYPE_SHOP = "shop";

    private static final String LEGACY_ACTION_INSTALL = "install";

    private EcruSettingsSnapshot() {
    }

    /**
     * Both "installed" and the LEGACY_ACTION_INSTALL value "install" count as an install; any
     * other value, including null, gives false.
     */
    public static boolean isInstallAction(String action) {
        return ACTION_INSTALL.equals(action) || LEGACY_ACTION_INSTALL.equals(action);
    }

    /**
     * A null created or action becomes an empty string and both are trimmed, so every envelope key
     * is present even for missing input.
     */
    public static JSONObject buildRequest(Context context,
                                          LocalDataSource localDS,
                                          String action,
                                          String created) {
        JSONObject result = new JSONObject();
        // An exception leaves only the keys put before it, and the call still returns an object.
        try {
            result.put("acquirer", "SPP");
            result.put("created", created == null ? "" : created.trim());
            result.put("action", action == null ? "" : action.trim());
            result.put("ecru_settings", buildSettings(context, localDS));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * serviceEnabled is worked out once and handed to both builders. Because the brand check comes
     * first, the saved service flag is read only when the brand allows printing.
     */
    public static JSONObject buildSettings(Context context, LocalDataSource localDS) {
        JSONObject ecruSettings = new JSONObject();
        try {
            boolean brandAllowsPrinting = BrandCustomization.isPrintingEnabled();
            boolean serviceEnabled = brandAllowsPrinting && localDS.loadEcruServiceEnabled();

            ecruSettings.put("application", buildApplicationSettings(context, localDS, serviceEnabled));
            ecruSettings.put("dumper_service", buildDumperServiceSettings(localDS, serviceEnabled));
        } catch (Exception ignored) {
        }
        return ecruSettings;
    }

    private static JSONObject buildApplicationSettings(Context context,
                                                       LocalDataSource localDS,
                                                       boolean serviceEnabled) {
        JSONObject application = new JSONObject();
        try {
            application.put("debugLog", localDS.loadDebugLog());
            // business_type is sent only when the brand lets the user choose it or forces
            // restaurant_fuel; otherwise the key is left out rather than given a default.
            if (shouldSendBusinessType()) {
                application.put("business_type", localDS.isShopBusinessType()
                        ? BUSINESS_TYPE_SHOP
                        : BUSINESS_TYPE_RESTAURANT_FUEL);
            }

            // device_ip is added only when the service is on and a local address is found; a null
            // address just leaves the key out.
            if (serviceEnabled) {
                InetAddress localAddress = EcruSettingsSupport.getLocalAddress();
                String deviceIp = localAddress == null ? null : localAddress.getHostAddress();
                if (deviceIp != null) {
                    application.put("device_ip", deviceIp);
                }
            }
        } catch (Exception ignored) {
        }
        return application;
    }

    private static JSONObject buildDumperServiceSettings(LocalDataSource localDS, boolean serviceEnabled) {
        JSONObject dumperService = new JSONObject();
        try {
            // printing_service_enabled is always written, so a disabled service is reported as an
            // explicit false. printer_settings is added only when the service is on and
            // buildPrinterSettings returned at least one key.
            dumperService.put("printing_service_enabled", serviceEnabled);
            if (serviceEnabled) {
                JSONObject printerSettings = buildPrinterSettings(localDS);
                if (printerSettings.length() > 0) {
                    dumperService.put("printer_settings", printerSettings);
                }
            }
        } catch (Exception ignored) {
        }
        return dumperService;
    }

    private static boolean shouldSendBusinessType() {
        return BrandCustomization.isBusinessTypeSelectionEnabled()
                || BrandCustomization.isRestaurantFuelForced();
    }

    /**
     * Returns an empty object when the brand disallows printing or the normalized saved endpoint
     * is empty, which makes the caller leave out printer_settings. A true printer mode maps to
     * inside and a true printer type to star. Example: inside with star gives printer_mode,
     * printer_brand "star", print_a_paper_receipt and printer_address. Outside gives only
     * printer_mode "outside" and printer_address, since brand and paper flag are sent for inside
     * mode only.
     */
    private static JSONObject buildPrinterSettings(LocalDataSource localDS) {
        JSONObject printer = new JSONObject();
        if (!BrandCustomization.isPrintingEnabled()) {
            return printer;
        }

        String endpoint = EcruSettingsSupport.normalizePrinterEndpoint(localDS.loadPrinterIp());
        if (endpoint.isEmpty()) {
            return printer;
        }

        boolean printerMode = localDS.loadPrinterMode();
        boolean starPrinter = localDS.loadPrinterType();
        try {
            printer.put("printer_mode", printerMode ? PRINTER_MODE_INSIDE : PRINTER_MODE_OUTSIDE);
            if (printerMode) {
                printer.put("printer_brand", starPrinter ? PRINTER_BRAND_STAR : PRINTER_BRAND_EPSON);
                printer.put("print_a_paper_receipt", localDS.loadPaperMode());
            }
            printer.put("printer_address", endpoint);
        } catch (Exception ignored) {
        }
        return printer;
    }

    public static final String PRINTER_MODE_INSIDE = "inside";
    public static final String PRINTER_MODE_OUTSIDE = "outside";
    public static final String PRINTER_BRAND_EPSON = "epson";
    public static final String PRINTER_BRAND_STAR = "star";
    /**
     * Endpoint HostEcruSettingsApplier saves when the host asks for an inside printer with no
     * paper receipt and gives no address, so the saved endpoint is not left empty.
     */
    public static final String PAPER_PRINTING_DISABLED_ENDPOINT = "127.0.0.1";
}
