package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.garnelio.colorin.ShareImage;
import com.garnelio.colorin.SharePlatform;

/**
 * Stand-in for the share SDK's share builder. share() reports onStart, then, on the main thread,
 * onResult when the platform is set up in PlatformConfig and the image file exists, and onError
 * otherwise. A successful share is kept for tests: {@link #getLastShare()}.
 */
public class ShareAction {
    private static ShareAction lastShare;

    private SharePlatform platform;
    private ShareImage media;
    private String text;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SharePlatform platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(ShareImage media) {
        this.media = media;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        listener.onStart(platform);
        Runnable result;
        if (!PlatformConfig.isSetUp(platform)) {
            result = error(new IllegalStateException(platform + " is not set up"));
        } else if (media != null && !media.getFile().isFile()) {
            result = error(new IllegalArgumentException("No image at " + media.getFile()));
        } else {
            lastShare = this;
            result = new Runnable() {
                @Override
                public void run() {
                    listener.onResult(platform);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(result);
    }

    private Runnable error(final Throwable t) {
        return new Runnable() {
            @Override
            public void run() {
                listener.onError(platform, t);
            }
        };
    }

    /**
     * Test hook: the last share that succeeded, or null.
     */
    public static ShareAction getLastShare() {
        return lastShare;
    }

    public SharePlatform getPlatform() {
        return platform;
    }

    public ShareImage getMedia() {
        return media;
    }

    public String getText() {
        return text;
    }
}
