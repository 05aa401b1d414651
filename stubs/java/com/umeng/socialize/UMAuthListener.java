package com.umeng.socialize;

import com.garnelio.colorin.SharePlatform;

import java.util.Map;

/**
 * Stand-in for the social sign-in SDK's authorization listener.
 */
public interface UMAuthListener {
    void onStart(SharePlatform platform);

    void onComplete(SharePlatform platform, int action, Map<String, String> data);

    void onError(SharePlatform platform, int action, Throwable t);

    void onCancel(SharePlatform platform, int action);
}
