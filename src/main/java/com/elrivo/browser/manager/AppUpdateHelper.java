/*
 * Checks for an app update and applies it in the background. checkUpdate reads the server's JSON
 * on MyApp's executor and compares its versionCode with the installed one. When the server's is
 * higher, DownloadManager fetches the APK, and its DONE report leads to a PackageInstaller session
 * through ApkInstaller. A failed install opens the system install screen instead. The listening
 * flag is shared by every callback, so stopListening cuts them all off.
 */
package com.elrivo.browser.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elrivo.browser.MyApp;
import com.elrivo.browser.R;
import com.elrivo.browser.listener.OnStateChangedListener;
import com.elrivo.browser.util.ApkInstaller;
import com.elrivo.browser.util.Prefs;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the update server (the address in Prefs "update_url", else the string resource) for the
 * newest version, {"versionCode": n, "url": "..."}, and downloads and installs a newer one.
 * Failures end quietly in the log.
 */
public class AppUpdateHelper {
    private static final String TAG = "AppUpdateHelper";
    /**
     * Volatile because stopListening may run on a different thread from the callbacks that read
     * the flag.
     */
    private volatile boolean listening = true;
    private Context context;

    public void checkUpdate(Activity activity) {
        // The application context is kept instead of the Activity, because the work it serves can
        // run on after the Activity is gone.
        context = activity.getApplicationContext();
        final String address = (String) Prefs.getWithDefault("update_url", context.getString(R.string.update_url));
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject info = new JSONObject(read(address));
                    int versionCode = info.getInt("versionCode");
                    String url = info.getString("url");
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // Equal codes count as current: a server code of 12 with 12 installed stops
                    // here, while 13 goes on to the download.
                    if (versionCode <= installed) {
                        Log.i(TAG, "no newer version than " + installed);
                        return;
                    }
                    DownloadManager.getInstance().download(url, new DownloadManager.DownloadCallback() {
                        @Override
                        public void onUpdate(DownloadManager.DownloadInfo info) {
                            // DownloadManager delivers this on the main thread. Progress reports
                            // fall through with nothing done.
                            if (!listening) return;
                            if (info.getStatus() == DownloadManager.STATUS_DONE) {
                                install(info.getPath());
                            } else if (info.getStatus() == DownloadManager.STATUS_FAILED) {
                                Log.w(TAG, "update download failed: " + info.getUrl());
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.w(TAG, "update check failed at " + address, ex);
                }
            }
        });
    }

    private void install(final String path) {
        ApkInstaller.install(context, context.getPackageName(), path, new OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean success) {
                // A successful session needs nothing more. Only a failure falls back to the manual
                // install screen, and only while the helper is still listening.
                if (listening && !success) ApkInstaller.openInstallIntent(context, new File(path));
            }
        });
    }

    private static String read(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes the whole body a single token. An empty body makes next()
            // throw, and the caller's catch logs that.
            return scanner.useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }

    /** After this, nothing that is still running reaches this helper's callbacks. */
    public void stopListening() {
        listening = false;
    }
}
