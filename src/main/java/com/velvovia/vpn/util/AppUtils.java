package com.velvovia.vpn.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import co.mellevel.lib.stat.util.DebugUtil;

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
}
