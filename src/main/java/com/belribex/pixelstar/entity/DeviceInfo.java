/*
 * Builds a DeviceInfo through the static create factory, which fills every field in one pass. The
 * UUID is generated only when the stored value is empty, so later calls return the same one until
 * the preferences are cleared. The version falls back from the argument to the package's
 * versionName and then to the application default. getWxH and getDeviceInfo format these values as
 * text.
 */
package com.belribex.pixelstar.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.belribex.pixelstar.PixelStarApplication;

import java.util.UUID;

/**
 * Device and app facts sent with requests: a uuid kept across starts, the app version, the channel
 * and the screen size.
 */
public class DeviceInfo {
    private static final String PREFS_NAME = "device_info";
    private static final String KEY_UUID = "uuid";

    private String uuid;
    private String appVersion;
    private String appChannel;
    private int screenWidth;
    private int screenHeight;

    /**
     * An empty appVersion is read from the package.
     */
    public static DeviceInfo create(Context context, String appChannel, String appVersion) {
        DeviceInfo info = new DeviceInfo();
        info.appChannel = appChannel;

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // An empty default makes a missing key and an empty stored value take the same path below.
        info.uuid = sp.getString(KEY_UUID, "");
        if (TextUtils.isEmpty(info.uuid)) {
            info.uuid = UUID.randomUUID().toString();
            // apply writes in the background; the new UUID is already in info, so this call does
            // not wait for the write.
            sp.edit().putString(KEY_UUID, info.uuid).apply();
        }

        info.appVersion = appVersion;
        if (TextUtils.isEmpty(info.appVersion)) {
            // Reads the installed package's versionName; a NameNotFoundException is swallowed and
            // leaves the value empty for the next check.
            try {
                info.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // Runs whether or not the lookup ran, so it catches a failed lookup and a null versionName
        // alike.
        if (TextUtils.isEmpty(info.appVersion)) {
            info.appVersion = PixelStarApplication.defaultVersion;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Pixel sizes of the current display metrics, which follow the orientation at call time,
        // e.g. 1080 by 1920 in portrait.
        info.screenWidth = dm.widthPixels;
        info.screenHeight = dm.heightPixels;
        return info;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppChannel() {
        return appChannel;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    public String getWxH() {
        // For example, 1080 wide and 1920 high gives "1080x1920".
        return screenWidth + "x" + screenHeight;
    }

    /**
     * Short description of the device for feedback.
     */
    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + "), " + getWxH() + ", app " + appVersion
                + ", channel " + appChannel;
    }
}
