package com.umeng.socialize;

import com.garnelio.colorin.SharePlatform;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the share SDK's platform keys. A platform counts as set up once its id/key has been
 * given (not empty); sign-in and shares to other platforms report an error.
 */
public class PlatformConfig {
    private static final Map<SharePlatform, String[]> configs = new EnumMap<SharePlatform, String[]>(SharePlatform.class);

    public static void setWeixin(String appId, String appSecret) {
        configs.put(SharePlatform.WEIXIN, new String[]{appId, appSecret});
    }

    public static void setQQZone(String appId, String appKey) {
        configs.put(SharePlatform.QQ, new String[]{appId, appKey});
    }

    public static void setSinaWeibo(String appKey, String appSecret, String redirectUrl) {
        configs.put(SharePlatform.SINA, new String[]{appKey, appSecret, redirectUrl});
    }

    static boolean isSetUp(SharePlatform platform) {
        String[] keys = configs.get(platform);
        return keys != null && keys[0] != null && !keys[0].isEmpty();
    }
}
