/*
 * Writes statistics events to the Android log at info level, appending the optional value,
 * key=value pair or map to the event name.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Logs the app's statistics events, one line each under the "StatLogger" tag.
 */
public class StatLogger {
    private static final String TAG = "StatLogger";

    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(Context context, String event, String value) {
        Log.i(TAG, event + " " + value);
    }

    public static void logEvent(Context context, String event, String key, String value) {
        // For example, event vip_page_show with key from and value menu logs "vip_page_show
        // from=menu"; a null value prints as null.
        Log.i(TAG, event + " " + key + "=" + value);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
