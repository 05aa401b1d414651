package com.garnelio.colorin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class CryptoUtil {
    /**
     * @return lowercase hex MD5 of the file's bytes, or null when the file can't be read
     */
    public static String fileMd5(File file) {
        MessageDigest digest = HashUtil.md5();
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return HashUtil.toHex(digest.digest());
    }
}
