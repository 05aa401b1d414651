/*
 * Runs file downloads on an IntentService and, for .apk files, shows a progress notification and
 * opens the system installer when done. Callers use the static download method, which filters URLs
 * by extension, picks a target file name and starts the service. onHandleIntent unpacks the intent
 * and calls doDownload on the worker thread. doDownload skips the work when the URL is already in
 * flight or a file with the expected md5 exists; otherwise it hands the request to ApiClient with
 * a FileCallback whose hooks broadcast state text and update the notification. doDownload expects
 * startDownload to have created the static downloadingUrls and stateIntent first.
 */
package com.belribex.pixelstar.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.garnelio.colorin.ApiClient;
import com.garnelio.colorin.CryptoUtil;
import com.garnelio.colorin.FileCallback;
import com.garnelio.colorin.HttpResponse;
import com.garnelio.colorin.R;
import com.belribex.pixelstar.entity.CommConfig;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownLoadService extends IntentService {
    /**
     * One shared Intent for state broadcasts. Each stage overwrites its download_state extra
     * before sending, so receivers see only the latest text.
     */
    private static Intent stateIntent;

    /**
     * URLs currently in flight, keyed and valued by the URL; created as a ConcurrentHashMap on
     * first use in startDownload.
     */
    private static Map<String, String> downloadingUrls;

    public DownLoadService() {
        super("DownLoadService");
    }

    /**
     * 执行下载
     *
     * @param context     应用上下文
     * @param downloadUrl 下载地址
     * @param md5         文件md5值
     */


    private static void startDownload(Context context, String downloadUrl, String md5) {
        if (downloadingUrls == null) {
            downloadingUrls = new ConcurrentHashMap<>();
        }
        // Only URLs ending in .apk, .jpg, .png, .gif, .webp or .jpeg go on; anything else returns
        // silently. The .apk test uses the URL as given, while the image tests use its lower-cased
        // form, so "X.PNG" passes.
        if (downloadUrl.endsWith(".apk") || downloadUrl.toLowerCase().endsWith(".jpg")
                || downloadUrl.toLowerCase().endsWith(".png") || downloadUrl.toLowerCase().endsWith(".gif")
                || downloadUrl.toLowerCase().endsWith(".webp") || downloadUrl.toLowerCase().endsWith(".jpeg")) {
            // Example: ".../a/b.png" with md5 "abc" gives "abc.png", and with an empty md5 gives
            // "b.png". Any .apk URL gets the name of the file at CommConfig.getApkPath(), so every
            // APK uses one fixed name.
            final String fileName = downloadUrl.endsWith(".apk") ? new File(CommConfig.getApkPath()).getName() : TextUtils.isEmpty(md5) ? downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1, downloadUrl.length()) : (md5 + downloadUrl.substring(downloadUrl.lastIndexOf("."), downloadUrl.length()));
            // A URL that is already downloading is not queued a second time.
            if (downloadingUrls.containsKey(downloadUrl))
                return;
            if (stateIntent == null) {
                stateIntent = new Intent("download_action");
            }
            Intent intent = new Intent(context, DownLoadService.class);
            intent.setAction("intentservice.action.download");
            intent.putExtra("downloadUrl", downloadUrl);
            intent.putExtra("downloadMd5", md5);
            intent.putExtra("fileName", fileName);
            intent.putExtra("is_update_apk", false);
            intent.putExtra("adType", 0);
            intent.putExtra("adId", (String) null);
            context.startService(intent);
        }
    }

    public static void download(Context context, String downloadUrl, String md5) {
        startDownload(context, downloadUrl, md5);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent)
            return;
        final String action = intent.getAction();
        if ("intentservice.action.download".equals(action)) {
            String downloadUrl = intent.getStringExtra("downloadUrl");
            String downloadMd5 = intent.getStringExtra("downloadMd5");
            String fileName = intent.getStringExtra("fileName");
            boolean updateApk = intent.getBooleanExtra("is_update_apk", false);
            int adType = intent.getIntExtra("adType", 0);
            String adId = intent.getStringExtra("adId");
            doDownload(this, downloadUrl, downloadMd5, fileName, updateApk);
        }
    }

    private NotificationManagerCompat notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    private void doDownload(final Context context, final String url, String md5, String fileName, final boolean updateApk) {
        // A second guard against duplicates, checked on the worker thread. Here the state text is
        // only stored in stateIntent, not broadcast.
        if (downloadingUrls.containsKey(url)) {
            stateIntent.putExtra("download_state", "\u6b63\u5728\u4e0b\u8f7d\u4e2d...");
            return;
        }
        final String folder = CommConfig.getDir();
        // Rejects names that contain separators or are dot entries before the name is joined to
        // the folder, so the target stays directly inside CommConfig.getDir().
        if (!isPlainFileName(fileName)) {
            return;
        }
        File file = new File(folder, fileName);
        // With no md5, an existing file is downloaded again. With a matching md5, an APK goes
        // straight to install and any other file is left as it is.
        if (file.exists() && !TextUtils.isEmpty(md5)) {
            if (url.endsWith(".apk")) {
                //检查md5，如果匹配，直接去安装
                if (CryptoUtil.fileMd5(file).equals(md5)) {
                    installApk(context, file);
                    return;
                }
            } else {
                if (CryptoUtil.fileMd5(file).equals(md5))
                    return;
            }
        }
        // Marked in flight before the request starts; onEnd, onError and onFileDownloaded each
        // remove it again.
        downloadingUrls.put(url, url);
        ApiClient.getRequest(url, new FileCallback(folder, fileName) {
            private String downloadUrl;

            @Override
            public final void onSuccess(Object value) {
                onFileDownloaded((File) value);
            }

            @Override
            public final void onStart(HttpResponse response, int when) {
                downloadUrl = url;
                super.onStart(response, when);
                stateIntent.putExtra("download_state", "\u5f00\u59cb\u4e0b\u8f7d...");
                LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
                // Only APK downloads get a notification, and only when this service has none yet.
                // Its id is url.hashCode(), which the later cancel and notify calls reuse.
                if (notificationManager == null && url.endsWith(".apk")) {
                    notificationManager = NotificationManagerCompat.from(context);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), downloadChannel());
                    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.g6));
                    builder = builder.setContentTitle("\u4e0b\u8f7d\u4e2d..").setContentText("......");
                    builder.setSmallIcon(android.R.drawable.stat_sys_download);
                    notificationBuilder = builder;
                    notificationManager.notify(url.hashCode(), notificationBuilder.build());
                }
            }

            @Override
            public final void onEnd(int when) {
                super.onEnd(when);
                downloadingUrls.remove(url);
                if (notificationManager != null && downloadUrl != null) {
                    notificationManager.cancel(downloadUrl.hashCode());
                }
            }

            @Override
            public final void onProgress(float progress, long total, int when) {
                super.onProgress(progress, total, when);
                int percent = Math.round(progress * 100);
                // The notification updates only on whole multiples of 20 percent: progress 0.4
                // rounds to 40 and updates, while 0.43 rounds to 43 and is skipped.
                if (notificationBuilder != null && percent % 20 == 0) {
                    notificationBuilder.setContentText(String.valueOf(percent) + "%").setProgress(100, percent, false);
                    if (downloadUrl != null) {
                        notificationManager.notify(downloadUrl.hashCode(), notificationBuilder.build());
                    }
                }
            }

            @Override
            public final void onError(Exception error) {
                downloadingUrls.remove(url);
                if (notificationManager != null && downloadUrl != null) {
                    notificationManager.cancel(downloadUrl.hashCode());
                }
                stateIntent.putExtra("download_state", "\u4e0b\u8f7d\u5931\u8d25...");
                LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
            }

            private void onFileDownloaded(File file) {
                downloadingUrls.remove(url);
                if (notificationManager != null && downloadUrl != null) {
                    notificationManager.cancel(downloadUrl.hashCode());
                }
                // Non-APK files end here with no further broadcast. An APK whose md5 differs from
                // a non-empty expected value is neither announced nor installed.
                if (file.getName().endsWith(".apk")) {
                    if (!TextUtils.isEmpty(md5) && !md5.equals(CryptoUtil.fileMd5(file))) {
                        return;
                    }
                    stateIntent.putExtra("download_state", "\u4e0b\u8f7d\u5b8c\u6210...");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(stateIntent);
                    installApk(context, file);
                }
            }
        });
    }

    /**
     * The notification channel of download progress, made on API 26 and up.
     */
    private String downloadChannel() {
        // Channels exist only from API 26 on. Creating one again with the same id does not add a
        // second channel, so repeated calls reuse the same "download" channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("download", "\u4e0b\u8f7d", NotificationManager.IMPORTANCE_LOW));
        }
        return "download";
    }

    private static boolean isPlainFileName(String fileName) {
        return fileName != null && !fileName.isEmpty()
                && !".".equals(fileName) && !"..".equals(fileName)
                && fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0
                && new File(fileName).getName().equals(fileName);
    }

    /**
     * 安装apk
     *
     * @param context 应用上下文
     * @param file    文件路径
     */
    public static void installApk(Context context, File file) {
        // The authority string must match the FileProvider declared in the app manifest; otherwise
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.garnelio.colorin.fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets this start from a non-activity context such as the service, and the read
        // grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 没有可处理安装的应用时忽略
        }
    }
}
