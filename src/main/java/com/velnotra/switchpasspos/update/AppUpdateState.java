/*
 * Holds one immutable snapshot of the app-update workflow: a status string plus the target
 * version, importance flag, APK and info file descriptors, download ids, local file paths and
 * release notes. The constructor normalizes its input. A null or blank status becomes STATUS_NONE,
 * and null strings become empty, trimmed values, so readers never need null checks on the strings;
 * the two file descriptors can still be null. The is* helpers turn the status into yes/no checks,
 * and none() gives the idle state.
 */
package com.velnotra.switchpasspos.update;

public final class AppUpdateState {
    public static final String STATUS_NONE = "none";
    public static final String STATUS_AVAILABLE = "available";
    public static final String STATUS_DOWNLOADING = "downloading";
    public static final String STATUS_READY = "ready";
    public static final String STATUS_INSTALL_PERMISSION_NEEDED = "install_permission_needed";
    public static final String STATUS_FAILED = "failed";

    private final String status;
    private final String latestVersion;
    private final boolean important;
    private final AppUpdateFile apkFile;
    private final AppUpdateFile infoFile;
    /**
     * Download ids use -1 to mean no download is in progress, as none() and AppUpdateStore write
     * it.
     */
    private final long apkDownloadId;
    private final long infoDownloadId;
    private final String apkPath;
    private final String infoPath;
    private final String releaseNotes;

    /**
     * Only code in this package can build a state. A status such as "  " falls back to
     * STATUS_NONE, while the four string fields are trimmed and null becomes "".
     */
    AppUpdateState(
        String status,
        String latestVersion,
        boolean important,
        AppUpdateFile apkFile,
        AppUpdateFile infoFile,
        long apkDownloadId,
        long infoDownloadId,
        String apkPath,
        String infoPath,
        String releaseNotes
    ) {
        this.status = status == null || status.trim().isEmpty() ? STATUS_NONE : status;
        this.latestVersion = latestVersion == null ? "" : latestVersion.trim();
        this.important = important;
        this.apkFile = apkFile;
        this.infoFile = infoFile;
        this.apkDownloadId = apkDownloadId;
        this.infoDownloadId = infoDownloadId;
        this.apkPath = apkPath == null ? "" : apkPath.trim();
        this.infoPath = infoPath == null ? "" : infoPath.trim();
        this.releaseNotes = releaseNotes == null ? "" : releaseNotes.trim();
    }

    public static AppUpdateState none() {
        // Both ids are -1 and both file descriptors are null, so nothing here points at a download
        // or a file.
        return new AppUpdateState(STATUS_NONE, "", false, null, null, -1L, -1L, "", "", "");
    }

    public String getStatus() {
        return status;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public boolean isImportant() {
        return important;
    }

    public AppUpdateFile getApkFile() {
        return apkFile;
    }

    public AppUpdateFile getInfoFile() {
        return infoFile;
    }

    public long getApkDownloadId() {
        return apkDownloadId;
    }

    public long getInfoDownloadId() {
        return infoDownloadId;
    }

    public String getApkPath() {
        return apkPath;
    }

    public String getInfoPath() {
        return infoPath;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public boolean isAvailable() {
        return STATUS_AVAILABLE.equals(status);
    }

    public boolean isDownloading() {
        return STATUS_DOWNLOADING.equals(status);
    }

    /**
     * Both ready and install_permission_needed count as downloaded.
     * AppUpdateStore.saveInstallPermissionNeeded changes only the status, so the paths and notes
     * from the ready step are still present.
     */
    public boolean isReadyToInstall() {
        return STATUS_READY.equals(status) || STATUS_INSTALL_PERMISSION_NEEDED.equals(status);
    }

    public boolean isFailed() {
        return STATUS_FAILED.equals(status);
    }
}
