/*
 * Stores a login token, binding details (state, name, avatar) and three payment switch flags in
 * the app's default shared preferences, caching the preferences object in a static field on first
 * use. requestToken fetches a token from the server only when none is stored: it signs the
 * request, saves the returned token and then notifies the callback. getAuthHeaders turns the
 * stored token into a Bearer header. bindIfNeeded and bindOnce open the binding screen when a
 * token exists but the binding state is not "true", and both set the shared bindingRedirected
 * flag. unbindAll clears the state, the share logins and the token.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.umeng.socialize.UMShareAPI;
import com.belribex.binding.BindingActivity;
import com.belribex.binding.entity.TokenResult;
import com.belribex.pixelstar.PixelStarApplication;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public final class BindingPrefs {
    /**
     * Cached from the first context passed in; later calls reuse it whatever context they receive.
     */
    private static SharedPreferences preferences;
    /**
     * Set whenever a binding redirect starts; bindOnce does nothing while it is true.
     */
    public static boolean bindingRedirected;
    /**
     * Public and non-final, so reassigning these keys changes which entries the switch getters and
     * setters use.
     */
    public static String alipaySwitchKey = "alipaySwitch";
    public static String qpaySwitchKey = "qpaySwitch";
    public static String wechatSwitchKey = "wechatSwitch";

    public static boolean initialized;

    private static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * getToken right after returns the new value.
     */
    public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("token", token);
        editor.apply();
    }

    public static String getToken(Context context) {
        // An empty string means "no token"; requestToken, getAuthHeaders and the bind methods all
        // test against "".
        return getPreferences(context).getString("token", "");
    }

    public static void setBindingState(Context context, String bindingState) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("bindingState", bindingState);
        editor.apply();
    }

    public static String getBindingState(Context context) {
        // Only the exact string "true" counts as bound in the bind methods; unbindAll resets it to
        // "".
        return getPreferences(context).getString("bindingState", "");
    }

    public static void setBindingName(Context context, String bindingName) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("bindingName", bindingName);
        editor.apply();
    }

    public static String getBindingName(Context context) {
        return getPreferences(context).getString("bindingName", "");
    }

    public static void setBindingAvatar(Context context, String bindingAvatar) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("bindingAvatar", bindingAvatar);
        editor.apply();
    }

    public static String getBindingAvatar(Context context) {
        return getPreferences(context).getString("bindingAvatar", "");
    }

    public static void setAlipaySwitch(Context context, boolean on) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(alipaySwitchKey, on);
        editor.apply();
    }
    public static boolean getAlipaySwitch(Context context) {
        // Each switch reads false until it has been set.
        return getPreferences(context).getBoolean(alipaySwitchKey, false);
    }

    public static void setQpaySwitch(Context context, boolean on) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(qpaySwitchKey, on);
        editor.apply();
    }
    public static boolean getQpaySwitch(Context context) {
        return getPreferences(context).getBoolean(qpaySwitchKey, false);
    }

    public static void setWechatSwitch(Context context, boolean on) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(wechatSwitchKey, on);
        editor.apply();
    }
    public static boolean getWechatSwitch(Context context) {
        return getPreferences(context).getBoolean(wechatSwitchKey, false);
    }

    /**
     * With no token the map stays empty, so callers send no Authorization header rather than a
     * bare "Bearer ". Token "abc" gives {"Authorization": "Bearer abc"}.
     */
    public static Map<String, String> getAuthHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        if (!("".equals(BindingPrefs.getToken(context)))) {
            headers.put("Authorization", "Bearer " + BindingPrefs.getToken(context));
        }
        return headers;
    }

    public static void requestToken(Context context, TokenCallback callback) {
        // A stored token skips the network entirely and succeeds synchronously in the else branch.
        if ("".equals(getToken(context))) {

            // When offline, the method shows the toast and fails at once without sending a
            // request.
            if (!PixelStarApplication.isNetworkAvailable()) {
                android.widget.Toast.makeText(
                        context,
                        context.getResources().getString(R.string.br),
                        android.widget.Toast.LENGTH_SHORT).show();
                callback.onFailure();
                return;
            }

            //Token没有获取
            String ts = TimeUtils.currentTimestamp();
            String appId = context.getResources().getString(R.string.a5);
            String secret = context.getResources().getString(R.string.a7);
            // The sign is the hash of appId, timestamp and secret concatenated in that order; the
            // same ts value is also sent as a parameter beside it.
            String sign = HashUtil.hash(appId + ts + secret);

            Map<String, String> params = new HashMap<>();
            // Common params go in first, so the puts below replace any entry with the same key.
            PaymentUtils.addCommonParams(context, params);
            params.put("appId", appId);
            params.put("ts", ts);
            params.put("sign", sign);
            params.put("device", PixelStarApplication.getDeviceInfo().getUuid());
            params.put("chn", PixelStarApplication.getChannel());
            ApiClient.postWithParams("https://api.service.example/cameraSeries/getToken.php", params, new HttpCallback() {
                @Override
                public void onSuccess(Object body) {
                    // The body is cast to String; parseResponse treats anything it cannot parse as
                    // failure.
                    parseResponse((String) body);
                }

                @Override
                public void onFailure(Exception error) {
                    android.widget.Toast.makeText(
                            context,
                            context.getResources().getString(R.string.br),
                            android.widget.Toast.LENGTH_SHORT).show();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }

                private void parseResponse(String response) {
                    TokenResult data = null;
                    // A parse exception is swallowed and leaves data null, which the check below
                    // reports as failure.
                    try {
                        data = new Gson().fromJson(response, TokenResult.class);
                    } catch (Exception e) {

                    }
                    // Both an unparseable reply and a reply without a data object show the toast
                    // and call onFailure.
                    if (data == null || data.getData() == null) {
                        android.widget.Toast.makeText(
                                context,
                                context.getResources().getString(R.string.br),
                                android.widget.Toast.LENGTH_SHORT).show();
                        if (callback != null) {
                            callback.onFailure();
                        }
                        return;
                    }
                    // The token is saved before onSuccess, so the callback can already read it
                    // through getToken or getAuthHeaders.
                    BindingPrefs.setToken(context, data.getData().getToken());
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            });

        } else {
            callback.onSuccess();
        }
    }


    /**
     * Opens the binding screen without checking the token or the binding state.
     */
    public static void openBinding(Activity activity) {
        BindingActivity.start(activity);
    }

    /**
     * Unlike bindOnce, this ignores bindingRedirected and launches for a result on every
     * qualifying call. It sets the flag, so later bindOnce calls do nothing.
     */
    public static void bindIfNeeded(Activity activity) {
        if (!"".equals(BindingPrefs.getToken(activity)) &&
                !"true".equals(BindingPrefs.getBindingState(activity))) {
            BindingPrefs.bindingRedirected = true;
            BindingActivity.startBindingForResult(activity);
        }
    }

    /**
     * Redirects only when no earlier redirect set the flag, a token exists and the state is not
     * "true".
     */
    public static void bindOnce(Activity activity) {
        if (!bindingRedirected) {
            if (!"".equals(BindingPrefs.getToken(activity)) &&
                    !"true".equals(BindingPrefs.getBindingState(activity))) {
                BindingPrefs.bindingRedirected = true;
                BindingActivity.startBinding(activity);
            }
        }
    }

    public static void unbindAll(Activity activity) {
        // Without the application instance, the method returns before changing anything.
        if (PixelStarApplication.instance == null) {
            return;
        }
        BindingPrefs.setBindingState(activity, "");
        // A null listener is passed, so the outcome of removing each platform login is not
        // observed.
        UMShareAPI.get(activity).deleteOauth(activity, SharePlatform.WEIXIN, null);
        UMShareAPI.get(activity).deleteOauth(activity, SharePlatform.QQ, null);
        // The token is cleared last, through the application context rather than the activity.
        BindingPrefs.setToken(PixelStarApplication.instance, "");
    }

    /**
     * requestToken calls exactly one of these per request. On success the token is already stored.
     */
    public interface TokenCallback {
        void onSuccess();
        void onFailure();
    }
}
