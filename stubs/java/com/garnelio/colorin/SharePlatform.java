package com.garnelio.colorin;

/**
 * Stand-in for the share and social sign-in SDK's platform enum.
 */
public enum SharePlatform {
    WEIXIN, QQ, SINA
}
