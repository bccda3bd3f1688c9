package co.mellevel.lib.vip.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VIP library's own settings, in the "vip_prefs" preferences.
 */
public class VipPrefs {
    private static VipPrefs instance;
    private final SharedPreferences prefs;

    private VipPrefs(Context context) {
        prefs = context.getSharedPreferences("vip_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Called from the application's onCreate.
     */
    public static void init(Context context) {
        instance = new VipPrefs(context);
    }

    public static VipPrefs getInstance() {
        // Null until init has run.
        return instance;
    }

    /**
     * True until the privacy policy line has been shown once.
     */
    public boolean shouldShowPolicy() {
        // Defaults to true, so a fresh install shows the policy line.
        return prefs.getBoolean("show_policy", true);
    }

    public void setShowPolicy(boolean show) {
        prefs.edit().putBoolean("show_policy", show).apply();
    }
}
