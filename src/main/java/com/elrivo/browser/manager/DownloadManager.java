/*
 * One shared downloader. download queues fetch on MyApp's executor, and fetch streams the response
 * into a file in StorageManager's folder while posting DownloadInfo reports to the main handler. A
 * caller sees some PROGRESS reports followed by one DONE or FAILED. getDownloadDir is read on
 * every download, so StorageManager.init has to run first.
 */
package com.elrivo.browser.manager;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elrivo.browser.MyApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches files over HTTP on MyApp's executor into StorageManager's folder and reports each step
 * on the main thread.
 */
public class DownloadManager {
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;
    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    /** Nothing to set up: files go to StorageManager's folder, so the context is not kept. */
    public void init(Context context, Runnable onReady) {
        // Calls onReady at once, on the caller's thread.
        onReady.run();
    }

    public void download(final String url, final DownloadCallback callback) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                fetch(url, callback);
            }
        });
    }

    private void fetch(String url, DownloadCallback callback) {
        HttpURLConnection connection = null;
        try {
            String name = Uri.parse(url).getLastPathSegment();
            // The url's last path segment names the file, so two downloads with the same name
            // write the same file and the later one truncates the earlier. A url with no path
            // segment falls back to the fixed name.
            File file = new File(StorageManager.getInstance().getDownloadDir(), TextUtils.isEmpty(name) ? "temp.apk" : name);
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Any status outside 2xx goes to the FAILED report through the catch below, before the
            // file is opened.
            if (code < 200 || code >= 300) {
                throw new IllegalStateException("HTTP " + code + " for " + url);
            }
            // This is -1 when the server sends no length. In that case every chunk is reported,
            // with percent -1.
            int total = connection.getContentLength();
            int progress = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With a known length, one report per whole percent.
                    int percent = total > 0 ? (int) (progress * 100L / total) : -1;
                    if (total <= 0 || percent != lastPercent) {
                        lastPercent = percent;
                        post(callback, new DownloadInfo(STATUS_PROGRESS, url, null, total, progress));
                    }
                }
            }
            // Sent after try-with-resources has closed the file, so the path names a complete
            // file.
            post(callback, new DownloadInfo(STATUS_DONE, url, file.getAbsolutePath(), total, progress));
        } catch (Exception ex) {
            Log.w("DownloadManager", "download failed: " + url, ex);
            // A failure report carries no path and zero counts, whatever had been read before.
            post(callback, new DownloadInfo(STATUS_FAILED, url, null, 0, 0));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void post(final DownloadCallback callback, final DownloadInfo info) {
        // Every report goes through the main handler, so callbacks run on the main thread in the
        // order they were posted.
        MyApp.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onUpdate(info);
            }
        });
    }

    public interface DownloadCallback {
        void onUpdate(DownloadInfo info);
    }

    /**
     * An immutable snapshot of one report. path is set only on DONE.
     */
    public static class DownloadInfo {
        private final int status;
        private final String url;
        private final String path;
        private final int total;
        private final int progress;

        DownloadInfo(int status, String url, String path, int total, int progress) {
            this.status = status;
            this.url = url;
            this.path = path;
            this.total = total;
            this.progress = progress;
        }

        public int getStatus() {
            return status;
        }

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }

        public int getTotal() {
            return total;
        }

        public int getProgress() {
            return progress;
        }
    }
}
