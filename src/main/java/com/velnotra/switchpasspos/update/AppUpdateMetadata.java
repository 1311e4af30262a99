/*
 * Turns a host action response into update metadata, or null when there is no usable update. The
 * reported version must be newer than 8.4.0, and the response's checkFiles commands are scanned
 * for an APK and an optional info.txt. Legacy download URLs are rewritten through a fixed rule
 * table keyed by API base URL, and the important flag comes from the response or from a
 * major-version jump. The version comparison helpers are public so callers can reuse them.
 */
package com.velnotra.switchpasspos.update;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppUpdateMetadata {
    private final String latestVersion;
    private final boolean important;
    private final AppUpdateFile apkFile;
    private final AppUpdateFile infoFile;

    private AppUpdateMetadata(String latestVersion,
                              boolean important,
                              AppUpdateFile apkFile,
                              AppUpdateFile infoFile) {
        this.latestVersion = latestVersion == null ? "" : latestVersion.trim();
        this.important = important;
        this.apkFile = apkFile;
        this.infoFile = infoFile;
    }

    /**
     * Returns null for a null response, a version that isn't newer, or no APK candidate. Across
     * all commands, the first matching file of each kind is kept. File fields missing from the
     * response default to "", and the size defaults to -1, which later disables the size check.
     */
    public static AppUpdateMetadata fromActionResponse(JSONObject response) {
        if (response == null) {
            return null;
        }

        String latestVersion = response.optString("latestAppVersion", "").trim();
        if (!isNewerVersion(latestVersion, "8.4.0")) {
            return null;
        }

        AppUpdateFile apkFile = null;
        AppUpdateFile infoFile = null;

        JSONArray commands = response.optJSONArray("commands");
        if (commands != null) {
            for (int commandIndex = 0; commandIndex < commands.length(); commandIndex++) {
                JSONObject command = commands.optJSONObject(commandIndex);
                if (command == null || !"checkFiles".equalsIgnoreCase(command.optString("cmd", ""))) {
                    continue;
                }
                JSONArray files = command.optJSONArray("files");
                if (files == null) {
                    continue;
                }
                for (int fileIndex = 0; fileIndex < files.length(); fileIndex++) {
                    JSONObject fileObject = files.optJSONObject(fileIndex);
                    if (fileObject == null) {
                        continue;
                    }
                    AppUpdateFile file = new AppUpdateFile(
                            fileObject.optString("name", ""),
                            fileObject.optString("hash", ""),
                            normalizeDownloadUrl(fileObject.optString("url", "")),
                            fileObject.optLong("size", -1L));
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    // Matched case-insensitively, so "INFO.TXT" counts; an info file without a
                    // usable URL is skipped and a later entry can still be taken.
                    if (infoFile == null && "info.txt".equals(lowerName) && file.hasUsableUrl()) {
                        infoFile = file;
                    }
                    if (apkFile == null && isApkCandidate(file)) {
                        apkFile = file;
                    }
                }
            }
        }

        if (apkFile == null) {
            return null;
        }

        // An explicit "important" value wins; without one, only a higher major version counts. For
        // example, "9.0.1" is important and "8.9.0" is not.
        boolean important = response.has("important")
                ? response.optBoolean("important", isHigherMajorVersion(latestVersion, "8.4.0"))
                : isHigherMajorVersion(latestVersion, "8.4.0");
        return new AppUpdateMetadata(latestVersion, important, apkFile, infoFile);
    }

    /**
     * The base URL is fixed, so only the rule whose apiBaseUrl equals it can apply. A URL starting
     * with that rule's legacy prefix keeps its remainder but gets the HTTPS prefix, so
     * legacyPrefix + "ecru.apk" becomes httpsPrefix + "ecru.apk"; every other URL is returned
     * trimmed.
     */
    private static String normalizeDownloadUrl(String value) {
        String url = value == null ? "" : value.trim();
        String apiBaseUrl = normalizeApiBaseUrl("https://api.pos-vendor.example");
        for (DownloadRewriteRule rule : TEMPORARY_DOWNLOAD_REWRITE_RULES) {
            if (apiBaseUrl.equals(rule.apiBaseUrl) && url.startsWith(rule.legacyPrefix)) {
                return rule.httpsPrefix + url.substring(rule.legacyPrefix.length());
            }
        }
        return url;
    }

    /**
     * Lowercases the value and strips all trailing slashes, so the comparison ignores case and a
     * trailing "/" or "//".
     */
    private static String normalizeApiBaseUrl(String value) {
        String apiBaseUrl = value == null ? "" : value.trim().toLowerCase(Locale.US);
        while (apiBaseUrl.endsWith("/")) {
            apiBaseUrl = apiBaseUrl.substring(0, apiBaseUrl.length() - 1);
        }
        return apiBaseUrl;
    }

    /**
     * Needs a usable URL and a name, in any case, that ends in ".apk" and contains "ecru".
     */
    private static boolean isApkCandidate(AppUpdateFile file) {
        if (file == null || !file.hasUsableUrl()) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".apk") && name.contains("ecru");
    }

    /**
     * Compares the parts as numbers from left to right, treating missing parts as 0. For example,
     * "8.4" against "8.4.0" is equal and returns false, while "8.10.0" against "8.4.0" returns
     * true because 10 > 4.
     */
    public static boolean isNewerVersion(String remoteVersion, String currentVersion) {
        int[] remote = parseVersion(remoteVersion);
        int[] current = parseVersion(currentVersion);
        int count = Math.max(remote.length, current.length);
        for (int index = 0; index < count; index++) {
            int remotePart = index < remote.length ? remote[index] : 0;
            int currentPart = index < current.length ? current[index] : 0;
            if (remotePart > currentPart) {
                return true;
            }
            if (remotePart < currentPart) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only the first part is compared, and an empty version counts as major 0.
     */
    public static boolean isHigherMajorVersion(String remoteVersion, String currentVersion) {
        int[] remote = parseVersion(remoteVersion);
        int[] current = parseVersion(currentVersion);
        int remoteMajor = remote.length == 0 ? 0 : remote[0];
        int currentMajor = current.length == 0 ? 0 : current[0];
        return remoteMajor > currentMajor;
    }

    /**
     * Each dot-separated part is cut at its first non-digit, so "4b" gives 4. A part that starts
     * with a letter, such as "rc1", or that overflows int becomes 0. A null or blank version gives
     * an empty array.
     */
    private static int[] parseVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return new int[0];
        }
        String[] parts = version.trim().split("\\.");
        int[] values = new int[parts.length];
        for (int index = 0; index < parts.length; index++) {
            try {
                values[index] = Integer.parseInt(parts[index].replaceAll("[^0-9].*$", ""));
            } catch (Exception ignored) {
                values[index] = 0;
            }
        }
        return values;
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

    // Per API host: legacy plain-HTTP download prefix and its HTTPS replacement.
    private static final DownloadRewriteRule[] TEMPORARY_DOWNLOAD_REWRITE_RULES = {
            new DownloadRewriteRule(
                    "https://testapi.pos-vendor.example",
                    "http://203.0.113.10:50010/download/",
                    "https://testfiles.pos-vendor.example/download/"
            ),
            new DownloadRewriteRule(
                    "https://api.pos-vendor.example",
                    "http://203.0.113.11:50010/download/",
                    "https://files.pos-vendor.example/download/"
            ),
            new DownloadRewriteRule(
                    "https://api.loyalty-client.example",
                    "http://203.0.113.12:50010/download/",
                    "https://files.loyalty-client.example/download/"
            ),
            new DownloadRewriteRule(
                    "https://api.retail-client.example",
                    "http://203.0.113.13:50010/download/",
                    "https://files.retail-client.example/download/"
            ),
            new DownloadRewriteRule(
                    "https://testapi.retail-client.example",
                    "http://203.0.113.14:50010/download/",
                    "https://testfiles.retail-client.example/download/"
            )
    };

    /**
     * Holds one rule as plain data. apiBaseUrl must already be lowercase with no trailing slash,
     * or it can never equal the normalized base URL.
     */
    private static final class DownloadRewriteRule {
        private final String apiBaseUrl;
        private final String legacyPrefix;
        private final String httpsPrefix;

        private DownloadRewriteRule(String apiBaseUrl, String legacyPrefix, String httpsPrefix) {
            this.apiBaseUrl = apiBaseUrl;
            this.legacyPrefix = legacyPrefix;
            this.httpsPrefix = httpsPrefix;
        }
    }
}
