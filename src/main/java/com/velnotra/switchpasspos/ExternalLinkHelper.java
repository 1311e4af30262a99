/*
 * Web addresses typed loosely are turned into full URLs, opened with an ACTION_VIEW intent, and
 * shown with the scheme stripped for display. Null or blank input becomes empty. openUrl shows a
 * generic error toast instead of throwing when the URL is empty or when starting the activity
 * throws.
 */
package com.velnotra.switchpasspos;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.velnotra.switchpasspos.proxy.AarLogger;

public final class ExternalLinkHelper {

    private ExternalLinkHelper() {
    }

    public static String displayText(String rawUrl) {
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) {
            return "";
        }
        return url.replaceFirst("^https?://", "");
    }

    public static void openUrl(Context context, String rawUrl) {
        if (context == null) {
            return;
        }
        String url = normalizeUrl(rawUrl);
        if (url.isEmpty()) {
            AarLogger.i("External link skipped: empty URL");
            Toast.makeText(context, R.string.unexpected_error_see_logs, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            AarLogger.e("External link open failed: " + url, AarLogger.unwrap(e));
            Toast.makeText(context, R.string.unexpected_error_see_logs, Toast.LENGTH_SHORT).show();
        }
    }

    private static String normalizeUrl(String rawUrl) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isEmpty()) {
            return "";
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        return url;
    }
}
