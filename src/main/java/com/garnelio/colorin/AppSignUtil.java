package com.garnelio.colorin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public final class AppSignUtil {
    /**
     * @return lowercase hex MD5 of the package's first signing certificate, or "" when there is
     * none
     */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getSignature(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            return HashUtil.toHex(HashUtil.md5().digest(signatures[0].toByteArray()));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * True only when the certificate MD5 equals expected.
     */
    public static boolean checkSignature(Context context, String packageName, String expected) {
        return expected.equalsIgnoreCase(getSignature(context, packageName));
    }
}
