/*
 * Builds the shared OkHttp client and offers static helpers that send GET or POST requests through
 * HttpClient, plus helpers that fill a parameter map with a signature and device details.
 * initHttpClient must run before any request helper, because each helper goes through HttpClient,
 * which receives the built client there. Callers such as TemplateApi build a map with a timestamp
 * and the app id, sign it, add the device fields, then hand it to a post helper with a
 * ResultCallback. The app key and secret are read from string resources when the class first
 * loads, so PixelStarApplication.instance must already be set by then.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.belribex.pixelstar.PixelStarApplication;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public final class ApiClient {

    public static final String baseUrl = "https://api.service.example/";
    /**
     * Read once in the static initializer; signParams and TemplateApi both join this value with
     * the timestamp and appSecret to build the sign value.
     */
    public static String appKey = loadAppKey();
    public static String appSecret = loadAppSecret();
    /**
     * Last measured display size, rewritten on every addDeviceParams call and shared by all
     * callers.
     */
    private static int screenWidth;
    private static int screenHeight;

    public static void initHttpClient() {
        SslConfig.Builder sslBuilder = SslConfig.create();
        // Both timeouts are 20 seconds; the hostname check hands off to the platform's default
        // verifier, and TLS uses the socket factory and trust manager taken from SslConfig.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new LoggingInterceptor("TAG", (byte) 0))
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .sslSocketFactory(sslBuilder.sslSocketFactory, sslBuilder.trustManager)
                .build();

        HttpClient.initClient(client);
    }


    public static void getRequest(String url, ResultCallback callback) {
        HttpClient.get().url(url).build().execute(callback);
    }

    public static void postWithParams(String url, Map<String, String> params, ResultCallback callback) {
        HttpClient.post()
                .url(url)
                .params(params)
                .build().execute(callback);
    }

    public static void postWithHeadersAndParams(String url, Map<String, String> headers, Map<String, String> params, ResultCallback callback) {
        HttpClient.post()
                .url(url)
                .headers(headers)
                .params(params)
                .build().execute(callback);
    }

    private static String loadAppKey() {
        return PixelStarApplication.instance.getResources().getString(R.string.a5);
    }

    private static String loadAppSecret() {
        return PixelStarApplication.instance.getResources().getString(R.string.a7);
    }

    /**
     * The sign value is the hash of key, timestamp and secret joined in that order, and it
     * overwrites any existing sign entry; TemplateApi puts the same timestamp under ts before
     * calling this.
     */
    public static void signParams(Map<String, String> params, String timestamp) {
        params.put("sign", HashUtil.hash(ApiClient.appKey + timestamp + ApiClient.appSecret));
    }

    public static void addDeviceParams(Map<String, String> params) {
        Context context = PixelStarApplication.instance;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getWidth and getHeight are tried first; if either throws, the size comes from
        // the resource display metrics instead.
        try {
            screenWidth = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            final DisplayMetrics displayMetrics = context.getResources()
                    .getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;
        }
        params.put("appversion", PixelStarApplication.getAppVersion());
        params.put("osid", "2");
        params.put("screen", PixelStarApplication.getScreenSize());
        params.put("pkgname", PixelStarApplication.instance.getPackageName());
        params.put("device", PixelStarApplication.getDeviceInfo().getUuid());
        params.put("screen-width", String.valueOf(screenWidth));
        params.put("screen-height", String.valueOf(screenHeight));

        Locale localLanguage = ActivityLifecycleHelper.getLocale(context);
        // Only Chinese keeps its full locale string, such as zh_CN, so the region is sent; every
        // other language sends just its language code, such as en.
        String lang = localLanguage.getLanguage().equals("zh") ? localLanguage.toString() : localLanguage.getLanguage();
        params.put("locale", lang);
        params.put("appSign", AppSignUtil.getSignature(context, context.getPackageName()));
        params.put("appBuildTime", "1544601251462");
        params.put("chn", PixelStarApplication.getChannel());
    }
}
