/*
 * Sets up the application and holds process-wide state. onCreate stores the static instance first,
 * then sets up the environment, crash logging, Umeng sharing, the database, the HTTP client,
 * device info and locale, in that order. The static deviceInfo is filled by initDeviceInfo, so
 * getDeviceInfo, getAppVersion and getScreenSize depend on it having run. A lifecycle tracker logs
 * each activity and app transition to CrashLogger and records the current foreground or background
 * activity as user data.
 */
package com.belribex.pixelstar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.garnelio.colorin.ActivityLifecycleHelper;
import com.garnelio.colorin.ApiClient;
import com.garnelio.colorin.AppEnvironment;
import com.garnelio.colorin.AppForegroundTracker;
import com.garnelio.colorin.ChannelHelper;
import com.garnelio.colorin.CrashLogger;
import com.garnelio.colorin.DatabaseInitializer;
import com.garnelio.colorin.R;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.belribex.pixelstar.entity.DeviceInfo;

import java.util.Locale;

public class PixelStarApplication extends Application {

    /**
     * Assigned first in onCreate; getChannel, isNetworkAvailable and the setup steps read it.
     */
    public static PixelStarApplication instance;
    public static String defaultChannel = "0";
    public static String defaultVersion = "0";
    /**
     * Pay flags from the pay verification ("1" paid, "0" unpaid); null until it answers.
     */
    public static String isPayed;
    public static String isPayedAll;
    public static String templateMode;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // isDebuggable reads AppEnvironment, which is initialized here.
        initEnvironment();

        // initLogging reads the channel through instance, so instance must already be set.
        initLogging();

        initUmeng();

        DatabaseInitializer.initDatabase(this);

        ApiClient.initHttpClient();

        initDeviceInfo();
        // Called only after device info has been created.
        CrashLogger.setDeviceId();

        // 初始化语言
        initLocale();
    }

    private void initUmeng() {
        UMShareAPI.init(this, getString(R.string.db));
        UMShareAPI.get(this);

        PlatformConfig.setWeixin(getResources().getString(R.string.dh), getResources().getString(R.string.di));
        PlatformConfig.setQQZone(getResources().getString(R.string.dc), getResources().getString(R.string.dd));
        // Weibo also takes a callback address as its third argument.
        PlatformConfig.setSinaWeibo(getResources().getString(R.string.df), getResources().getString(R.string.dg), "http://sns.whalecloud.com");
    }

    private void initLogging() {
        CrashLogger.initialize(this, getResources().getString(R.string.ag), ChannelHelper.get(instance).getChannel());
        // Build metadata is attached to crash reports as user data.
        CrashLogger.putUserData(this, "buildTime", "2018-12-12T15:54:11.462+0800");
        CrashLogger.putUserData(this, "buildGitSha", "2919c5f");
        CrashLogger.putUserData(this, "buildUser", "builduser");

        // Each override calls super first, so the base tracker's own handling runs before the
        // logging.
        pageEventCallbacks = new AppForegroundTracker() {
            @Override
            public void onEnterApp(Activity activity) {
                super.onEnterApp(activity);
                CrashLogger.logWarning(TAG, "onAppEnter: " + activity.getClass().getName());
            }

            @Override
            public void onAppResume(Activity activity, boolean isSameActivity) {
                super.onAppResume(activity, isSameActivity);
                CrashLogger.logWarning(TAG, "onAppResume: " + activity.getClass().getName());
            }

            @Override
            public void onAppPause(Activity activity, boolean isSameActivity) {
                super.onAppPause(activity, isSameActivity);
                CrashLogger.logWarning(TAG, "onAppPause: " + activity.getClass().getName());
            }

            @Override
            public void onHomePressed() {
                super.onHomePressed();
                CrashLogger.logWarning(TAG, "onHomePressed");
            }

            @Override
            public void onExitApp(Activity activity) {
                super.onExitApp(activity);
                CrashLogger.logWarning(TAG, "onAppExit: " + activity.getClass().getName());
                CrashLogger.putUserData(activity, "crashActivity", "background");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                CrashLogger.logInfo(TAG, "onActivityCreated: " + activity.getClass().getName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                CrashLogger.logInfo(TAG, "onActivityStarted: " + activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                CrashLogger.logInfo(TAG, "onActivityResumed: " + activity.getClass().getName());
                // Resume writes "[fg]" and pause writes "[bg]" before the class name, and app exit
                // overwrites it with "background", so a crash report shows the last known state.
                CrashLogger.putUserData(activity, "crashActivity", "[fg]" + activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                CrashLogger.logInfo(TAG, "onActivityPaused: " + activity.getClass().getName());
                CrashLogger.putUserData(activity, "crashActivity", "[bg]" + activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                CrashLogger.logInfo(TAG, "onActivityStopped: " + activity.getClass().getName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                CrashLogger.logInfo(TAG, "onActivityDestroyed: " + activity.getClass().getName());
            }
        };
        registerActivityLifecycleCallbacks(pageEventCallbacks);
    }

    private static AppForegroundTracker pageEventCallbacks;

    private static final String TAG = "AppPageEvent";

    /**
     * 初始化语言
     */
    private void initLocale() {
        // The three supported locales are registered before applyLocale is called.
        ActivityLifecycleHelper.init(new ActivityLifecycleHelper.LocaleConfig(new Locale[]{
                ActivityLifecycleHelper.english,
                ActivityLifecycleHelper.simplifiedChinese,
                ActivityLifecycleHelper.traditionalChinese}));
        // Resource flag e picks between passing no locale and forcing english.
        if (PixelStarApplication.instance.getResources().getBoolean(R.bool.e)) {
            ActivityLifecycleHelper.applyLocale(this, null);
        } else {
            ActivityLifecycleHelper.applyLocale(this, ActivityLifecycleHelper.english);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes every configuration change to ActivityLifecycleHelper, which initLocale
        // configured.
        ActivityLifecycleHelper.updateConfiguration(this, newConfig);
    }

    private void initEnvironment() {
        AppEnvironment.init(this);
    }

    public static String getChannel() {
        return ChannelHelper.get(instance).getChannel();
    }

    public static boolean isDebuggable() {
        return AppEnvironment.isDebug();
    }

    private static DeviceInfo deviceInfo;

    private void initDeviceInfo() {
        // Created with two empty strings; the channel is then set separately from ChannelHelper.
        deviceInfo = DeviceInfo.create(this, "", "");
        deviceInfo.setAppChannel(ChannelHelper.get(PixelStarApplication.instance).getChannel());
    }

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public static String getAppVersion() {
        return deviceInfo.getAppVersion();
    }

    public static String getScreenSize() {
        return deviceInfo.getWxH();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives false, as does a network that is not connected.
        return info != null && info.isConnected();
    }

}
