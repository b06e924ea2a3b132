/*
 * Contract for objects that must make native code available, or throw NativeLoadException.
 */
package app.nativeload;

import app.lib.core.errors.NativeLoadException;

public interface NativeLoadable {
    void ensureLoaded() throws NativeLoadException;
}
