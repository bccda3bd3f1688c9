/*
 * Keeps the app's settings and counters as typed getters and setters over one private
 * SharedPreferences file, reached through one static instance. init must run before getInstance,
 * which returns null until then, and a later init replaces the instance. Each shown read falls
 * back to 0 or false for a key that was never written, and each write goes through its own editor
 * and is applied asynchronously.
 */
package com.velvovia.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings and counters, in the "app_settings" preferences.
 */
public class PrefsManager {
    /**
     * Set only by init.
     */
    private static PrefsManager instance;
    private final SharedPreferences prefs;

    /**
     * Private, so the only way in is init followed by getInstance.
     */
    private PrefsManager(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Called from the application's onCreate, so that the screens can fetch it without a context.
     */
    public static void init(Context context) {
        instance = new PrefsManager(context);
    }

    public static PrefsManager getInstance() {
        return instance;
    }

    /**
     * A missing key reads as 0, so a counter that was never set counts up from zero.
     */
    private int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a getter
     * called right after sees the new value.
     */
    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Used for byte totals and times, which can pass the int range.
     */
    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * 0 until a start value has been stored.
     */
    public long getStartTraffic() {
        return prefs.getLong("start_traffic", 0);
    }

    public void setStartTraffic(long bytes) {
        putLong("start_traffic", bytes);
    }

    public long getEndTraffic() {
        return prefs.getLong("end_traffic", 0);
    }

    public void setEndTraffic(long bytes) {
        putLong("end_traffic", bytes);
    }

    public long getDataUsed() {
        return prefs.getLong("data_used", 0);
    }

    public void setDataUsed(long bytes) {
        putLong("data_used", bytes);
    }

    /**
     * Callers read, change and store back; two callers doing this at once can each store the same
     * next value.
     */
    public int getRetryCount() {
        return getInt("retry_count");
    }

    public void setRetryCount(int count) {
        putInt("retry_count", count);
    }

    public int getTotalRetryCount() {
        return getInt("total_retry_count");
    }

    public void setTotalRetryCount(int count) {
        putInt("total_retry_count", count);
    }

    public int getChangeCount() {
        return getInt("change_count");
    }

    public void setChangeCount(int count) {
        putInt("change_count", count);
    }

    public int getFeedbackCount() {
        return getInt("feedback_count");
    }

    public void setFeedbackCount(int count) {
        putInt("feedback_count", count);
    }

    public int getErrorCount() {
        return getInt("error_count");
    }

    public void setErrorCount(int count) {
        putInt("error_count", count);
    }

    public int getConnectFailCount() {
        return getInt("connect_fail_count");
    }

    public void setConnectFailCount(int count) {
        putInt("connect_fail_count", count);
    }

    public int getConnectSuccessCount() {
        return getInt("connect_success_count");
    }

    public void setConnectSuccessCount(int count) {
        putInt("connect_success_count", count);
    }

    public void setTimeoutCount(int count) {
        putInt("timeout_count", count);
    }

    public void setDailyConnectCount(int count) {
        putInt("daily_connect_count", count);
    }

    /**
     * 0 means no day start has been stored yet.
     */
    public long getDayStartTime() {
        return prefs.getLong("day_start_time", 0);
    }

    public void setDayStartTime(long time) {
        putLong("day_start_time", time);
    }

    /**
     * Defaults to false, so the notice counts as not yet shown on a fresh install.
     */
    public boolean isP2pNoticeShown() {
        return prefs.getBoolean("p2p_notice_shown", false);
    }

    public void setP2pNoticeShown(boolean shown) {
        putBoolean("p2p_notice_shown", shown);
    }

    public boolean isReauthorizeShown() {
        return prefs.getBoolean("reauthorize_shown", false);
    }

    public void setReauthorizeShown(boolean shown) {
        putBoolean("reauthorize_shown", shown);
    }

    public void setScanShown(boolean shown) {
        putBoolean("scan_shown", shown);
    }

    public boolean isInvited() {
        return prefs.getBoolean("invited", false);
    }

    public void setInvited(boolean invited) {
        putBoolean("invited", invited);
    }
}
