package com.umeng.socialize;

import com.garnelio.colorin.SharePlatform;

/**
 * Stand-in for the share SDK's share listener.
 */
public interface UMShareListener {
    void onStart(SharePlatform platform);

    void onResult(SharePlatform platform);

    void onError(SharePlatform platform, Throwable t);

    void onCancel(SharePlatform platform);
}
