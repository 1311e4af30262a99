/*
 * Persists the update workflow in a private SharedPreferences file, with one key per field of
 * AppUpdateState, and rebuilds the state in loadState. The writers move the status forward.
 * saveAvailable stores new metadata and resets the download fields, saveDownloading records ids
 * and paths, saveReady and saveFailed reset the ids, and saveInstallPermissionNeeded touches only
 * the status. A separate pending-install group is written before installing.
 * promotePendingInstallIfCurrentVersion later turns it into installed release notes while wiping
 * every update key. All writes use apply(), which updates the in-memory values at once and writes
 * to disk in the background.
 */
package com.velnotra.switchpasspos.update;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppUpdateStore {
    private static final String PREFS = "sws_app_update";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VERSION = "version";
    private static final String KEY_IMPORTANT = "important";
    private static final String KEY_APK_NAME = "apkName";
    private static final String KEY_APK_HASH = "apkHash";
    private static final String KEY_APK_URL = "apkUrl";
    private static final String KEY_APK_SIZE = "apkSize";
    private static final String KEY_INFO_NAME = "infoName";
    private static final String KEY_INFO_HASH = "infoHash";
    private static final String KEY_INFO_URL = "infoUrl";
    private static final String KEY_INFO_SIZE = "infoSize";
    private static final String KEY_APK_DOWNLOAD_ID = "apkDownloadId";
    private static final String KEY_INFO_DOWNLOAD_ID = "infoDownloadId";
    private static final String KEY_APK_PATH = "apkPath";
    private static final String KEY_INFO_PATH = "infoPath";
    private static final String KEY_READY_RELEASE_NOTES = "readyReleaseNotes";
    private static final String KEY_PENDING_INSTALL_VERSION = "pendingInstallVersion";
    private static final String KEY_PENDING_INSTALL_RELEASE_NOTES = "pendingInstallReleaseNotes";
    private static final String KEY_PENDING_INSTALL_ECRU_ENABLED = "pendingInstallEcruEnabled";
    private static final String KEY_INSTALLED_RELEASE_NOTES = "installedReleaseNotes";
    private static final String KEY_INSTALLED_NOTES_VERSION = "installedNotesVersion";
    private final SharedPreferences prefs;

    private AppUpdateStore(Context context) {
        // The application context is used so the store holds no reference to the caller's activity
        // or service.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is cached here. Each instance wraps the same named preferences file, so instances
     * see each other's writes.
     */
    public static AppUpdateStore get(Context context) {
        return new AppUpdateStore(context);
    }

    public AppUpdateState loadState() {
        String status = prefs.getString(KEY_STATUS, AppUpdateState.STATUS_NONE);
        // A missing status key reads as none, so a cleared store returns none() without reading
        // any other key.
        if (AppUpdateState.STATUS_NONE.equals(status)) return AppUpdateState.none();
        // Absent ids default to -1 and absent strings to ""; the AppUpdateState constructor then
        // trims and normalizes them further.
        return new AppUpdateState(
            status,
            prefs.getString(KEY_VERSION, ""),
            prefs.getBoolean(KEY_IMPORTANT, false),
            loadFile(KEY_APK_NAME, KEY_APK_HASH, KEY_APK_URL, KEY_APK_SIZE),
            loadFile(KEY_INFO_NAME, KEY_INFO_HASH, KEY_INFO_URL, KEY_INFO_SIZE),
            prefs.getLong(KEY_APK_DOWNLOAD_ID, -1L),
            prefs.getLong(KEY_INFO_DOWNLOAD_ID, -1L),
            prefs.getString(KEY_APK_PATH, ""),
            prefs.getString(KEY_INFO_PATH, ""),
            prefs.getString(KEY_READY_RELEASE_NOTES, "")
        );
    }

    /**
     * Null metadata is treated as no update and erases all update keys. Otherwise the ids, paths
     * and ready notes from an earlier download are reset, so a new version never inherits them.
     */
    public void saveAvailable(AppUpdateMetadata metadata) {
        if (metadata == null) {
            clearUpdateState();
            return;
        }
        SharedPreferences.Editor editor = prefs.edit()
            .putString(KEY_STATUS, AppUpdateState.STATUS_AVAILABLE)
            .putString(KEY_VERSION, metadata.getLatestVersion())
            .putBoolean(KEY_IMPORTANT, metadata.isImportant())
            .putLong(KEY_APK_DOWNLOAD_ID, -1L)
            .putLong(KEY_INFO_DOWNLOAD_ID, -1L)
            .putString(KEY_APK_PATH, "")
            .putString(KEY_INFO_PATH, "")
            .putString(KEY_READY_RELEASE_NOTES, "");
        // Both file groups are staged on the same editor, so the status and the file data are
        // saved in one apply.
        saveFile(editor, metadata.getApkFile(), KEY_APK_NAME, KEY_APK_HASH, KEY_APK_URL, KEY_APK_SIZE);
        saveFile(editor, metadata.getInfoFile(), KEY_INFO_NAME, KEY_INFO_HASH, KEY_INFO_URL, KEY_INFO_SIZE);
        editor.apply();
    }

    /**
     * Only the status, ids and paths change. The version, importance and file data from
     * saveAvailable stay, and loadState needs them to rebuild a full state.
     */
    public void saveDownloading(AppUpdateState state, long apkDownloadId, long infoDownloadId, String apkPath, String infoPath) {
        prefs.edit()
            .putString(KEY_STATUS, AppUpdateState.STATUS_DOWNLOADING)
            .putLong(KEY_APK_DOWNLOAD_ID, apkDownloadId)
            .putLong(KEY_INFO_DOWNLOAD_ID, infoDownloadId)
            .putString(KEY_APK_PATH, apkPath == null ? "" : apkPath)
            .putString(KEY_INFO_PATH, infoPath == null ? "" : infoPath)
            .apply();
    }

    /**
     * Resetting the ids marks the downloads as finished, while the paths are kept so the
     * downloaded files can still be found; null notes are stored as "".
     */
    public void saveReady(String releaseNotes) {
        prefs.edit()
            .putString(KEY_STATUS, AppUpdateState.STATUS_READY)
            .putLong(KEY_APK_DOWNLOAD_ID, -1L)
            .putLong(KEY_INFO_DOWNLOAD_ID, -1L)
            .putString(KEY_READY_RELEASE_NOTES, releaseNotes == null ? "" : releaseNotes.trim())
            .apply();
    }

    /**
     * The paths and metadata stay in place and only the ids are reset, so loadState still reports
     * the version that failed.
     */
    public void saveFailed() {
        prefs.edit()
            .putString(KEY_STATUS, AppUpdateState.STATUS_FAILED)
            .putLong(KEY_APK_DOWNLOAD_ID, -1L)
            .putLong(KEY_INFO_DOWNLOAD_ID, -1L)
            .apply();
    }

    /**
     * Only the status changes. The paths and ready notes are kept, so isReadyToInstall stays true.
     */
    public void saveInstallPermissionNeeded() {
        prefs.edit().putString(KEY_STATUS, AppUpdateState.STATUS_INSTALL_PERMISSION_NEEDED).apply();
    }

    /**
     * These keys are separate from the update keys, so clearUpdateState leaves them alone. Only
     * clearHostUpdateState or a successful promotion removes them.
     */
    public void savePendingInstall(String version, String releaseNotes, boolean ecruEnabled) {
        prefs.edit()
            .putString(KEY_PENDING_INSTALL_VERSION, version == null ? "" : version.trim())
            .putString(KEY_PENDING_INSTALL_RELEASE_NOTES, releaseNotes == null ? "" : releaseNotes.trim())
            .putBoolean(KEY_PENDING_INSTALL_ECRU_ENABLED, ecruEnabled)
            .apply();
    }

    /**
     * Acts only when the stored pending version equals the hard-coded version string. In that case
     * it copies the pending notes into the installed-notes keys and, in the same edit, removes the
     * pending group and every update key. Any other pending value, including "", leaves all keys
     * untouched.
     */
    public void promotePendingInstallIfCurrentVersion() {
        String pendingVersion = prefs.getString(KEY_PENDING_INSTALL_VERSION, "");
        if (!"8.4.0".equals(pendingVersion)) {
            return;
        }
        // The pending notes are read before the removals are applied, so the copy gets the value
        // that is still stored.
        prefs.edit()
            .putString(KEY_INSTALLED_NOTES_VERSION, pendingVersion)
            .putString(KEY_INSTALLED_RELEASE_NOTES, prefs.getString(KEY_PENDING_INSTALL_RELEASE_NOTES, ""))
            .remove(KEY_PENDING_INSTALL_VERSION)
            .remove(KEY_PENDING_INSTALL_RELEASE_NOTES)
            .remove(KEY_PENDING_INSTALL_ECRU_ENABLED)
            .remove(KEY_STATUS)
            .remove(KEY_VERSION)
            .remove(KEY_IMPORTANT)
            .remove(KEY_APK_NAME)
            .remove(KEY_APK_HASH)
            .remove(KEY_APK_URL)
            .remove(KEY_APK_SIZE)
            .remove(KEY_INFO_NAME)
            .remove(KEY_INFO_HASH)
            .remove(KEY_INFO_URL)
            .remove(KEY_INFO_SIZE)
            .remove(KEY_APK_DOWNLOAD_ID)
            .remove(KEY_INFO_DOWNLOAD_ID)
            .remove(KEY_APK_PATH)
            .remove(KEY_INFO_PATH)
            .remove(KEY_READY_RELEASE_NOTES)
            .apply();
    }

    /**
     * Returns the promoted notes only if they were recorded for the same hard-coded version.
     * Otherwise it returns "", which lets ReleaseNotesProvider fall back to the bundled asset.
     */
    public String loadInstalledReleaseNotes() {
        if (!"8.4.0".equals(prefs.getString(KEY_INSTALLED_NOTES_VERSION, ""))) {
            return "";
        }
        return prefs.getString(KEY_INSTALLED_RELEASE_NOTES, "");
    }

    /**
     * Makes two separate applies: the pending group is removed first, then the update keys. The
     * installed-notes keys survive both.
     */
    public void clearHostUpdateState() {
        prefs.edit()
            .remove(KEY_PENDING_INSTALL_VERSION)
            .remove(KEY_PENDING_INSTALL_RELEASE_NOTES)
            .remove(KEY_PENDING_INSTALL_ECRU_ENABLED)
            .apply();
        clearUpdateState();
    }

    /**
     * Removes every update key but neither the pending-install keys nor the installed-notes keys.
     * Afterwards loadState returns none().
     */
    public void clearUpdateState() {
        prefs.edit()
            .remove(KEY_STATUS)
            .remove(KEY_VERSION)
            .remove(KEY_IMPORTANT)
            .remove(KEY_APK_NAME)
            .remove(KEY_APK_HASH)
            .remove(KEY_APK_URL)
            .remove(KEY_APK_SIZE)
            .remove(KEY_INFO_NAME)
            .remove(KEY_INFO_HASH)
            .remove(KEY_INFO_URL)
            .remove(KEY_INFO_SIZE)
            .remove(KEY_APK_DOWNLOAD_ID)
            .remove(KEY_INFO_DOWNLOAD_ID)
            .remove(KEY_APK_PATH)
            .remove(KEY_INFO_PATH)
            .remove(KEY_READY_RELEASE_NOTES)
            .apply();
    }

    /**
     * A file is rebuilt only when both its name and its url are non-blank. A missing hash reads as
     * "" and a missing size as -1.
     */
    private AppUpdateFile loadFile(String nameKey, String hashKey, String urlKey, String sizeKey) {
        String name = prefs.getString(nameKey, "");
        String url = prefs.getString(urlKey, "");
        if (name == null || name.trim().isEmpty() || url == null || url.trim().isEmpty()) return null;
        return new AppUpdateFile(name, prefs.getString(hashKey, ""), url, prefs.getLong(sizeKey, -1L));
    }

    /**
     * A null file removes its four keys, so a later loadFile returns null instead of stale values
     * from an earlier update.
     */
    private void saveFile(SharedPreferences.Editor editor, AppUpdateFile file, String nameKey, String hashKey, String urlKey, String sizeKey) {
        if (file == null) {
            editor.remove(nameKey).remove(hashKey).remove(urlKey).remove(sizeKey);
            return;
        }
        editor.putString(nameKey, file.getName())
            .putString(hashKey, file.getHash())
            .putString(urlKey, file.getUrl())
            .putLong(sizeKey, file.getSize());
    }
}
