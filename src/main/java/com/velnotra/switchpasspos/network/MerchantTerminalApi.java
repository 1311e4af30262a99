package com.velnotra.switchpasspos.network;

import com.velnotra.switchpasspos.ecrusync.HostEcruSettings;
import com.velnotra.switchpasspos.proxy.AarLogger;
import com.velnotra.switchpasspos.settings.HostAppSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The device's own host calls, keyed by its hwid: registration ({@code device/register}), the
 * ECRU settings sync ({@code device/settings}) and diagnostics ({@code device/diagnostics}).
 * Blocking: call from worker threads.
 */
public final class MerchantTerminalApi {

    private MerchantTerminalApi() {
    }

    /**
     * merchantToken may be null: a device the host already knows registers without it, an
     * unknown one gets MISSING_TOKEN.
     */
    public static RegistrationResult registerDevice(String hwid, String merchantToken) {
        return registerDevice(hwid, merchantToken, null);
    }

    /** Registers the device for the merchant's chosen shop (shopId null: no shop chosen). */
    public static RegistrationResult registerDevice(String hwid, String merchantToken, String shopId) {
        try {
            HostApi.Reply reply = HostApi.post("device/register",
                    HostApi.body("hwid", hwid, "token", merchantToken, "shopId", shopId), null);
            if (reply.isSuccessful()) {
                AarLogger.networkSuccess("device registered");
                return new RegistrationResult(RegistrationResult.Type.SUCCESS, reply, reply.message());
            }
            AarLogger.i("device registration rejected: httpCode=" + reply.code + ", message=" + reply.message());
            return new RegistrationResult("missing_token".equals(reply.json.optString("errors", ""))
                    ? RegistrationResult.Type.MISSING_TOKEN
                    : RegistrationResult.Type.ERROR, reply, reply.message());
        } catch (IOException e) {
            AarLogger.eNetwork("device registration failed", e);
            return new RegistrationResult(RegistrationResult.Type.ERROR, new HostApi.Reply(0, ""), AarLogger.compact(e));
        }
    }

    /** Sends one settings event (EcruSettingsSnapshot.buildRequest) for this device. */
    public static SettingsSyncResult syncEcruSettings(String hwid, String bodyJson) throws JSONException {
        JSONObject body = new JSONObject(bodyJson).put("hwid", hwid);
        try {
            HostApi.Reply reply = HostApi.post("device/settings", body, null);
            if (reply.isSuccessful()) {
                AarLogger.networkSuccess("ECRU settings synced");
            }
            return new SettingsSyncResult(reply.isSuccessful(), reply.code);
        } catch (IOException e) {
            AarLogger.eNetwork("ECRU settings sync failed", e);
            return new SettingsSyncResult(false, 0);
        }
    }

    /**
     * Sends a diagnostics report for this device. Reports nothing to AarLogger's host-failure
     * status (the diagnostics reporter owns it) and throws when the host cannot be reached.
     */
    public static SettingsSyncResult postDiagnostics(String hwid, JSONObject body) throws IOException, JSONException {
        HostApi.Reply reply = HostApi.post("device/diagnostics", new JSONObject(body.toString()).put("hwid", hwid), null);
        return new SettingsSyncResult(reply.isSuccessful(), reply.code);
    }

    public static final class RegistrationResult {
        public enum Type { SUCCESS, MISSING_TOKEN, ERROR }

        private final Type type;
        private final int httpCode;
        private final String message;
        private final JSONObject json;
        private final String rawBody;

        RegistrationResult(Type type, HostApi.Reply reply, String message) {
            this.type = type;
            this.httpCode = reply.code;
            this.message = message;
            this.json = reply.json;
            this.rawBody = reply.body;
            // The settings may come as an object or as JSON text in a string.
            Object settings = json.opt("ecru_settings");
            if (settings instanceof String) {
                try {
                    json.put("ecru_settings", new JSONObject((String) settings));
                } catch (JSONException e) {
                    json.remove("ecru_settings");
                }
            }
        }

        public Type getType() {
            return type;
        }

        /** The terminal id the host gave this device. */
        public String getTerminalCode() {
            return json.optString("code", "");
        }

        /** ISO 4217 numeric code as text, e.g. "978". */
        public String getCurrency() {
            return json.optString("currency", "");
        }

        /** Never null. */
        public HostEcruSettings getEcruSettings() {
            JSONObject settings = json.optJSONObject("ecru_settings");
            return settings == null ? HostEcruSettings.absent() : HostEcruSettings.fromJson(settings);
        }

        /** Never null. */
        public HostAppSettings getAppSettings() {
            return HostAppSettings.fromResponse(json);
        }

        public int getHttpCode() {
            return httpCode;
        }

        public String getMessage() {
            return message;
        }

        public String getEmail() {
            return json.optString("email", "");
        }

        public String getErrors() {
            return json.optString("errors", "");
        }

        public String getRawBody() {
            return rawBody;
        }
    }

    public static final class SettingsSyncResult {
        private final boolean success;
        private final int httpCode;

        SettingsSyncResult(boolean success, int httpCode) {
            this.success = success;
            this.httpCode = httpCode;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getHttpCode() {
            return httpCode;
        }
    }
}
