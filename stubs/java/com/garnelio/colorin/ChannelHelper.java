package com.garnelio.colorin;

import android.content.Context;

import com.belribex.pixelstar.PixelStarApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the APK channel reader: reads the channel stamped into the APK as the text of
 * META-INF/channel. No channel is stamped in this build (and under Robolectric there is no APK),
 * so it gives PixelStarApplication.defaultChannel. The APK is read once.
 */
public final class ChannelHelper {
    private static ChannelHelper instance;
    private final String apkPath;
    private String channel;
    private boolean read;

    private ChannelHelper(String apkPath) {
        this.apkPath = apkPath;
    }

    public static synchronized ChannelHelper get(Context context) {
        if (instance == null) {
            instance = new ChannelHelper(context.getApplicationInfo().sourceDir);
        }
        return instance;
    }

    public synchronized String getChannel() {
        if (!read) {
            channel = readChannel();
            read = true;
        }
        return channel != null ? channel : PixelStarApplication.defaultChannel;
    }

    private String readChannel() {
        if (apkPath == null) {
            return null;
        }
        try (ZipFile apk = new ZipFile(apkPath)) {
            ZipEntry entry = apk.getEntry("META-INF/channel");
            if (entry == null) {
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(apk.getInputStream(entry), "UTF-8"));
            String line = reader.readLine();
            return line == null || line.trim().isEmpty() ? null : line.trim();
        } catch (IOException e) {
            return null;
        }
    }
}
