/*
 * Loads the listed native libraries at most once per loader and lets callers require them through
 * ensureLoaded. loadLibraries keeps the result of its first run in loaded and stores any
 * UnsatisfiedLinkError in loadError. ensureLoaded turns a false result into a NativeLoadException
 * that wraps that error.
 */
package app.nativeload;

import app.lib.core.errors.NativeLoadException;

import java.util.ArrayList;

public class NativeLibLoader implements NativeLoadable {
    private static final ArrayList<String> LIBRARIES = new ArrayList<String>() {
        {
            add("conceal");
        }
    };
    private boolean firstAttempt = true;
    private boolean loaded = false;
    private volatile UnsatisfiedLinkError loadError = null;

    /*
     * Loads the native libraries on the first call; later calls return the result
     * of that first attempt.
     */
    private synchronized boolean loadLibraries() {
        if (!firstAttempt) {
            return loaded;
        }

        try {
            for (String lib : LIBRARIES) {
                System.loadLibrary(lib);
            }
            loaded = true;
        } catch (final UnsatisfiedLinkError e) {
            loadError = e;
            loaded = false;
        }

        // Set after success and after failure alike, so a failed load is never retried and every
        // later call gets the cached false.
        firstAttempt = false;
        return loaded;
    }

    @Override
    public synchronized void ensureLoaded() throws NativeLoadException {
        if (!loadLibraries()) {
            throw new NativeLoadException(loadError);
        }
    }
}
