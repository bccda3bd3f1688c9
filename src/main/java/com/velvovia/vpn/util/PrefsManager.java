package com.velvovia.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvovia.vpn.app.AppContext;

/**
 * The app's own settings and counters, in the "app_settings" preferences.
 */
public class PrefsManager {
    private static PrefsManager instance;
    private final SharedPreferences prefs;

    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized PrefsManager getInstance() {
        if (instance == null) {
            instance = new PrefsManager(AppContext.getInstance());
        }
        return instance;
    }

    public long getStartTraffic() {
        return prefs.getLong("start_traffic", 0);
    }

    public long getEndTraffic() {
        return prefs.getLong("end_traffic", 0);
    }

    public long getDataUsed() {
        return prefs.getLong("data_used", 0);
    }
}
