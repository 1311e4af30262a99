/*
 * Keeps up to four status items as JSON strings in SharedPreferences, each with active, pending
 * and atMs values plus string fields, and posts the pending ones to the host through
 * postDiagnostics. record and reset rewrite an item under LOCK, then start a background send.
 * sendPending gathers pending items under LOCK, posts them outside it and clears pending only for
 * items still equal to what was sent. SEND_LOCK keeps sends one at a time and is always taken
 * before LOCK.
 */
package com.velnotra.switchpasspos.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.network.MerchantTerminalApi;
import com.velnotra.switchpasspos.proxy.AarLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Status items the host is told about: ECRU service start failure, uploader failure, host
 * communication failure and the last crash. Each change is persisted as pending (prefs
 * {@code diagnostic_status}) and sent once the device is registered. Never reports through
 * AarLogger.eNetwork, which records here. A null context does nothing.
 */
public final class DiagnosticStatusReporter {

    private static final String PREFS = "diagnostic_status";
    private static final String ECRU_SERVICE_START_FAILURE = "ecruServiceStartFailure";
    private static final String AAR_UPLOADER_FAILURE = "aarUploaderFailure";
    private static final String HOST_COMMUNICATION_FAILURE = "hostCommunicationFailure";
    private static final String LAST_CRASH = "lastCrash";
    /**
     * Fixed set and order of keys that sendPending reads and clears.
     */
    private static final String[] ITEMS = {
            ECRU_SERVICE_START_FAILURE, AAR_UPLOADER_FAILURE, HOST_COMMUNICATION_FAILURE, LAST_CRASH
    };
    /**
     * LOCK guards item reads and writes in prefs; SEND_LOCK serializes sends and is held across
     * the network call.
     */
    private static final Object LOCK = new Object();
    private static final Object SEND_LOCK = new Object();

    private DiagnosticStatusReporter() {
    }

    public static void recordEcruServiceStartFailure(Context context, String trigger, String reasonName, Throwable throwable) {
        record(context, ECRU_SERVICE_START_FAILURE,
                "trigger", trigger, "reason", reasonName, "message", AarLogger.compact(throwable));
    }

    public static void resetEcruServiceStartFailure(Context context, String trigger) {
        reset(context, ECRU_SERVICE_START_FAILURE, "trigger", trigger);
    }

    public static void recordAarUploaderFailure(Context context, String description) {
        record(context, AAR_UPLOADER_FAILURE, "description", description);
    }

    public static void resetAarUploaderFailure(Context context) {
        reset(context, AAR_UPLOADER_FAILURE);
    }

    public static void recordHostCommunicationFailure(Context context, String summary, String reason) {
        record(context, HOST_COMMUNICATION_FAILURE, "summary", summary, "reason", reason);
    }

    public static void resetHostCommunicationFailure(Context context, String message) {
        reset(context, HOST_COMMUNICATION_FAILURE, "message", message);
    }

    /** Written synchronously, since the process is about to end; sent at the next start. */
    public static void recordCrash(Context context, String summary) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            // commit writes to disk before returning, where apply could leave the write
            // unfinished. No send is started here.
            prefs(context).edit().putString(LAST_CRASH, item(true, "summary", summary).toString()).commit();
        }
    }

    /** Sends the pending items on a background thread when the device is registered. */
    public static void retryPendingAsync(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Uses the application context so the thread holds no activity. Each call starts its own
        // thread, and SEND_LOCK makes these threads take turns.
        new Thread(() -> sendPending(appContext), "diagnostic-status-report").start();
    }

    private static void record(Context context, String name, String... fields) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            // A record always replaces the item and marks it active and pending, even when the
            // same failure was already reported.
            prefs(context).edit().putString(name, item(true, fields).toString()).apply();
        }
        retryPendingAsync(context);
    }

    /** Only an active item changes (and becomes pending), so frequent resets cost nothing. */
    private static void reset(Context context, String name, String... fields) {
        if (context == null) {
            return;
        }
        synchronized (LOCK) {
            JSONObject current = load(prefs(context), name);
            // Example: after a recorded failure, the first reset stores active false and pending
            // true. A second reset sees active false and returns without writing or sending.
            if (current == null || !current.optBoolean("active", false)) {
                return;
            }
            prefs(context).edit().putString(name, item(false, fields).toString()).apply();
        }
        retryPendingAsync(context);
    }

    /** One send at a time; an item changed while its report was on the way stays pending. */
    private static void sendPending(Context context) {
        synchronized (SEND_LOCK) {
            LocalDataSource localDataSource = LocalDataSource.getLocalDS(context);
            String terminalId = localDataSource.loadTerminalId().trim();
            String hwid = localDataSource.loadHwid().trim();
            // While unregistered, items stay pending until a later call finds a terminal ID and
            // hwid.
            if (terminalId.isEmpty() || hwid.isEmpty()) {
                return;
            }
            SharedPreferences prefs = prefs(context);
            try {
                JSONObject items = new JSONObject();
                synchronized (LOCK) {
                    for (String name : ITEMS) {
                        JSONObject item = load(prefs, name);
                        if (item != null && item.optBoolean("pending", false)) {
                            items.put(name, item);
                        }
                    }
                }
                if (items.length() == 0) {
                    // Nothing pending means no request is made.
                    return;
                }
                // The post runs outside LOCK, so record and reset are not held up by the network.
                MerchantTerminalApi.SettingsSyncResult result = MerchantTerminalApi.postDiagnostics(hwid,
                        new JSONObject().put("kind", "status").put("terminalID", terminalId).put("items", items));
                if (!result.isSuccess()) {
                    AarLogger.i("diagnostic status report rejected: httpCode=" + result.getHttpCode());
                    // On rejection every item stays pending until the next record, reset or
                    // retryPendingAsync call.
                    return;
                }
                synchronized (LOCK) {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (String name : ITEMS) {
                        JSONObject sent = items.optJSONObject(name);
                        // Compares the full JSON strings, atMs included, so an item recorded again
                        // during the post differs and stays pending.
                        if (sent != null && sent.toString().equals(prefs.getString(name, null))) {
                            editor.putString(name, sent.put("pending", false).toString());
                        }
                    }
                    editor.apply();
                }
            } catch (Exception e) {
                // Network or JSON errors leave all items pending.
                AarLogger.eNetworkLocal("diagnostic status report failed", e);
            }
        }
    }

    private static JSONObject item(boolean active, String... fields) {
        JSONObject item = new JSONObject();
        try {
            item.put("active", active).put("pending", true).put("atMs", System.currentTimeMillis());
            // Fields come as name/value pairs: a trailing odd entry is ignored and a null value is
            // stored as an empty string.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                item.put(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked; callers declare nothing.
            throw new IllegalArgumentException(e);
        }
        return item;
    }

    private static JSONObject load(SharedPreferences prefs, String name) {
        try {
            String raw = prefs.getString(name, null);
            return raw == null ? null : new JSONObject(raw);
        } catch (JSONException e) {
            // Unparseable stored JSON counts as absent, so reset skips it and sendPending leaves
            // it out.
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
