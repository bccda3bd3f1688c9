package com.velvovia.vpn.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.host.ApiHosts;
import co.mellevel.lib.stat.config.JsonAssetLoader;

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
        ApiHosts.init(this);
        VpnAgent.init(this);
        JsonAssetLoader.init(this);
        AdManager.init(this);
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(long time) {
        connectedTime = time;
    }
}
