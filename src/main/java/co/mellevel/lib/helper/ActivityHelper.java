package co.mellevel.lib.helper;

import android.app.Activity;

/**
 * The screen the library opens when it brings the app back to the front.
 */
public class ActivityHelper {
    private static Class<? extends Activity> targetActivity;

    public static void setTargetActivity(Class<? extends Activity> cls) {
        // Replaces any earlier target; null clears it.
        targetActivity = cls;
    }
}
