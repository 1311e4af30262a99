/*
 * Keeps the state of outbound settings sync in one preferences file. A pending event occupies a
 * single slot: each savePending raises a counter and overwrites the slot. clearPendingIfCurrent
 * removes the event only if the counter still equals the id the caller sent, so an event saved
 * while an older one was being sent survives. A separate marker records that the install
 * notification went out for the current installation, tied to the package's first install time.
 */
package com.velnotra.switchpasspos.ecrusync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * SharedPreferences-backed state: one pending event, an id counter and the install marker. get()
 * returns one instance for the preferences file, so synchronized serializes every caller, the
 * worker's and the screens'.
 */
public final class EcruSettingsSyncStore {

    private static final String PREFS = "sws_ecru_settings_sync";

    private static final String KEY_PENDING_ID = "pendingId";
    private static final String KEY_PENDING_ACTION = "pendingAction";
    private static final String KEY_PENDING_CREATED = "pendingCreated";
    private static final String KEY_PENDING_BODY = "pendingBody";
    private static final String KEY_INSTALL_NOTIFICATION_SENT = "installNotificationSent";
    private static final String KEY_INSTALL_NOTIFICATION_SENT_INSTALL_TOKEN =
            "installNotificationSentInstallToken";
    private static final String KEY_LAST_SYNCED_AT = "lastSyncedAt";

    /**
     * Cached store, replaced only when a fresh construction yields a different SharedPreferences
     * object.
     */
    private static EcruSettingsSyncStore instance;

    private final SharedPreferences prefs;

    private EcruSettingsSyncStore(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Builds a candidate on every call but keeps the cached instance while its SharedPreferences
     * object is the same one. Android returns that same object for the same file name within a
     * process, so callers lock on one shared monitor.
     */
    public static synchronized EcruSettingsSyncStore get(Context context) {
        EcruSettingsSyncStore store = new EcruSettingsSyncStore(context);
        if (instance == null || instance.prefs != store.prefs) {
            instance = store;
        }
        return instance;
    }

    /**
     * A null or blank body means no pending event, whatever the other keys hold. The id key stays
     * after a clear, so it alone is not a sign of a pending event.
     */
    public synchronized PendingEvent loadPending() {
        String body = prefs.getString(KEY_PENDING_BODY, "");
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        return new PendingEvent(
                prefs.getLong(KEY_PENDING_ID, 0L),
                prefs.getString(KEY_PENDING_ACTION, ""),
                prefs.getString(KEY_PENDING_CREATED, ""),
                body
        );
    }

    public synchronized boolean hasPending() {
        return loadPending() != null;
    }

    /**
     * There is one slot, so this replaces any unsent event. The counter is read and raised under
     * the lock: a stored 4 gives 5, which is saved and returned. Saving a blank body still raises
     * the counter, but loadPending then returns null.
     */
    public synchronized long savePending(String action, String created, String bodyJson) {
        long nextId = prefs.getLong(KEY_PENDING_ID, 0L) + 1;
        prefs.edit()
                .putLong(KEY_PENDING_ID, nextId)
                .putString(KEY_PENDING_ACTION, action == null ? "" : action.trim())
                .putString(KEY_PENDING_CREATED, created == null ? "" : created.trim())
                .putString(KEY_PENDING_BODY, bodyJson == null ? "" : bodyJson.trim())
                .apply();
        return nextId;
    }

    /**
     * Compares against the stored counter so that a send finishing after a newer save cannot erase
     * it. If the worker sent id 5 and a screen then saved 6, clearing 5 does nothing. The counter
     * is kept, so later ids keep rising, and the success time is recorded.
     */
    public synchronized void clearPendingIfCurrent(long pendingId) {
        if (prefs.getLong(KEY_PENDING_ID, 0L) != pendingId) {
            return;
        }
        prefs.edit()
                .remove(KEY_PENDING_ACTION)
                .remove(KEY_PENDING_CREATED)
                .remove(KEY_PENDING_BODY)
                .putLong(KEY_LAST_SYNCED_AT, System.currentTimeMillis())
                .apply();
    }

    /**
     * Stores the flag together with the current install token;
     * isInstallNotificationSentForCurrentInstall reads back only the token.
     */
    public synchronized void markInstallNotificationSent(Context context) {
        prefs.edit()
                .putBoolean(KEY_INSTALL_NOTIFICATION_SENT, true)
                .putString(KEY_INSTALL_NOTIFICATION_SENT_INSTALL_TOKEN,
                        currentInstallToken(context))
                .apply();
    }

    /**
     * A blank token counts as not sent. After a reinstall the first install time differs, so this
     * turns false again.
     */
    public synchronized boolean isInstallNotificationSentForCurrentInstall(Context context) {
        String sentToken = prefs.getString(KEY_INSTALL_NOTIFICATION_SENT_INSTALL_TOKEN, "");
        return sentToken != null
                && !sentToken.trim().isEmpty()
                && sentToken.equals(currentInstallToken(context));
    }

    /**
     * The package's first install time as text, or "unknown" when the package cannot be found.
     */
    private static String currentInstallToken(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException ignored) {
            return "unknown";
        }
    }

    /**
     * Removes every key, including the id counter, so ids restart from 1, and the install marker.
     */
    public synchronized void clearAll() {
        prefs.edit().clear().apply();
    }

    /**
     * Immutable copy of the slot read by loadPending; null strings become empty.
     */
    public static final class PendingEvent {
        private final long id;
        private final String action;
        private final String created;
        private final String body;

        private PendingEvent(long id, String action, String created, String body) {
            this.id = id;
            this.action = action == null ? "" : action;
            this.created = created == null ? "" : created;
            this.body = body == null ? "" : body;
        }

        public long getId() {
            return id;
        }

        public String getAction() {
            return action;
        }

        public String getCreated() {
            return created;
        }

        public String getBody() {
            return body;
        }
    }
}
