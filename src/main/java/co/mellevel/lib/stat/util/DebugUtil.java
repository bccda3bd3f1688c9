package co.mellevel.lib.stat.util;

import android.util.Log;

/**
 * Logging of exceptions that the app catches and goes on from.
 */
public class DebugUtil {
    private static final String TAG = "DebugUtil";

    public static void logException(Throwable e) {
        // Logged at error level with its stack trace; nothing is rethrown.
        Log.e(TAG, "caught", e);
    }

    /**
     * Debug output is on once the tag's log level is set: adb shell setprop log.tag.DebugUtil DEBUG
     */
    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }
}
