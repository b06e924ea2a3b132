/*
 * Watches every global layout of an Activity's window and reports only changes between shown and
 * hidden. Each attach adds a listener that nothing here ever removes.
 */
package com.elrivo.browser.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard comes up or goes down. With adjustResize the keyboard shrinks the
 * content view; more than a quarter of the window's height gone counts as the keyboard shown.
 */
public class KeyboardWatcher {

    public static void attach(Activity activity, final KeyboardListener listener) {
        final View window = activity.getWindow().getDecorView();
        final View content = activity.findViewById(android.R.id.content);
        window.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so a first layout with the keyboard down reports nothing.
            private boolean shown = false;

            @Override
            public void onGlobalLayout() {
                int gone = window.getHeight() - content.getHeight();
                // For example, a window 1080 high with content 600 high gives 480 > 270, which
                // counts as shown. Content 1040 high gives 40, which counts as hidden.
                boolean nowShown = gone > window.getHeight() / 4;
                if (nowShown == shown) return;
                shown = nowShown;
                if (shown) {
                    listener.onKeyboardShown(gone);
                } else {
                    // The hidden report passes the gap that remains, not the keyboard's earlier
                    // height.
                    listener.onKeyboardHidden(gone);
                }
            }
        });
    }

    public interface KeyboardListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden(int height);
    }
}
