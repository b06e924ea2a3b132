/*
 * Static guards that throw IOException or IllegalStateException with the given message when a
 * condition is false.
 */
package app.nativeload;

import java.io.IOException;

public class Preconditions {
    public static void checkIo(boolean success, String msg) throws IOException {
        if (!success) {
            throw new IOException(msg);
        }
    }

    public static void checkState(boolean success, String msg) {
        if (!success) {
            throw new IllegalStateException(msg);
        }
    }
}
