package stubs.android;

import android.app.DownloadManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stands in for Android's download service, which Robolectric's DownloadManager only records:
 * each enqueued request's URI is fetched on a thread of its own into the request's destination
 * file, and the request then reads as successful, or failed when the fetch fails or the server
 * answers other than 2xx (until then it is running). Registered for every Robolectric run in
 * robolectric.properties.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadFetcher extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            // Android's download ids are row ids, from 1; Robolectric counts from 0 after a reset.
            id = super.enqueue(request);
        }
        ShadowRequest shadow = Shadow.extract(request);
        shadow.setStatus(DownloadManager.STATUS_RUNNING);
        Thread fetch = new Thread(() -> fetch(shadow), "download-" + id);
        fetch.setDaemon(true);
        fetch.start();
        return id;
    }

    private static void fetch(ShadowRequest request) {
        Uri uri = request.getUri();
        File target = new File(request.getDestination().getPath());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                request.setStatus(DownloadManager.STATUS_FAILED);
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setTotalSize(target.length());
            request.setBytesSoFar(target.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
