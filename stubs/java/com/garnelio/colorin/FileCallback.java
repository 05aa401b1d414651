package com.garnelio.colorin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the HTTP utility library's download callback: writes the response body to
 * dir/name (making dir if needed), reports progress on the main thread whenever the whole
 * percentage changes (only when the length is known), and hands the File to onSuccess.
 */
public abstract class FileCallback extends ResultCallback<Object> {
    private final String dir;
    private final String name;

    public FileCallback(String dir, String name) {
        this.dir = dir;
        this.name = name;
    }

    public void onProgress(float progress, long total, int id) {
    }

    @Override
    Object parseResponse(Response response, final int id) throws IOException {
        ResponseBody body = response.body();
        final long total = body.contentLength();
        File folder = new File(dir);
        folder.mkdirs();
        File file = new File(folder, name);
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            int lastPercent = -1;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0 && (int) (done * 100 / total) != lastPercent) {
                    lastPercent = (int) (done * 100 / total);
                    final float progress = done / (float) total;
                    HttpClient.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onProgress(progress, total, id);
                        }
                    });
                }
            }
        } finally {
            out.close();
            in.close();
        }
        return file;
    }
}
