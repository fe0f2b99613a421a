package com.mivalio.utility;

import com.mivalio.appdata.Config;

/**
 * Logcat output for non-release builds only. A null message is written as "null" rather than
 * making android.util.Log throw.
 */
public class Log {

    public static void e(String tag, String message) {
        // The release check happens inside the call, so the caller still builds the message text
        // in release builds.
        if (!Config.isRelease()) {
            android.util.Log.e(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (!Config.isRelease()) {
            android.util.Log.i(tag, String.valueOf(message));
        }
    }

    public static void d(String tag, String message) {
        if (!Config.isRelease()) {
            android.util.Log.d(tag, String.valueOf(message));
        }
    }

    public static void v(String tag, String message) {
        if (!Config.isRelease()) {
            android.util.Log.v(tag, String.valueOf(message));
        }
    }
}
