package com.garnelio.colorin;

import android.util.Base64;

import java.nio.charset.Charset;

public final class TextEncoder {
    /**
     * URL-safe Base64 of the UTF-8 bytes, on one line.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
