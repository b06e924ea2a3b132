/*
 * Applies an install outcome to its InstallView: success shows a toast and reports true, while
 * failure reports false and then opens the install intent for the same APK file.
 */
package com.elrivo.browser.view;

import android.widget.Toast;

import com.elrivo.browser.R;
import com.elrivo.browser.util.ApkInstaller;

import java.io.File;

class InstallResultRunnable implements Runnable {
    final InstallResultCallback callback;
    final boolean success;

    InstallResultRunnable(InstallResultCallback callback, boolean success) {
        this.callback = callback;
        this.success = success;
    }

    @Override
    public void run() {
        if (success) {
            Toast.makeText(callback.installView.getContext(),R.string.tip_install_succ,Toast.LENGTH_SHORT).show();
            if (callback.installView.statusListener != null) {
                callback.installView.statusListener.onInstallResult(callback.installView,true,callback.apkPath);
            }
        }else {
            if (callback.installView.statusListener != null) {
                callback.installView.statusListener.onInstallResult(callback.installView,false,callback.apkPath);
            }
            // The listener runs first, so a listener such as DownloadView has already removed the
            // row when the intent opens.
            ApkInstaller.openInstallIntent(callback.installView.getContext(), new File(callback.apkPath));
        }
    }
}
