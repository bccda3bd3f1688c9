package com.velvovia.vpn.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnConnectionListener;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.host.ApiHosts;
import co.mellevel.lib.stat.config.JsonAssetLoader;
import co.mellevel.lib.vip.control.VipPrefs;

import com.velvovia.vpn.util.PrefsManager;

/**
 * The application: holds the main-thread handler and starts the app-wide singletons.
 */
public class AppContext extends Application {
    private static AppContext instance;
    // Made with the class, so fragments can read it in field initialisers.
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private long connectedTime;

    public static AppContext getInstance() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PrefsManager.init(this);
        VipPrefs.init(this);
        ApiHosts.init(this);
        VpnAgent.init(this);
        VpnAgent.getInstance().addListener(trafficListener);
        JsonAssetLoader.init(this);
        AdManager.init(this);
    }

    /**
     * Keeps the traffic figures that the disconnect screen shows, whichever screen is in front:
     * start and end are the bytes of all sessions before and after this one.
     */
    private final VpnConnectionListener trafficListener = new VpnConnectionListener() {
        @Override
        public void onConnected(VpnNode node) {
            PrefsManager prefs = PrefsManager.getInstance();
            prefs.setStartTraffic(prefs.getEndTraffic());
            prefs.setDataUsed(0);
        }

        @Override
        public void onTrafficUpdate(long duration, long totalTraffic) {
            PrefsManager prefs = PrefsManager.getInstance();
            prefs.setEndTraffic(prefs.getStartTraffic() + totalTraffic);
            prefs.setDataUsed(totalTraffic);
        }
    };

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(long time) {
        connectedTime = time;
    }
}
