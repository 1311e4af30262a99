/*
 * Runs an in-app self-update as a persisted state machine kept in AppUpdateStore. Host metadata
 * marks an update available, and startDownload queues the APK and an optional info file with the
 * system DownloadManager. refreshDownloadState polls those downloads and checks size, SHA-1,
 * package name and version code before marking the update ready, and startInstall then hands the
 * APK to the platform installer. Every stored change is followed by a broadcast limited to this
 * package, and while host updates are disabled by the brand setting, five of the public entry
 * points clear stored state instead of acting.
 */
package com.velnotra.switchpasspos.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.velnotra.switchpasspos.BrandCustomization;
import com.velnotra.switchpasspos.EcruServiceController;
import com.velnotra.switchpasspos.R;
import com.velnotra.switchpasspos.data.LocalDataSource;
import com.velnotra.switchpasspos.proxy.AarLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdateManager {
    /**
     * Listeners should reload AppUpdateStore when this arrives, because the broadcast carries no
     * extras.
     */
    public static final String ACTION_UPDATE_STATE_CHANGED = "com.velnotra.ecru.UPDATE_STATE_CHANGED";

    /**
     * Subfolder of the app-specific external Downloads directory; both targets are created here,
     * and cleanup later works from the paths the store saved.
     */
    private static final String UPDATE_DIR = "app-updates";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private AppUpdateManager() {
    }

    /**
     * A null metadata means there is no update: stored files and state are cleared unless a
     * download is running, and a running download is left to finish. An update that is already
     * ready with the same version and APK hash is kept as is, so the verified file survives
     * repeated polls. Any other change discards the running download or ready file and saves the
     * metadata as available. For example, a ready 8.5.0 followed by metadata for 8.6.0 is
     * cancelled, deleted and replaced by 8.6.0 marked available.
     */
    public static void applyHostMetadata(Context context, AppUpdateMetadata metadata) {
        AppUpdateStore store = AppUpdateStore.get(context);
        AppUpdateState currentState = store.loadState();
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            // Passing metadata != null forces a clear-and-log even when nothing is stored yet, so
            // ignored host metadata is still recorded.
            clearDisabledHostUpdateState(context, store, currentState, metadata != null);
            return;
        }
        if (metadata == null) {
            if (!currentState.isDownloading()) {
                deleteDownloadedFiles(currentState);
                store.clearUpdateState();
                notifyStateChanged(context);
            }
            return;
        }

        // Hashes are compared case-insensitively, so "AB12…" and "ab12…" count as the same APK.
        boolean sameVersionReady = currentState.isReadyToInstall()
                && metadata.getLatestVersion().equals(currentState.getLatestVersion())
                && currentState.getApkFile() != null
                && metadata.getApkFile().getHash().equalsIgnoreCase(currentState.getApkFile().getHash());
        if (sameVersionReady) {
            return;
        }

        // Both a running download and a finished file are dropped, so the new metadata never
        // inherits an APK from an older version.
        if (currentState.isDownloading() || currentState.isReadyToInstall()) {
            cancelDownloads(context, currentState);
            deleteDownloadedFiles(currentState);
        }

        store.saveAvailable(metadata);
        notifyStateChanged(context);
    }

    /**
     * Acts only from the available or failed states, so repeated taps while downloading or ready
     * do nothing. A missing or unusable APK URL, a directory that can't be created, a missing
     * DownloadManager or an exception while queuing each record the failed state. On success the
     * store keeps both download ids and both target paths for refreshDownloadState.
     */
    public static void startDownload(Context context) {
        AppUpdateStore store = AppUpdateStore.get(context);
        AppUpdateState state = store.loadState();
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            clearDisabledHostUpdateState(context, store, state, false);
            return;
        }
        if (!state.isAvailable() && !state.isFailed()) {
            return;
        }
        AppUpdateFile apkFile = state.getApkFile();
        if (apkFile == null || !apkFile.hasUsableUrl()) {
            store.saveFailed();
            notifyStateChanged(context);
            return;
        }

        // Removes files left by an earlier failed attempt before the same directory is reused.
        deleteDownloadedFiles(state);
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            store.saveFailed();
            notifyStateChanged(context);
            return;
        }

        // Names from the host are sanitized so they can't reach outside the update folder; for
        // example "../ecru v2.apk" becomes ".._ecru_v2.apk".
        File apkTarget = new File(dir, sanitizeFileName(apkFile.getName()));
        File infoTarget = state.getInfoFile() == null
                ? null
                : new File(dir, sanitizeFileName(state.getInfoFile().getName()));
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            store.saveFailed();
            notifyStateChanged(context);
            return;
        }

        try {
            long apkDownloadId = enqueue(downloadManager, apkFile, apkTarget,
                    context.getString(R.string.app_update_download_title, state.getLatestVersion()));
            // -1 marks that there is no info download; readers treat any id at or below 0 as
            // absent.
            long infoDownloadId = -1L;
            if (state.getInfoFile() != null && state.getInfoFile().hasUsableUrl()) {
                infoDownloadId = enqueue(downloadManager, state.getInfoFile(), infoTarget,
                        context.getString(R.string.app_update_info_download_title));
            }
            // The info path is stored whenever metadata lists an info file, even when no download
            // was queued for it; verification then finds it missing and only drops the release
            // notes.
            store.saveDownloading(
                    state,
                    apkDownloadId,
                    infoDownloadId,
                    apkTarget.getAbsolutePath(),
                    infoTarget == null ? "" : infoTarget.getAbsolutePath());
            notifyStateChanged(context);
        } catch (Exception e) {
            AarLogger.e("App update download enqueue failed", e);
            store.saveFailed();
            notifyStateChanged(context);
        }
    }

    /**
     * Does nothing unless a download is running. If either download has failed, both are cancelled
     * and the failure is stored. If either is still running, only a broadcast is sent so the UI
     * can show progress. Once both have finished, the files are verified: a pass stores the ready
     * state with its release notes, and a failure deletes the files and stores the failed state.
     */
    public static void refreshDownloadState(Context context) {
        AppUpdateStore store = AppUpdateStore.get(context);
        AppUpdateState state = store.loadState();
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            clearDisabledHostUpdateState(context, store, state, false);
            return;
        }
        if (!state.isDownloading()) {
            return;
        }

        DownloadState apkDownload = getDownloadState(context, state.getApkDownloadId());
        // When no info download exists it counts as finished, so the APK alone can complete the
        // update.
        DownloadState infoDownload = state.getInfoDownloadId() > 0L
                ? getDownloadState(context, state.getInfoDownloadId())
                : DownloadState.success();

        if (apkDownload.failed || infoDownload.failed) {
            cancelDownloads(context, state);
            store.saveFailed();
            notifyStateChanged(context);
            return;
        }
        if (!apkDownload.success || !infoDownload.success) {
            notifyStateChanged(context);
            return;
        }

        // Verification runs only here, at the change to ready; startInstall relies on the ready
        // status and does not check the files again.
        VerificationResult result = verifyReadyFiles(context, state);
        if (result.success) {
            store.saveReady(result.releaseNotes);
        } else {
            AarLogger.i("App update verification failed: " + result.message);
            deleteDownloadedFiles(state);
            store.saveFailed();
        }
        notifyStateChanged(context);
    }

    /**
     * Read-only query that changes nothing in the store; it returns true when either download is
     * paused waiting for Wi-Fi, a network or a retry.
     */
    public static boolean isDownloadWaitingForNetwork(Context context, AppUpdateState state) {
        if (state == null || !state.isDownloading()) {
            return false;
        }

        DownloadState apkDownload = getDownloadState(context, state.getApkDownloadId());
        DownloadState infoDownload = state.getInfoDownloadId() > 0L
                ? getDownloadState(context, state.getInfoDownloadId())
                : DownloadState.success();
        return apkDownload.waitingForNetwork || infoDownload.waitingForNetwork;
    }

    /**
     * Requires the ready state. Without install permission, it stores that status, opens the
     * settings page and returns, so the user has to call this again after granting. Before the
     * installer opens, it stores a pending install with the version, release notes and whether the
     * printing service was stopped, so it can be matched after the app restarts.
     */
    public static void startInstall(Activity activity, LocalDataSource localDataSource) {
        AppUpdateStore store = AppUpdateStore.get(activity);
        AppUpdateState state = store.loadState();
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            clearDisabledHostUpdateState(activity, store, state, false);
            Toast.makeText(activity, R.string.app_update_no_update_available, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!state.isReadyToInstall()) {
            Toast.makeText(activity, R.string.app_update_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!canRequestPackageInstalls(activity)) {
            store.saveInstallPermissionNeeded();
            openInstallPermissionSettings(activity);
            notifyStateChanged(activity);
            return;
        }
        // A state left waiting for permission on a previous attempt is set back to ready now that
        // permission is granted.
        if (AppUpdateState.STATUS_INSTALL_PERMISSION_NEEDED.equals(state.getStatus())) {
            store.saveReady(state.getReleaseNotes());
        }

        // The service is stopped only when printing is enabled for the brand and the service is
        // switched on locally.
        boolean stopEcru = BrandCustomization.isPrintingEnabled() && localDataSource.loadEcruServiceEnabled();
        store.savePendingInstall(state.getLatestVersion(), state.getReleaseNotes(), stopEcru);
        // The lambda uses the state loaded at the start of this method, including its APK path.
        Runnable openInstaller = () -> launchInstaller(activity, state);
        if (stopEcru) {
            // Stopping and verifying the service runs off the UI thread, and the installer is
            // posted back to the UI thread afterwards because launchInstaller may show a Toast.
            new Thread(() -> {
                EcruServiceController.stopServiceAndVerify(activity, "app_update_install");
                activity.runOnUiThread(openInstaller);
            }, "app-update-stop-ecru").start();
        } else {
            openInstaller.run();
        }
    }

    /**
     * Meant to run after the app starts. With host updates disabled it clears state; otherwise the
     * store's own version check decides what the pending install becomes.
     */
    public static void promoteInstalledUpdateIfNeeded(Context context) {
        AppUpdateStore store = AppUpdateStore.get(context);
        if (!BrandCustomization.shouldUpdateFromVelnoTraHost()) {
            clearDisabledHostUpdateState(context, store, store.loadState(), false);
            return;
        }
        store.promotePendingInstallIfCurrentVersion();
    }

    public static boolean canRequestPackageInstalls(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * When nothing is stored (a null state or STATUS_NONE) and there is no metadata to log, it
     * returns early, so repeated calls send no broadcasts. Otherwise it cancels running downloads,
     * deletes files, clears the host update state, logs and broadcasts.
     */
    private static void clearDisabledHostUpdateState(Context context, AppUpdateStore store, AppUpdateState state, boolean logMetadata) {
        boolean hadUpdateState = state != null && !AppUpdateState.STATUS_NONE.equals(state.getStatus());
        if (!hadUpdateState && !logMetadata) {
            return;
        }
        if (state != null && state.isDownloading()) {
            cancelDownloads(context, state);
        }
        deleteDownloadedFiles(state);
        store.clearHostUpdateState();
        AarLogger.i("App update metadata ignored: updateFromVelnoTraHost=false");
        notifyStateChanged(context);
    }

    /**
     * Deletes any leftover file at the target first, so the file at that path afterwards comes
     * only from this download. The returned id is what the store keeps for later status queries
     * and removal.
     */
    private static long enqueue(DownloadManager downloadManager, AppUpdateFile updateFile, File target, String title) {
        if (target.exists()) {
            // noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateFile.getUrl()))
                .setTitle(title)
                .setDescription(updateFile.getName())
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(target));
        return downloadManager.enqueue(request);
    }

    /**
     * Reduces one DownloadManager row to success, failed or in progress. An id at or below 0, a
     * missing service, a missing row or a query exception all count as failed, so a download
     * removed from outside the app ends the attempt. A download paused for Wi-Fi, a network or a
     * retry is in progress with waitingForNetwork set; pending, running and other pauses are in
     * progress without it.
     */
    private static DownloadState getDownloadState(Context context, long downloadId) {
        if (downloadId <= 0L) {
            return DownloadState.failed();
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            return DownloadState.failed();
        }
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return DownloadState.failed();
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                return DownloadState.success();
            }
            if (status == DownloadManager.STATUS_FAILED) {
                return DownloadState.failed();
            }
            boolean waitingForNetwork = status == DownloadManager.STATUS_PAUSED
                    && (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI
                    || reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK
                    || reason == DownloadManager.PAUSED_WAITING_TO_RETRY);
            return DownloadState.inProgress(waitingForNetwork);
        } catch (Exception e) {
            AarLogger.e("Unable to query app update download state", e);
            return DownloadState.failed();
        }
    }

    /**
     * The APK must pass. The info file is optional: if it fails its checks, only the release notes
     * are lost and the result is still a success with empty notes.
     */
    private static VerificationResult verifyReadyFiles(Context context, AppUpdateState state) {
        VerificationResult apkResult = verifyApk(context, state);
        if (!apkResult.success) {
            return apkResult;
        }
        String releaseNotes = "";
        if (state.getInfoFile() != null && !state.getInfoPath().isEmpty()) {
            VerificationResult infoResult = verifyGenericFile(state.getInfoPath(), state.getInfoFile());
            if (infoResult.success) {
                releaseNotes = readReleaseNotes(state.getInfoPath());
            } else {
                AarLogger.i("Optional update info.txt ignored: " + infoResult.message);
            }
        }
        return VerificationResult.success(releaseNotes);
    }

    /**
     * After the size and hash checks, it parses the archive and requires this app's package name
     * and a version code above 80400; for example, 80400 fails and 80401 passes. The code is read
     * from getLongVersionCode on API 28 and above, and from the older int field below that.
     */
    private static VerificationResult verifyApk(Context context, AppUpdateState state) {
        AppUpdateFile apkFile = state.getApkFile();
        VerificationResult generic = verifyGenericFile(state.getApkPath(), apkFile);
        if (!generic.success) {
            return generic;
        }

        PackageInfo downloadedInfo = context.getPackageManager().getPackageArchiveInfo(state.getApkPath(), 0);
        if (downloadedInfo == null) {
            return VerificationResult.failed("downloaded APK package info is unavailable");
        }
        if (!context.getPackageName().equals(downloadedInfo.packageName)) {
            return VerificationResult.failed("downloaded APK package mismatch: " + downloadedInfo.packageName);
        }
        long downloadedVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? downloadedInfo.getLongVersionCode()
                : downloadedInfo.versionCode;
        // The downloaded build must be newer than this build's version code.
        if (downloadedVersionCode <= 80400L) {
            return VerificationResult.failed("downloaded APK versionCode is not newer");
        }
        return VerificationResult.success("");
    }

    /**
     * Checks, in order: metadata is present, the file exists, the size matches when it is known,
     * the expected hash is 40 hex characters in any case, and the computed SHA-1 matches. Any read
     * error while hashing gives a failure, not an exception.
     */
    private static VerificationResult verifyGenericFile(String path, AppUpdateFile expectedFile) {
        if (expectedFile == null) {
            return VerificationResult.failed("expected file metadata is missing");
        }
        File file = new File(path == null ? "" : path);
        if (!file.exists() || !file.isFile()) {
            return VerificationResult.failed("downloaded file is missing");
        }
        // A negative expected size, which is -1 when the response omits it, skips the length
        // check.
        if (expectedFile.getSize() >= 0 && file.length() != expectedFile.getSize()) {
            return VerificationResult.failed("downloaded file size mismatch");
        }
        String expectedHash = expectedFile.getHash();
        if (expectedHash == null || !expectedHash.matches("(?i)[0-9a-f]{40}")) {
            return VerificationResult.failed("expected SHA1 hash is missing or invalid");
        }
        try {
            String actualHash = sha1(file);
            if (!expectedHash.equalsIgnoreCase(actualHash)) {
                return VerificationResult.failed("downloaded file SHA1 mismatch");
            }
            return VerificationResult.success("");
        } catch (Exception e) {
            return VerificationResult.failed("downloaded file SHA1 could not be calculated");
        }
    }

    /**
     * Takes either JSON or plain text. From JSON it returns "releaseNotes", or "ReleaseNotes" when
     * that key is missing, or "" when neither is present; text that is not JSON is returned whole
     * after trimming. For example, {"ReleaseNotes":" Fixes "} gives "Fixes". Read errors give "".
     */
    private static String readReleaseNotes(String path) {
        try {
            String content = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
            if (content.isEmpty()) {
                return "";
            }
            try {
                JSONObject object = new JSONObject(content);
                String releaseNotes = object.optString("releaseNotes", object.optString("ReleaseNotes", ""));
                return releaseNotes == null ? "" : releaseNotes.trim();
            } catch (Exception ignored) {
                return content;
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the file in 8 KB chunks and formats the 20-byte digest as 40 lowercase hex characters,
     * two per byte, matching the form that verifyGenericFile expects.
     */
    private static String sha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        byte[] buffer = new byte[8192];
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value));
        }
        return builder.toString();
    }

    /**
     * Shares the APK through the FileProvider authority "<package>.fileprovider" with a read
     * grant, since the installer can't open a file path directly. If that fails, it stores the
     * failed state, shows a Toast and broadcasts.
     */
    private static void launchInstaller(Activity activity, AppUpdateState state) {
        try {
            Uri apkUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    new File(state.getApkPath()));
            Intent installIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(apkUri, APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(installIntent);
        } catch (Exception e) {
            AarLogger.e("Unable to open APK installer", e);
            AppUpdateStore.get(activity).saveFailed();
            Toast.makeText(activity, R.string.app_update_install_open_failed, Toast.LENGTH_LONG).show();
            notifyStateChanged(activity);
        }
    }

    /**
     * Opens this app's unknown-sources settings page, and falls back to the general security
     * settings when no activity handles that page.
     */
    private static void openInstallPermissionSettings(Activity activity) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    .setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        }
    }

    /**
     * Removes both queued downloads from DownloadManager; ids at or below 0 are skipped, and a
     * null state or missing service does nothing.
     */
    private static void cancelDownloads(Context context, AppUpdateState state) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null || state == null) {
            return;
        }
        if (state.getApkDownloadId() > 0L) {
            downloadManager.remove(state.getApkDownloadId());
        }
        if (state.getInfoDownloadId() > 0L) {
            downloadManager.remove(state.getInfoDownloadId());
        }
    }

    /**
     * Blank paths are skipped and delete errors are swallowed, so cleanup never stops the caller's
     * state change.
     */
    private static void deleteDownloadedFiles(AppUpdateState state) {
        if (state == null) {
            return;
        }
        deleteFile(state.getApkPath());
        deleteFile(state.getInfoPath());
    }

    private static void deleteFile(String path) {
        if (path == null || path.trim().isEmpty()) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                // noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces every character outside letters, digits, '.', '_' and '-' one for one, so the
     * result is empty only when the input is null or empty, and then "update.bin" is used.
     */
    private static String sanitizeFileName(String value) {
        String cleaned = value == null ? "" : value.replaceAll("[^A-Za-z0-9._-]", "_");
        return cleaned.isEmpty() ? "update.bin" : cleaned;
    }

    /**
     * setPackage keeps the broadcast within this app's own receivers.
     */
    private static void notifyStateChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION_UPDATE_STATE_CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * At most one of success and failed is true, and neither means the download is still running;
     * waitingForNetwork is set only in the running case.
     */
    private static final class DownloadState {
        private final boolean success;
        private final boolean failed;
        private final boolean waitingForNetwork;

        private DownloadState(boolean success, boolean failed, boolean waitingForNetwork) {
            this.success = success;
            this.failed = failed;
            this.waitingForNetwork = waitingForNetwork;
        }

        static DownloadState success() {
            return new DownloadState(true, false, false);
        }

        static DownloadState failed() {
            return new DownloadState(false, true, false);
        }

        static DownloadState inProgress(boolean waitingForNetwork) {
            return new DownloadState(false, false, waitingForNetwork);
        }
    }

    /**
     * message is filled only on failure and is used for logging; releaseNotes is filled only on
     * success. Null values are stored as "".
     */
    private static final class VerificationResult {
        private final boolean success;
        private final String message;
        private final String releaseNotes;

        private VerificationResult(boolean success, String message, String releaseNotes) {
            this.success = success;
            this.message = message == null ? "" : message;
            this.releaseNotes = releaseNotes == null ? "" : releaseNotes;
        }

        static VerificationResult success(String releaseNotes) {
            return new VerificationResult(true, "", releaseNotes);
        }

        static VerificationResult failed(String message) {
            return new VerificationResult(false, message, "");
        }
    }
}
