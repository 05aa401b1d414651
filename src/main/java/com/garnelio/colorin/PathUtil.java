package com.garnelio.colorin;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders on external storage: the app's own files and the public folder for exported pictures
 * and videos.
 */
public final class PathUtil {

    public static String getExternalDir(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /**
     * The app's folder under the public Pictures folder, made if missing.
     */
    public static String getImageDir(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
