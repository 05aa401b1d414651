package com.garnelio.colorin;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about an exported file so galleries show it.
 */
public final class MediaScanner {

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
