package com.velvovia.vpn.ads;

import android.content.Intent;

import co.mellevel.lib.ad.nativead.NativeHomeAd;
import co.mellevel.lib.ad.util.AdConfigUtils;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.config.JsonAssetLoader;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.HouseAdActivity;

import org.json.JSONObject;

/**
 * The maker's own apps promoted in the app, from the in-house list (assets/house_apps.json): its
 * "scenes" name the app shown at each place, its "apps" describe them.
 */
public class VpnAppManager {

    public static class AppTarget {
        public String appName;
        public String packageName;
        public String title;
        public String contentText;
        public String buttonText;
        public String url;
        public String iconUrl;
        public String picUrl;
        public int skipSeconds;
        public boolean hideActionBar;

        public boolean isInstalled() {
            return AdConfigUtils.isAppInstalled(AppContext.getInstance(), packageName);
        }

        /**
         * Opens the full-screen promotion of this scene.
         */
        public void showPromotion(String scene) {
            Intent intent = new Intent(AppContext.getInstance(), HouseAdActivity.class);
            intent.putExtra("scene", scene);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getInstance().startActivity(intent);
        }

        public void shown() {
            StatLogger.logEvent(AppContext.getInstance(), "s_house_ad", "show", packageName);
        }

        public void clicked() {
            StatLogger.logEvent(AppContext.getInstance(), "s_house_ad", "click", packageName);
        }
    }

    /**
     * The other VPN offered when connecting keeps failing: the disconnected scene's app.
     */
    public static AppTarget getTargetApp() {
        return getTarget("disconnected");
    }

    public static AppTarget getStartAd() {
        return getTarget("start");
    }

    public static AppTarget getDisconnectedAd() {
        return getTarget("disconnected");
    }

    public static AppTarget getSpeedTestAd() {
        return getTarget("speedtest");
    }

    public static AppTarget getDefaultAd() {
        return getTarget("default");
    }

    /**
     * Null when the list, the scene or its app is missing.
     */
    private static AppTarget getTarget(String scene) {
        JSONObject list = JsonAssetLoader.load(NativeHomeAd.HOUSE_APPS);
        if (list == null) return null;
        JSONObject app = list.optJSONObject("apps").optJSONObject(list.optJSONObject("scenes").optString(scene));
        if (app == null) return null;
        AppTarget target = new AppTarget();
        target.appName = app.optString("appName");
        target.packageName = app.optString("packageName");
        target.title = app.optString("title");
        target.contentText = app.optString("contentText");
        target.buttonText = app.optString("buttonText");
        target.url = app.optString("url");
        target.iconUrl = app.optString("iconUrl");
        target.picUrl = app.optString("picUrl");
        target.skipSeconds = app.optInt("skipSeconds");
        target.hideActionBar = app.optBoolean("hideActionBar");
        return target;
    }
}
