/*
 * Resolves the download folder once in init and hands it out afterwards. getDownloadDir returns
 * null until init has run.
 */
package com.elrivo.browser.manager;

import android.content.Context;

import java.io.File;

/**
 * Knows the folder that downloads go to: the app's external "download" files folder, or its
 * internal files folder when there is no external storage.
 */
public class StorageManager {
    private static final StorageManager instance = new StorageManager();
    private File downloadDir;

    public static StorageManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        downloadDir = context.getExternalFilesDir("download");
        if (downloadDir == null) {
            downloadDir = context.getFilesDir();
        }
        // Creates the folder when it is missing and leaves an existing one as it is.
        downloadDir.mkdirs();
    }

    public File getDownloadDir() {
        return downloadDir;
    }
}
