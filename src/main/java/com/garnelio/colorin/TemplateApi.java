/*
 * Sends the template service's POST requests, one method per endpoint, each joining
 * ApiClient.baseUrl with a fixed path. Every method builds a fresh parameter map holding a
 * timestamp, the app id, a sign value and device fields, adds any fields of its own, and passes it
 * to ApiClient together with the caller's HttpCallback. The instance methods also attach a bearer
 * Authorization header whenever BindingPrefs holds a token other than the empty string; getConfig
 * is static and never sends a header. Results reach the caller only through the callback.
 */
package com.garnelio.colorin;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class TemplateApi {
    /**
     * Only used to read the login token from BindingPrefs.
     */
    private Context appContext;

    /**
     * Sent as count and index by getMultiTemplates; nothing in this class changes them, so every
     * call sends count 1000 and index 1.
     */
    private int pageSize = 1000;
    private int pageIndex = 1;

    public TemplateApi(Context context) {
        appContext = context;
    }

    public static void getConfig(HttpCallback callback) {
        String url = ApiClient.baseUrl + "cameraSeries/getConfig.php";
        // Sent without an Authorization header, even when a token is stored.
        ApiClient.postWithParams(url, signedParams(), callback);
    }

    public final void getMultiHome(HttpCallback callback) {
        String url = ApiClient.baseUrl + "colorfill/getMultiHome.php";

        Map<String, String> header = new HashMap<String, String>();
        // The header is added only when the stored token is not the empty string; otherwise the
        // map goes out empty.
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }
        // 参数
        Map<String, String> params = signedParams();

        // 支持性
        params.put("supportHigh", "0");
        // The only field this endpoint adds beyond the signed set is supportHigh, which is always
        // 0.
        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    public final void getStore(HttpCallback callback) {
        String url = ApiClient.baseUrl + "colorfill/getStore.php";
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }

        // 参数
        Map<String, String> params = signedParams();
        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    public final void getMultiTemplates(String categoryId, HttpCallback callback) {
        String url = ApiClient.baseUrl + "colorfill/getMultiTemplate.php";
        // 请求头部
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }
        // 填充参数
        Map<String, String> params = signedParams();
        // TemplateListFragment passes only a non-null id here, because requestTemplates returns
        // early on null.
        params.put("categoryId", categoryId);

        params.put("count", "" + pageSize);
        params.put("index", "" + pageIndex);

        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    public final void checkUpdate(HttpCallback callback) {
        String url = ApiClient.baseUrl + "cameraSeries/update.php";
        // 头
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }

        // 参数
        Map<String, String> params = commonParams();
        // Uses commonParams, which signs through ApiClient.signParams; the map it returns has the
        // same keys and values as the one signedParams builds.
        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    private static Map<String, String> commonParams() {
        // The same timestamp goes into ts and into the signature input, so both match within one
        // request.
        String timestamp = TimeUtils.currentTimestamp();

        // 公共参数
        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", timestamp);
        params.put("appId", ApiClient.appKey);
        ApiClient.signParams(params, timestamp);
        ApiClient.addDeviceParams(params);
        return params;
    }

    public final void getProEdition(String type, String productId, HttpCallback callback) {
        String url = ApiClient.baseUrl + "colorfill/getProEdition.php";
        // 填充请求头部
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }

        // 填充参数
        Map<String, String> params = signedParams();
        params.put("type", type);
        params.put("productId", productId);
        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    public final void getFunctions(HttpCallback callback) {
        String url = ApiClient.baseUrl + "colorfill/getFunction.php";
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }

        // 参数
        Map<String, String> params = signedParams();
        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    public final void getPayVerification(HttpCallback callback) {
        String url = ApiClient.baseUrl + "colorfill/getPayVerification.php";
        Map<String, String> header = new HashMap<String, String>();
        if (!"".equals(BindingPrefs.getToken(appContext))) {
            header.put("Authorization", "Bearer " + BindingPrefs.getToken(appContext));
        }

        // 参数
        Map<String, String> params = signedParams();
        ApiClient.postWithHeadersAndParams(url, header, params, callback);
    }

    /**
     * Computes inline the same sign value that ApiClient.signParams would; the device fields are
     * added after signing and are not part of the signature input.
     */
    private static Map<String, String> signedParams() {
        String timestamp = TimeUtils.currentTimestamp();
        Map<String, String> params = new HashMap<String, String>();
        params.put("ts", timestamp);
        params.put("appId", ApiClient.appKey);
        params.put("sign", HashUtil.hash(ApiClient.appKey + timestamp + ApiClient.appSecret));
        ApiClient.addDeviceParams(params);
        return params;
    }
}
