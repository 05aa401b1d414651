/*
 * Static helpers for payments. One records a completed payment in private preferences, and one
 * fills a request map with app, device and locale fields read from the context.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.util.Map;

public final class PaymentUtils {

    public static void markPaymentDone(Context context) {
        SharedPreferences sp = context.getSharedPreferences("validator", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("payment_done", true);
        // apply writes to disk in the background, so the call returns before the flag is saved.
        editor.apply();
    }

    public static void addCommonParams(Context context, Map<String, String> map) {
        // Puts seven keys, replacing any values the map already holds under them.
        map.put("appversion", getAppVersion(context));
        map.put("osid", "2");
        map.put("screen", getScreenSize(context));
        map.put("pkgname", context.getPackageName());
        map.put("deviceId", DeviceIdUtil.getDeviceId(context, "com.belribex"));
        map.put("lang", ActivityLifecycleHelper.getLocale(context).toString());
        map.put("appSign", AppSignUtil.getSignature(context, context.getPackageName()));
    }

    private static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkgName = context.getPackageName();
        String versionName;
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the version falls back to "1.0" instead of failing.
            versionName = "1.0";
        }
        return versionName;
    }

    private static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in pixels for the current orientation, for example "1080x1920".
        return dm.widthPixels + "x" + dm.heightPixels;
    }
}
