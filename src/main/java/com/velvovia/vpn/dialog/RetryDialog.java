/*
 * Shows the connection-timeout dialog, whose title, text and buttons escalate with a retry count
 * persisted in PrefsManager. showRetryDialog raises the stored counters, logs a timeout stat
 * event, picks remote strings with local resource fallbacks, and attaches listeners built by the
 * private factories. Each listener except try-other-VPN logs a stat event and forwards to the
 * caller's TimeoutCallback. The try-other-VPN listener launches or promotes another app and never
 * calls the callback. No code in this class lowers the retry count, so each later call shows a
 * later stage until the stored count is reset.
 */
package com.velvovia.vpn.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import co.mellevel.lib.stat.StatLogger;

import com.free.proxy.vpnmaster.pro.R;
import com.velvovia.vpn.ads.VpnAppManager;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.PrefsManager;

import java.util.HashMap;
import java.util.Map;

public class RetryDialog {

    /**
     * Returns null when the context is a finishing Activity, but the counters are still raised and
     * the event logged in that case. For example, a stored count of 2 becomes 3 and selects the
     * third stage.
     */
    public static Dialog showRetryDialog(final Context context, final TimeoutCallback callback) {
        PrefsManager prefs = PrefsManager.getInstance();
        // Both the retry count and the total are incremented here and written back before the
        // dialog is built.
        int retryCount = prefs.getRetryCount() + 1;
        int totalRetryCount = prefs.getTotalRetryCount() + 1;
        prefs.setRetryCount(retryCount);
        prefs.setTotalRetryCount(totalRetryCount);

        Map<String, String> map = new HashMap<>();
        map.put("shown", String.valueOf(retryCount));
        StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", map);

        // Read once here only to decide whether a try-other-VPN button appears; the listener looks
        // the target up again when clicked.
        VpnAppManager.AppTarget app = VpnAppManager.getTargetApp();

        // The offered actions escalate with the number of times this dialog has been shown
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Stage 1 offers retry only, stage 2 adds try-other-VPN, stage 3 swaps retry for
        // change-server, and stage 4 and later add a neutral button.
        if (retryCount <= 1) {
            builder.setTitle(AppUtils.getRemoteString("retry_message", "retry1_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteString("retry_message", "retry1_text", R.string.unable_connect_message0));
            // The count is captured so the click reports which attempt it answers.
            builder.setPositiveButton(R.string.unable_connect_retry, retryClickListener(context, callback, retryCount));
        } else if (retryCount <= 2) {
            builder.setTitle(AppUtils.getRemoteString("retry_message", "retry2_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteString("retry_message", "retry2_text", R.string.unable_connect_message0));
            builder.setPositiveButton(R.string.unable_connect_retry, retryClickListener(context, callback, retryCount));
            if (app != null) {
                builder.setNegativeButton(context.getString(R.string.unable_connect_try_another_vpn, app.appName), tryOtherVpnClickListener(context, callback));
            }
        } else if (retryCount <= 3) {
            builder.setTitle(AppUtils.getRemoteString("retry_message", "retry3_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteString("retry_message", "retry3_text", R.string.unable_connect_message1));
            builder.setPositiveButton(R.string.unable_connect_change, changeClickListener(context, callback));
            if (app != null) {
                builder.setNegativeButton(context.getString(R.string.unable_connect_try_another_vpn, app.appName), tryOtherVpnClickListener(context, callback));
            }
        } else {
            builder.setTitle(AppUtils.getRemoteString("retry_message", "retry4_title", R.string.unable_connect_title));
            builder.setMessage(AppUtils.getRemoteString("retry_message", "retry4_text", R.string.unable_connect_message2));
            builder.setPositiveButton(R.string.unable_connect_change, changeClickListener(context, callback));
            // Inside the last stage, exactly 4 gets feedback; 5 and above get diagnose instead.
            if (retryCount <= 4)
                builder.setNeutralButton(R.string.unable_connect_feedback, feedbackClickListener(context, callback));
            else
                builder.setNeutralButton(R.string.diagnose, diagnoseClickListener(context, callback));
            if (app != null) {
                builder.setNegativeButton(context.getString(R.string.unable_connect_try_another_vpn, app.appName), tryOtherVpnClickListener(context, callback));
            }
        }
        // The finishing check keeps the dialog from being shown on an Activity that is closing;
        // any context that is not an Activity always reaches show().
        return context instanceof Activity && ((Activity) context).isFinishing() ? null : builder.show();
    }

    /**
     * Logs the attempt number first, then hands the same number to onRetry.
     */
    private static DialogInterface.OnClickListener retryClickListener(final Context context, final TimeoutCallback callback, final int retryCount) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", "retry", String.valueOf(retryCount));
                callback.onRetry(retryCount);
            }
        };
    }

    /**
     * The change count is separate from the retry count; it is raised and saved on each click
     * before being logged.
     */
    private static DialogInterface.OnClickListener changeClickListener(final Context context, final TimeoutCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager prefs = PrefsManager.getInstance();
                int changeCount = prefs.getChangeCount() + 1;
                prefs.setChangeCount(changeCount);
                StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", "change", String.valueOf(changeCount));
                callback.onChangeServer();
            }
        };
    }

    /**
     * Same pattern as change-server, using its own persisted feedback count.
     */
    private static DialogInterface.OnClickListener feedbackClickListener(final Context context, final TimeoutCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager prefs = PrefsManager.getInstance();
                int feedbackCount = prefs.getFeedbackCount() + 1;
                prefs.setFeedbackCount(feedbackCount);
                StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", "feedback", String.valueOf(feedbackCount));
                callback.onFeedback();
            }
        };
    }

    /**
     * Reads the error count without changing it and logs two events, one for the diagnose scene
     * and one on the timeout stream.
     */
    private static DialogInterface.OnClickListener diagnoseClickListener(final Context context, final TimeoutCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefsManager prefs = PrefsManager.getInstance();
                int errorCount = prefs.getErrorCount();
                StatLogger.logEvent(context, "stat_4_7_0_diagnose", "scene", "timeout");
                StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", "diag", "error count:" + errorCount);
                callback.onDiagnose();
            }
        };
    }

    /**
     * The target is fetched again at click time, so a null result makes the click only close the
     * dialog, and the callback goes unused.
     */
    private static DialogInterface.OnClickListener tryOtherVpnClickListener(final Context context, final TimeoutCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VpnAppManager.AppTarget app = VpnAppManager.getTargetApp();
                if (app != null) {
                    if (app.isInstalled()) {
                        AppUtils.launchApp(context, app.packageName);
                        StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", "launch_app", app.appName);
                    } else {
                        app.showPromotion("retry");
                        StatLogger.logEvent(context, "stat_3_2_0_vpn_timeout", "show_app", app.appName);
                    }
                }
            }
        };
    }

    /**
     * Implemented by the caller of showRetryDialog; each method matches one button action.
     */
    public interface TimeoutCallback {
        void onChangeServer();

        void onRetry(int retryCount);

        void onFeedback();

        void onDiagnose();
    }
}
