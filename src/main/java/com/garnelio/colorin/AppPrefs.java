package com.garnelio.colorin;

import android.content.Context;
import android.content.SharedPreferences;

import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.UpdateAppResult;

/**
 * App-wide settings in one shared preferences file: check time, first-run guide, update flag,
 * binding tags, the free-use counters of locate (Lc), bomb (Bc) and magic wand (Fc), and the
 * pro-offer day and count. init (or getInstance) must run once before the static calls.
 */
public final class AppPrefs {
    /**
     * Free uses each tool starts with.
     */
    private static final int FREE_USES = 3;

    private static SharedPreferences preferences;
    private static AppPrefs instance = new AppPrefs();

    /**
     * The last update check's answer, read by UpdateDialog.
     */
    public static ApiResult<UpdateAppResult> updateResult;

    public static void init(Context context) {
        if (preferences == null) {
            preferences = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        }
    }

    public static AppPrefs getInstance(Context context) {
        init(context);
        return instance;
    }

    public static void putPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getInCheckTime() {
        return preferences.getString("inCheckTime", "");
    }

    public static String getNavigationShow() {
        return preferences.getString("navigationShow", "");
    }

    public static boolean isAppNeedUpdate() {
        return preferences.getBoolean("appNeedUpdate", false);
    }

    public static void setAppNeedUpdate(boolean needUpdate) {
        preferences.edit().putBoolean("appNeedUpdate", needUpdate).apply();
    }

    public static int getBindingSuccessTag() {
        return preferences.getInt("bindingSuccessTag", 0);
    }

    public static void setBindingSuccessTag(int tag) {
        preferences.edit().putInt("bindingSuccessTag", tag).apply();
    }

    public static int getAppBindingSuccess() {
        return preferences.getInt("appBindingSuccess", 0);
    }

    public static void setAppBindingSuccess(int tag) {
        preferences.edit().putInt("appBindingSuccess", tag).apply();
    }

    public static int getLcValue() {
        return preferences.getInt("lcValue", FREE_USES);
    }

    public static void setLcValue(int value) {
        preferences.edit().putInt("lcValue", value).apply();
    }

    public static int getBcValue() {
        return preferences.getInt("bcValue", FREE_USES);
    }

    public static void setBcValue(int value) {
        preferences.edit().putInt("bcValue", value).apply();
    }

    public static int getFcValue() {
        return preferences.getInt("fcValue", FREE_USES);
    }

    public static void setFcValue(int value) {
        preferences.edit().putInt("fcValue", value).apply();
    }

    /**
     * 0 until the editing guide has been shown.
     */
    public static int getAppGuide() {
        return preferences.getInt("appGuide", 0);
    }

    public static void markAppGuideShown() {
        preferences.edit().putInt("appGuide", 1).apply();
    }

    /**
     * The day key of the last pro-offer show, 0 when there was none.
     */
    public static int getAppActionDay() {
        return preferences.getInt("appActionDay", 0);
    }

    /**
     * Stores today's key, the one UsageLimiter compares with.
     */
    public static void updateAppActionDay() {
        preferences.edit().putInt("appActionDay", UsageLimiter.todayDateKey()).apply();
    }

    public static int getAppActionProShowNum() {
        return preferences.getInt("appActionProShowNum", 0);
    }

    public static void incrementAppActionProShowNum() {
        preferences.edit().putInt("appActionProShowNum", getAppActionProShowNum() + 1).apply();
    }
}
