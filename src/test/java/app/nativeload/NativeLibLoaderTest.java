/*
 * Calls ensureLoaded twice on one NativeLibLoader. The test passes when neither call throws.
 */
package app.nativeload;

import org.junit.Test;

/** Plain JUnit (no Robolectric): a native library loads once per JVM and class loader. */
public class NativeLibLoaderTest {
    @Test
    public void loadsLibconceal() throws Exception {
        NativeLibLoader loader = new NativeLibLoader();
        loader.ensureLoaded();
        loader.ensureLoaded();
    }
}
