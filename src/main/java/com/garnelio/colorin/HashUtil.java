/*
 * Computes MD5 digests as lowercase hex strings. hash handles text, while md5() and toHex are
 * package-level helpers that CryptoUtil.fileMd5 also uses for file contents.
 */
package com.garnelio.colorin;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {
    /**
     * @return lowercase hex MD5 of the UTF-8 bytes of text
     */
    public static String hash(String text) {
        return toHex(md5().digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Masking each byte to 0–255 makes it print as exactly two digits, e.g. 10 → 0a and -1 → ff.
     */
    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
