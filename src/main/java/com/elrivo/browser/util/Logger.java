/*
 * Holds a log on/off flag that refreshEnabled reloads from Prefs, so Prefs must be initialized
 * first.
 */
package com.elrivo.browser.util;

/**
 * The app's log switch, read from Prefs ("log_enabled", off by default).
 */
public class Logger {
    private static boolean enabled = false;

    public static void refreshEnabled() {
        enabled = (Boolean) Prefs.getWithDefault("log_enabled", false);
    }
}
