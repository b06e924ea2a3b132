/*
 * Collects permission names, asks the Activity for the ones not yet granted and turns the system's
 * answer into one of two callback calls. requestPermissions and onRequestPermissionsResult share
 * requestCode. The first stores it only when a request is really sent, and the second answers only
 * results that carry it.
 */
package com.elrivo.browser.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the added permissions that are not granted yet and reports the outcome through the
 * callback.
 */
public class PermissionUtil {
    /**
     * Names pile up across requests until clearPermissions is called, and a repeated name is
     * checked and asked for twice.
     */
    private final List<String> permissions = new ArrayList<>();
    private PermissionCallback callback;
    /**
     * Stays -1 until a request goes out, so results that arrive before then are ignored unless -1
     * itself is passed.
     */
    private int requestCode = -1;

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void clearPermissions() {
        permissions.clear();
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    /**
     * With every added permission granted already, onPermissionGranted is called at once.
     */
    public void requestPermissions(Activity activity, int requestCode) {
        // With A already granted and B not, only B is asked for, and the result then holds B's
        // answer alone.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) callback.onPermissionGranted();
            return;
        }
        // An immediate grant above returns before this line, so the previous code stays in place.
        this.requestCode = requestCode;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Answers only the request made here: all granted -> onPermissionGranted, else (a cancelled
     * request too) onPermissionDenied.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (callback == null || requestCode != this.requestCode) return;
        if (grantResults.length == 0) {
            callback.onPermissionDenied();
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionDenied();
                return;
            }
        }
        callback.onPermissionGranted();
    }

    public interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
