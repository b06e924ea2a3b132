/*
 * A one-call callback that reports whether an operation succeeded, as ApkInstaller's install does.
 */
package com.elrivo.browser.listener;

public interface OnStateChangedListener {
    void onStateChanged(boolean success);
}
