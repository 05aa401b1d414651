package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garnelio.colorin.SharePlatform;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the social sign-in SDK. No platform app is installed here, so sign-in hands back no
 * account and reports onError, unless a test has given one with {@link #setTestAccount}: then
 * getPlatformInfo answers onComplete with that account's map (keys as the callers read them:
 * "uid", "name", "iconurl"). The SDK must have been initialised and the platform set up in
 * PlatformConfig. Results come asynchronously on the main thread; release() drops those not yet
 * delivered. Sign-in finishes in-process, so there is no state to save and no activity result to
 * take.
 */
public final class UMShareAPI {
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_GET_INFO = 2;

    private static UMShareAPI instance;
    private static String appKey;
    private static final Map<SharePlatform, Map<String, String>> testAccounts = new EnumMap<SharePlatform, Map<String, String>>(SharePlatform.class);

    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI() {
    }

    public static void init(Context context, String key) {
        appKey = key;
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /**
     * Test hook: the account a sign-in on this platform hands back; null removes it.
     */
    public static void setTestAccount(SharePlatform platform, Map<String, String> account) {
        if (account == null) {
            testAccounts.remove(platform);
        } else {
            testAccounts.put(platform, new HashMap<String, String>(account));
        }
    }

    public void getPlatformInfo(Activity activity, final SharePlatform platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> account = testAccounts.get(platform);
        String problem = null;
        if (appKey == null) {
            problem = "SDK not initialised";
        } else if (!PlatformConfig.isSetUp(platform)) {
            problem = platform + " is not set up";
        } else if (account == null) {
            problem = platform + " app is not installed";
        }
        if (problem != null) {
            final Throwable error = new IllegalStateException(problem);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(platform, ACTION_GET_INFO, error);
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_GET_INFO, new HashMap<String, String>(account));
            }
        });
    }

    /**
     * Nothing is kept from a sign-in, so there is nothing to drop; a listener is told it is done.
     */
    public void deleteOauth(Activity activity, final SharePlatform platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, ACTION_DELETE, Collections.<String, String>emptyMap());
            }
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
