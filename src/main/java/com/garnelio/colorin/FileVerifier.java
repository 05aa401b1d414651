package com.garnelio.colorin;

import android.text.TextUtils;

import java.io.File;

public final class FileVerifier {
    public static boolean verifyFile(String path, String expectedHash) {
        File file = new File(path);
        return file.exists() && verifyFileHash(file, expectedHash);
    }

    /**
     * Checks the file against the expected hash and deletes it on a mismatch.
     * An empty expected hash always passes.
     */
    public static boolean verifyFileHash(File file, String expectedHash) {
        if (TextUtils.isEmpty(expectedHash)) {
            return true;
        }
        if (file == null || !file.exists() || TextUtils.isEmpty(expectedHash)) {
            return false;
        }
        boolean matches = expectedHash.equals(CryptoUtil.fileMd5(file));
        if (!matches) {
            file.delete();
        }
        return matches;
    }
}
