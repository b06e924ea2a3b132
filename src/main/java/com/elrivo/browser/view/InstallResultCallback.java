/*
 * Receives the installer's success flag and, instead of acting on the calling thread, posts an
 * InstallResultRunnable carrying this view and APK path to MyApp's main handler.
 */
package com.elrivo.browser.view;

import com.elrivo.browser.MyApp;
import com.elrivo.browser.listener.OnStateChangedListener;

class InstallResultCallback implements OnStateChangedListener {
    final InstallView installView;
    final String apkPath;

    InstallResultCallback(InstallView view, String apk) {
        installView = view;
        apkPath = apk;
    }

    @Override
    public void onStateChanged(boolean success) {
        MyApp.getMainHandler().post(new InstallResultRunnable(this,success));
    }
}
