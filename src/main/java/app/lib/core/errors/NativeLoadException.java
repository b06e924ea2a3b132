/*
 * A checked exception that carries only the cause it was built with.
 */
package app.lib.core.errors;

/**
 * Thrown when a native library cannot be loaded; the cause is the loader's error.
 */
public class NativeLoadException extends Exception {
    public NativeLoadException(Throwable cause) {
        super(cause);
    }
}
