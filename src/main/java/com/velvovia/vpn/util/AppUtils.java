package com.velvovia.vpn.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.stat.config.JsonAssetLoader;
import co.mellevel.lib.stat.util.DebugUtil;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.app.AppContext;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Opens a URL in the browser, or for a bare package name that app's page in the store.
     */
    public static void openLink(Context context, String link) {
        Uri uri = Uri.parse(link.contains("://") ? link : "market://details?id=" + link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The context may be the application, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store or browser on the device.
            DebugUtil.logException(e);
        }
    }

    /**
     * 1536 gives "1.5 KB"; below 1024 the bytes are shown as they are.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * For views sized in code; the screen's density, as no context is at hand.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Other apps' processes are hidden from an app since Android 5.1, so no file-sharing app can be
     * seen running.
     */
    public static boolean isP2pRunning() {
        return false;
    }

    public static boolean isToday(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The SIM's country, else the locale's, upper case; "??" when neither is known.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = telephony != null ? telephony.getSimCountryIso() : null;
        if (TextUtils.isEmpty(code)) {
            code = Locale.getDefault().getCountry();
        }
        return TextUtils.isEmpty(code) ? "??" : code.toUpperCase(Locale.US);
    }

    public static int getFlagResId(String countryCode) {
        switch (countryCode) {
            case "US":
                return R.drawable.flag_us;
            case "DE":
                return R.drawable.flag_de;
            case "JP":
                return R.drawable.flag_jp;
            case "GB":
                return R.drawable.flag_gb;
            default:
                return R.drawable.flag_unknown;
        }
    }

    /**
     * The node as the agent's server list has it now: null, which lets the agent pick one, once
     * the list no longer holds it.
     */
    public static VpnNode refreshNode(VpnNode node) {
        List<VpnNode> nodes = VpnAgent.getInstance().getNodes();
        return nodes != null && nodes.contains(node) ? node : null;
    }

    /**
     * A text of the named set from the app's config (an asset of that name), else the string
     * resource.
     */
    public static String getRemoteString(String set, String key, int fallbackResId) {
        JSONObject texts = JsonAssetLoader.load(set);
        String text = texts != null ? texts.optString(key) : null;
        return TextUtils.isEmpty(text) ? AppContext.getInstance().getString(fallbackResId) : text;
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            openLink(context, packageName);
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The installed app, else its download link (without one, its store page).
     */
    public static void openApp(Context context, String packageName, String downloadUrl) {
        if (downloadUrl == null || context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            launchApp(context, packageName);
        } else {
            openLink(context, downloadUrl);
        }
    }

    /**
     * The invite bonus is offered until the user has sent an invite.
     */
    public static boolean canInvite() {
        return !PrefsManager.getInstance().isInvited();
    }

    public static String getInviteLink(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    /**
     * Sends the link through the app the user picks.
     */
    public static void sendInvite(Context context, String link) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, link));
        context.startActivity(Intent.createChooser(send, context.getString(R.string.share_title)));
    }

    public static Intent getFacebookPageIntent(Context context, String pageId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pageId));
    }

    public static String getFeedbackEmail() {
        return AppContext.getInstance().getString(R.string.feedback_email);
    }
}
