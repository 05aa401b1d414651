/*
 * Lets the user authorize with QQ or WEIXIN through UMShareAPI inside a TipDialog and, for types 1
 * and 4, trades the returned uid for a server token. The static starters put a type from 1 to 4 in
 * the intent, and loadData reads it, shows the dialog and wires its options to getPlatformInfo
 * with authListener. When authorization completes, bindAccount posts signed parameters. A good
 * reply stores the token, state, name and avatar in BindingPrefs and leaves via onBackPressed,
 * while a failure clears the state and deletes both authorizations. The static instance lives from
 * onCreate to onDestroy, and handleResponse and onConfirm do nothing once it is null.
 */
package com.belribex.binding;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.ApiClient;
import com.garnelio.colorin.AppPrefs;
import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.HashUtil;
import com.garnelio.colorin.HttpCallback;
import com.garnelio.colorin.R;
import com.garnelio.colorin.TimeUtils;
import com.garnelio.colorin.TipDialog;
import com.garnelio.colorin.SharePlatform;
import com.google.gson.Gson;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.belribex.binding.entity.TokenResult;
import com.belribex.pixelstar.PixelStarApplication;

import java.util.HashMap;
import java.util.Map;

public class BindingActivity extends BaseActivity {
    /**
     * Intent extra holding the type from 1 to 4; loadData reads it with a default of 1.
     */
    public static String typeExtraKey = "type";
    /**
     * Both for-result starters use this same code, so a caller cannot tell type 1 from type 4 by
     * request code alone.
     */
    public static int requestCode = 6;
    /**
     * Result extra whose value is the BindingPrefs binding state string, set in onBackPressed.
     */
    public static String bindingSucKey = "bindingSuc";
    public static String loginSucKey = "loginSuc";
    /**
     * Published in onCreate and cleared in onDestroy so late dialog or HTTP callbacks can tell the
     * screen is gone.
     */
    public static BindingActivity instance = null;
    private Intent intent;
    /**
     * Read in loadData; onComplete switches on it to decide whether the server is called.
     */
    private int bindingType;

    /**
     * Passed to getPlatformInfo for both platforms; each path hides the loading shown in onOption,
     * directly or, for types 1 and 4, through bindAccount's callbacks.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SharePlatform platform) {
            //授权开始的回调
        }

        @Override
        public void onComplete(SharePlatform platform, int action, Map<String, String> data) {
            // Maps the platform to the server's pid code: WEIXIN gives "3", QQ gives "2", and any
            // other platform leaves it empty.
            String pid = "";
            if (platform.equals(SharePlatform.WEIXIN)) {
                pid = "3";
            } else if (platform.equals(SharePlatform.QQ)) {
                pid = "2";
            }
            String puid = data.get("uid");
            // Only types 1 and 4 call the server. Types 2 and 3 only hide the loading once
            // authorization completes.
            switch (bindingType) {
                case 1:
                case 4:
                    bindAccount(pid, puid, data.get("name"), data.get("iconurl"));
                    break;
                case 2:
                case 3:
                    hideLoading();
                    break;
            }
        }

        @Override
        public void onError(SharePlatform platform, int action, Throwable t) {
            // Deletes the stored authorization of both platforms, not only the one that failed.
            UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, SharePlatform.WEIXIN, null);
            UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, SharePlatform.QQ, null);

            hideLoading();
        }

        @Override
        public void onCancel(SharePlatform platform, int action) {
            hideLoading();
        }
    };

    /**
     * Type 1 with requestCode, so the caller's onActivityResult receives the outcome.
     */
    public static void startBindingForResult(Activity activity) {
        Intent intent = new Intent(activity, BindingActivity.class);
        intent.putExtra(typeExtraKey, 1);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Type 4 also returns a result, with the same request code as type 1.
     */
    public static void startLoginForResult(Activity activity) {
        Intent intent = new Intent(activity, BindingActivity.class);
        intent.putExtra(typeExtraKey, 4);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Type 2 starts without a result, so the bindingSucKey extra reaches no caller.
     */
    public static void startBinding(Activity activity) {
        Intent intent = new Intent(activity, BindingActivity.class);
        intent.putExtra(typeExtraKey, 2);
        activity.startActivity(intent);
    }

    /**
     * Type 3 shows the bound notice, without a result.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BindingActivity.class);
        intent.putExtra(typeExtraKey, 3);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content view is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set before loadData so the dialog's callbacks see a live instance.
        instance = this;

        setTransitionAnim(false, 0);

        loadData();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, including after a successful bind; the bindingSucKey
        // extra carries the stored binding state, "true" once bound.
        setResult(RESULT_OK, new Intent().putExtra(bindingSucKey, BindingPrefs.getBindingState(this)));

        BindingPrefs.bindingRedirected = false;

        // setResult comes before this call so the result is attached before the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared so a response arriving after destruction is ignored by handleResponse.
        instance = null;

        UMShareAPI.get(this).release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result, whatever its request code, to UMShareAPI so it can finish the
        // authorization started in onOption.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    private void bindAccount(String pid, String puid, String name, String iconUrl) {
        String timestamp = TimeUtils.currentTimestamp();
        String appId = getResources().getString(R.string.a5);

        Map<String, String> params = new HashMap<String, String>();
        params.put("appId", appId);
        // The sign hashes appId, the timestamp and a second string resource joined in that order;
        // ts must carry this same timestamp.
        params.put("sign", HashUtil.hash(appId + timestamp + getResources().getString(R.string.a7)));
        params.put("ts", timestamp);
        params.put("appversion", PixelStarApplication.getAppVersion());
        params.put("osid", "2");
        params.put("pid", pid);
        params.put("puid", puid);
        params.put("device", PixelStarApplication.getDeviceInfo().getUuid());
        params.put("chn", PixelStarApplication.getChannel());

        ApiClient.postWithHeadersAndParams("https://api.photoapp.example/cameraSeries/bindAccount.php", BindingPrefs.getAuthHeaders(this), params, new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((String) result);
            }

            @Override
            public void onError(Exception e) {
                hideLoading();

                Toast.makeText(BindingActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();

                // Clearing the state to "" means a later back press reports "" rather than "true".
                BindingPrefs.setBindingState(BindingActivity.this, "");

                UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, SharePlatform.WEIXIN, null);
                UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, SharePlatform.QQ, null);
            }

            private void handleResponse(String response) {
                // The reply may arrive after onDestroy; then nothing is stored, shown or hidden.
                if (instance == null) {
                    return;
                }
                hideLoading();

                TokenResult tokenResult = null;

                // Malformed JSON leaves tokenResult null and falls to the failure branch with no
                // toast.
                try {
                    tokenResult = new Gson().fromJson(response, TokenResult.class);
                } catch (Exception ignored) {
                }

                // Success needs code 0, non-null data and a non-null token; for example, code 0
                // with null data takes the failure branch.
                if (tokenResult != null && tokenResult.getCode() == 0 && tokenResult.getData() != null && tokenResult.getData().getToken() != null) {
                    String token = tokenResult.getData().getToken();
                    BindingPrefs.setToken(BindingActivity.this, token);
                    BindingPrefs.setBindingState(BindingActivity.this, "true");
                    // Name and avatar come from the platform data in onComplete and are stored
                    // through the application context.
                    BindingPrefs.setBindingName(PixelStarApplication.instance, name);
                    BindingPrefs.setBindingAvatar(PixelStarApplication.instance, iconUrl);

                    // The state is already "true", so the result extra reports a successful bind.
                    BindingActivity.this.onBackPressed();

                    // These calls still run after onBackPressed, because requesting finish does
                    // not stop this method.
                    AppPrefs.getInstance(BindingActivity.this);
                    AppPrefs.setAppBindingSuccess(1);

                    BindingPrefs.openBinding(BindingActivity.this);
                } else {
                    // Only a parsed reply has a message to show.
                    if (tokenResult != null) {
                        Toast.makeText(BindingActivity.this, tokenResult.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                    BindingPrefs.setBindingState(BindingActivity.this, "");

                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, SharePlatform.WEIXIN, null);
                    UMShareAPI.get(BindingActivity.this).deleteOauth(BindingActivity.this, SharePlatform.QQ, null);
                }
            }
        });
    }

    @Override
    protected final void setupViews() {
        setTransitionAnim(false, 0);
    }

    @Override
    protected final void loadData() {
        intent = getIntent();

        bindingType = intent.getIntExtra(typeExtraKey, 1);

        final TipDialog dialog = new TipDialog(this, bindingType);
        dialog.show();

        // Every dismissal finishes the activity, so the screen lives only as long as the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BindingActivity.this.finish();
            }
        });

        dialog.listener = new TipDialog.TipListener() {
            @Override
            public void onConfirm() {
                if (instance == null) {
                    return;
                }
                // Leaving through onBackPressed sets the result extra before finishing.
                BindingActivity.this.onBackPressed();
            }

            @Override
            public void onOption(int type) {
                showLoading(true);
                // Option numbers differ from the pid codes: option 1 starts QQ, whose pid is "2",
                // and option 2 starts WEIXIN, whose pid is "3".
                switch (type) {
                    case 1:
                        UMShareAPI.get(BindingActivity.this).getPlatformInfo(BindingActivity.this, SharePlatform.QQ, authListener);
                        break;
                    case 2:
                        UMShareAPI.get(BindingActivity.this).getPlatformInfo(BindingActivity.this, SharePlatform.WEIXIN, authListener);
                        break;
                    case 3:
                        break;
                }
            }
        };
    }
}
