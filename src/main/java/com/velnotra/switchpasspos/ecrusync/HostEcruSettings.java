/*
 * Holds the ecru_settings received from the host as an immutable object parsed leniently from
 * JSON. fromJson reads the nested layout of application, dumper_service and printer_settings, and
 * falls back to top-level keys when the nested objects are missing. Strings become trimmed and
 * non-null. Booleans stay null when absent or unparseable, so HostEcruSettingsApplier can tell
 * "not sent" from false. absent() stands for no settings object at all.
 */
package com.velnotra.switchpasspos.ecrusync;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class HostEcruSettings {

    /**
     * True for any object given to fromJson, even one without recognized keys; only absent() sets
     * false.
     */
    private final boolean present;
    private final String businessType;
    private final Boolean printingServiceEnabled;
    private final String printerMode;
    private final String printerBrand;
    private final Boolean printPaperReceipt;
    private final String printerAddress;

    private HostEcruSettings(boolean present,
                             String businessType,
                             Boolean printingServiceEnabled,
                             String printerMode,
                             String printerBrand,
                             Boolean printPaperReceipt,
                             String printerAddress) {
        this.present = present;
        this.businessType = normalize(businessType);
        this.printingServiceEnabled = printingServiceEnabled;
        this.printerMode = normalize(printerMode);
        this.printerBrand = normalize(printerBrand);
        this.printPaperReceipt = printPaperReceipt;
        this.printerAddress = normalize(printerAddress);
    }

    public static HostEcruSettings absent() {
        return new HostEcruSettings(false, "", null, "", "", null, "");
    }

    public static HostEcruSettings fromJson(JSONObject data) {
        if (data == null) {
            return absent();
        }

        JSONObject application = data.optJSONObject("application");
        JSONObject dumperService = data.optJSONObject("dumper_service");
        // printer_settings comes from dumper_service when that object exists, otherwise from the
        // top level. If dumper_service exists but lacks printer_settings, the top-level one is not
        // consulted.
        JSONObject dumperPrinter = dumperService != null
                ? dumperService.optJSONObject("printer_settings")
                : data.optJSONObject("printer_settings");

        return new HostEcruSettings(
                true,
                readString(application, "business_type", data.optString("business_type", "")),
                dumperService != null
                        ? readBoolean(dumperService, "printing_service_enabled")
                        : readBoolean(data, "printing_service_enabled"),
                dumperPrinter != null
                        ? dumperPrinter.optString("printer_mode", dumperPrinter.optString("printer_type", ""))
                        : "",
                dumperPrinter != null ? dumperPrinter.optString("printer_brand", "") : "",
                dumperPrinter != null ? readBoolean(dumperPrinter, "print_a_paper_receipt") : null,
                dumperPrinter != null ? dumperPrinter.optString("printer_address", "") : ""
        );
    }

    private static String readString(JSONObject object, String key, String legacyValue) {
        // A missing key, a JSON null or a missing object returns the fallback, so a JSON null is
        // never read as the text "null".
        if (object == null || !object.has(key) || object.isNull(key)) {
            return legacyValue == null ? "" : legacyValue;
        }
        return object.optString(key, legacyValue == null ? "" : legacyValue);
    }

    private static Boolean readBoolean(JSONObject object, String key) {
        if (object == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        Object value = object.opt(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Text values are accepted case-insensitively after trimming, so " TRUE " gives TRUE. A
        // number such as 1, or any other text, gives null.
        String text = String.valueOf(value).trim();
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    public boolean isPresent() {
        return present;
    }

    public String getBusinessType() {
        return businessType;
    }

    @Nullable
    public Boolean getPrintingServiceEnabled() {
        return printingServiceEnabled;
    }

    public String getPrinterMode() {
        return printerMode;
    }

    public String getPrinterBrand() {
        return printerBrand;
    }

    @Nullable
    public Boolean getPrintPaperReceipt() {
        return printPaperReceipt;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }
}
