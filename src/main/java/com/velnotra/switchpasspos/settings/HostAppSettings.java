/*
 * Parses host-supplied JSON into an immutable pair: whether any settings object was found, and an
 * optional debugLog flag where null means not given or unreadable. present separates "no settings
 * at all" from "settings without a usable debugLog".
 */
package com.velnotra.switchpasspos.settings;

import org.json.JSONObject;

/**
 * Settings values delivered by the host app. Only debugLog is read.
 */
public final class HostAppSettings {
    private final boolean present;
    private final Boolean debugLog;

    private HostAppSettings(boolean present, Boolean debugLog) {
        this.present = present;
        this.debugLog = debugLog;
    }

    public static HostAppSettings absent() {
        return new HostAppSettings(false, null);
    }

    public static HostAppSettings fromJson(JSONObject json) {
        if (json == null) return absent();
        // An object with no readable debugLog still counts as present, with debugLog left null.
        return new HostAppSettings(true, readBoolean(json, "debugLog"));
    }

    /**
     * Reads either "ecru_settings.application" or "app_settings"; a debugLog value in
     * "ecru_settings.application" takes precedence over "app_settings".
     */
    public static HostAppSettings fromResponse(JSONObject response) {
        // Fallback order: first application's debugLog, then any app_settings object (present even
        // with a null flag), then an application object without the flag (present, null), and
        // otherwise absent. For example, {"app_settings":{"debugLog":" TRUE "}} gives present and
        // true.
        if (response == null) return absent();
        JSONObject direct = response.optJSONObject("app_settings");
        JSONObject ecru = response.optJSONObject("ecru_settings");
        JSONObject application = ecru == null ? null : ecru.optJSONObject("application");
        Boolean applicationDebugLog = readBoolean(application, "debugLog");
        if (application != null && applicationDebugLog != null) {
            return new HostAppSettings(true, applicationDebugLog);
        }
        HostAppSettings parsedDirect = fromJson(direct);
        if (parsedDirect.isPresent()) return parsedDirect;
        return application == null ? absent() : new HostAppSettings(true, null);
    }

    /**
     * Accepts JSON booleans and the strings "true" or "false" in any case with surrounding spaces.
     * Numbers, other text, a missing key and JSON null all give null.
     */
    private static Boolean readBoolean(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return null;
        Object raw = json.opt(key);
        if (raw instanceof Boolean) return (Boolean) raw;
        String value = String.valueOf(raw).trim();
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return null;
    }

    public boolean isPresent() { return present; }
    public Boolean getDebugLog() { return debugLog; }
}
