package stubs;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native library loading, which Robolectric doesn't have: its
 * ApplicationInfo names no native library folder, and there are no Android .so files for the JVM.
 * Fresco.initialize calls SoLoader.init; here that puts SoLoader in its own test mode instead, so
 * Fresco sets up the rest for real. robolectric.properties registers it.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
        // Context and flags are ignored and nothing is loaded, where the real init sets up native
        // library lookup.
        SoLoader.setInTestMode();
    }
}
