/*
 * Picks the release notes to show for the running app. Notes promoted by AppUpdateStore after an
 * update install come first, and otherwise the notes bundled as an asset are used. The asset may
 * be a JSON object or plain text.
 */
package com.velnotra.switchpasspos.update;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class ReleaseNotesProvider {
    private static final String BUNDLED_RELEASE_NOTES_ASSET = "release_notes.txt";

    private ReleaseNotesProvider() {
    }

    public static String loadCurrentReleaseNotes(Context context) {
        String installedNotes = AppUpdateStore.get(context).loadInstalledReleaseNotes().trim();
        if (!installedNotes.isEmpty()) return installedNotes;
        return loadBundledReleaseNotes(context);
    }

    /**
     * If the asset cannot be opened or read, the result is "". Text that does not parse as a JSON
     * object is returned as it is. For example, {"ReleaseNotes":"Fixes"} gives "Fixes", and a JSON
     * object with neither key gives "".
     */
    private static String loadBundledReleaseNotes(Context context) {
        try (InputStream input = context.getAssets().open(BUNDLED_RELEASE_NOTES_ASSET)) {
            String raw = readUtf8(input).trim();
            if (raw.isEmpty()) return "";
            try {
                JSONObject object = new JSONObject(raw);
                String value = object.optString("releaseNotes", object.optString("ReleaseNotes", ""));
                return value == null ? "" : value.trim();
            } catch (Exception ignored) {
                return raw;
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Copies the stream in 4 KB chunks until read returns -1, then decodes all the bytes once as
     * UTF-8, so a multi-byte character split across two chunks stays intact.
     */
    private static String readUtf8(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
