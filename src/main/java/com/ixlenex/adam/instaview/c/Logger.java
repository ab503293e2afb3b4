/*
 * Static logging front: each level has a one-argument form that supplies the default tag and a
 * tagged form that does the enabled check and the Log call. The flag is static, so it applies to
 * the whole process.
 */
package com.ixlenex.adam.instaview.c;

import android.util.Log;

/**
 * The app's log over android.util.Log, under the tag "InstaView" unless one is given. Nothing is
 * logged while it is disabled.
 */
public class Logger {
    private static final String TAG = "InstaView";
    /**
     * Starts true; after setEnabled(false), every later call is silent, tagged ones included.
     */
    private static boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            // Log refuses a null message.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void error(String msg) {
        errorWithTag(TAG, msg);
    }

    public static void errorWithTag(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
