package com.garnelio.colorin;

/**
 * Stand-in for the share and social sign-in SDK's platform enum (the obfuscated {@code alc} is the
 * same enum).
 */
public enum SharePlatform {
    WEIXIN, QQ, SINA
}
