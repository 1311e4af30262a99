/*
 * Immutable description of one downloadable update file. The constructor turns null strings into
 * "" and trims the rest, so the getters never return null.
 */
package com.velnotra.switchpasspos.update;

public final class AppUpdateFile {

    private final String name;
    private final String hash;
    private final String url;
    private final long size;

    public AppUpdateFile(String name, String hash, String url, long size) {
        this.name = name == null ? "" : name.trim();
        this.hash = hash == null ? "" : hash.trim();
        this.url = url == null ? "" : url.trim();
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    /**
     * The URL is usable only if it is non-empty and not the literal "0"; " 0 " is trimmed to "0"
     * and rejected.
     */
    public boolean hasUsableUrl() {
        return !url.isEmpty() && !"0".equals(url);
    }
}
