package com.garnelio.colorin;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the share SDK's image media: an image file to share, with its compression style.
 */
public class ShareImage {

    public enum ImageQuality {
        QUALITY
    }

    public ImageQuality compressStyle;
    private final File file;

    public ShareImage(Context context, File file) {
        this.file = file;
    }

    /**
     * The shared image file (read by tests through ShareAction.getLastShare()).
     */
    public File getFile() {
        return file;
    }
}
