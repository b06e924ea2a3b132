/*
 * Installs a downloaded APK in one of two ways. install writes the APK into a PackageInstaller
 * session itself and waits for the system's verdict. openInstallIntent instead passes the APK to
 * the system's install screen for the user to confirm. install reports through the listener either
 * at once on the caller's thread, when a step throws, or later on the main looper, when the
 * session finishes.
 */
package com.elrivo.browser.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.elrivo.browser.listener.OnStateChangedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    /**
     * Writes the APK into a PackageInstaller session and commits it. The outcome that the system
     * reports for the session reaches the listener; an error on the way reports false.
     */
    public static void install(Context context, String packageName, String apkPath, final OnStateChangedListener listener) {
        try {
            final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(packageName);
            // The session id ties together the write, the commit, the PendingIntent and the
            // finished callback.
            final int sessionId = installer.createSession(params);
            File apk = new File(apkPath);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // fsync makes the written bytes durable before the commit uses them.
                session.fsync(out);
            }
            Intent intent = new Intent(context.getPackageName() + ".INSTALL_RESULT");
            // Using sessionId as the request code keeps each session's PendingIntent distinct,
            // rather than reusing one for another install.
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_IMMUTABLE);
            session.commit(pending.getIntentSender());
            session.close();
            // The system installs after the commit and reports on this (main) looper, so the
            // callback registered here hears the outcome for this session.
            installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int id) {
                }

                @Override
                public void onBadgingChanged(int id) {
                }

                @Override
                public void onActiveChanged(int id, boolean active) {
                }

                @Override
                public void onProgressChanged(int id, float progress) {
                }

                @Override
                public void onFinished(int id, boolean success) {
                    // The callback hears about every session of this installer, so other ids are
                    // ignored.
                    if (id != sessionId) return;
                    // Unregistering before reporting leaves at most one report per install.
                    installer.unregisterSessionCallback(this);
                    listener.onStateChanged(success);
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception ex) {
            ex.printStackTrace();
            // This report arrives synchronously, on the caller's thread.
            listener.onStateChanged(false);
        }
    }

    /**
     * Hands the APK to the system's install screen through the app's FileProvider.
     */
    public static void openInstallIntent(Context context, File apk) {
        try {
            // The authority must match a FileProvider declared with a path that covers the APK's
            // folder. Otherwise getUriForFile throws and nothing opens.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, APK_MIME_TYPE);
            // The read grant lets the install screen open the content uri. NEW_TASK is needed
            // because the context may be an application context rather than an Activity.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            // A failure here, such as no activity able to handle the intent, is only printed.
            ex.printStackTrace();
        }
    }
}
