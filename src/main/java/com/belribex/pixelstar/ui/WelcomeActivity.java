/*
 * Splash screen. It finishes at once on a duplicate launch; otherwise it starts fetching the
 * payment-method switches, the app config and the pay status, then opens the guide or main screen
 * after 2.5 s. Navigation requires both the delay to elapse and the activity to be resumed, and
 * the resumed flag gates the delayed runnable against onResume. The app config can finish the
 * splash, persist a check flag, and mark that an update is needed or delete a stored APK.
 */
package com.belribex.pixelstar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.garnelio.colorin.AppVersion;
import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.HashUtil;
import com.garnelio.colorin.HttpCallback;
import com.garnelio.colorin.HttpClient;
import com.garnelio.colorin.PaymentUtils;
import com.garnelio.colorin.R;
import com.garnelio.colorin.ResponseHandler;
import com.garnelio.colorin.SplashImageHelper;
import com.garnelio.colorin.TemplateApi;
import com.garnelio.colorin.TimeUtils;
import com.google.gson.reflect.TypeToken;
import com.garnelio.colorin.AppPrefs;
import com.google.gson.Gson;
import com.belribex.binding.entity.PayConfig;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.AppConfigResult;
import com.belribex.pixelstar.entity.CommConfig;
import com.belribex.pixelstar.entity.PayVerificationResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class WelcomeActivity extends BaseActivity {

    /**
     * Static reference set in onCreate and cleared in onDestroy.
     */
    public static WelcomeActivity instance;
    /**
     * Gate shared by the delayed runnable and onResume; whichever comes second performs the
     * navigation.
     */
    private boolean resumed = false;
    private Handler handler = new Handler();
    private TemplateApi dataRequest;
    private ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A duplicate launch returns before the layout is set or instance is assigned.
        if (isDuplicateLaunch()) {
            finish();
            return;
        }
        setContentView(R.layout.a8);
        instance = this;
        // Starts the pay-config request; it does not depend on the views set up next.
        loadPayConfig();
        setupViews();
        loadData();
    }

    @Override
    protected final void setupViews() {
        splashImage = findViewById(R.id.j0);
    }

    @Override
    protected final void loadData() {
        SplashImageHelper.loadSplashImage(splashImage);
        SplashImageHelper.applySplashStyle(splashImage);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToNextScreen();
            }
        }, 2500);

        dataRequest = new TemplateApi(this);

        TemplateApi.getConfig(new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                String contentString = (String) response;
                ApiResult<AppConfigResult> appConfigResult;
                // A parse failure is rethrown from the callback as IllegalArgumentException
                // carrying the raw response; a null parse result is ignored.
                try {
                    Type type = new TypeToken<ApiResult<AppConfigResult>>() {
                    }.getType();
                    appConfigResult = new Gson().fromJson(contentString, type);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Illegal JSON: " + contentString);
                }

                if (appConfigResult == null) {
                    return;
                }

                handleAppConfig(appConfigResult.getData());
            }

            @Override
            public void onError(Exception error) {

            }
        });
        // Pay status runs independently of the config request above.
        loadPayStatus();
    }

    /**
     * 数据获取
     */
    private void loadPayStatus() {
        // A token is obtained before verification is requested; token, network or empty-data
        // failures leave the application's pay flags unchanged.
        BindingPrefs.requestToken(this, new BindingPrefs.TokenCallback() {
            @Override
            public void onSuccess() {
                dataRequest.getPayVerification(new HttpCallback() {
                    @Override
                    public void onSuccess(Object userData) {
                        String contentString = (String) userData;
                        PayVerificationResult payVerificationResult = new Gson().fromJson(contentString, PayVerificationResult.class);
                        if (payVerificationResult == null) {
                            return;
                        }
                        PayVerificationResult.PayBean data=payVerificationResult.getData();
                        if(data==null){
                            return;
                        }
                        // The flags are stored in static application fields for other screens to
                        // read.
                        PixelStarApplication.isPayed=data.getIsPayed();
                        PixelStarApplication.isPayedAll=data.getIsPayedAll();
                    }

                    @Override
                    public void onError(Exception error) {
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void loadPayConfig() {
        // The sign is HashUtil.hash of appId, timestamp and secret concatenated in that order, so
        // the same timestamp must also be sent as ts.
        String timestamp =  TimeUtils.currentTimestamp();
        Map<String, String> headers = new HashMap<String, String>();
        PaymentUtils.addCommonParams(this, headers);
        String appId = getResources().getString(R.string.a5);
        String secret = getResources().getString(R.string.a7);
        headers.put("appId",appId);
        headers.put("ts",timestamp);
        headers.put("sign",HashUtil.hash(appId + timestamp + secret));

        HttpClient.post("https://api.vendor.example/cameraSeries/getPayConfig.php", headers, new ResponseHandler.Callback() {

            @Override
            public void onSuccess(int statusCode, Object userData) {
                String contentString = (String) userData;
                PayConfig result = null;
                // A parse failure is swallowed, leaving result null, so the method returns below.
                try {
                    result = new Gson().fromJson(contentString, PayConfig.class);
                } catch (Exception e) {

                }

                if (result == null || result.getData() == null) {
                    return;
                }
                BindingPrefs.setAlipaySwitch(PixelStarApplication.instance, result.getData().getPaySwitch().isAlipay());
                BindingPrefs.setQpaySwitch(PixelStarApplication.instance, result.getData().getPaySwitch().isQqPay());
                BindingPrefs.setWechatSwitch(PixelStarApplication.instance, result.getData().getPaySwitch().isWechatPay());

            }

            @Override
            public void onFailure(IOException error) {

            }
        });
    }

    private void handleAppConfig(AppConfigResult result) {
        // A null config finishes the splash.
        if (result == null) {
            finish();
            return;
        }
        // When the app check is false, the splash is finished, but execution continues and the
        // check flag and version state are still stored.
        if (result.isAppCheck() == false) {
            finish();
        }
        AppPrefs.getInstance(PixelStarApplication.instance);
        AppPrefs.putPreference("inCheckTime", result.getIsCheck());

        if (result.getLatestAppVer() == null || PixelStarApplication.instance == null) {
            return;
        }

        // A negative comparison is treated as the installed version being older than the latest
        // one.
        int versionOrder = new AppVersion(PixelStarApplication.getAppVersion()).compareTo(new AppVersion(result.getLatestAppVer()));
        if (versionOrder < 0) {
            AppPrefs.getInstance(PixelStarApplication.instance);
            AppPrefs.setAppNeedUpdate(true);

            // If MainActivity is not alive, only the persisted flag records the update.
            if (MainActivity.instance == null || MainActivity.instance.isDestroyed()) {
                return;
            }

            // Otherwise, the live main screen is asked directly to check for the update.
            MainActivity.instance.checkAppUpdateOnce();
        } else {
            // When up to date, the file at the configured APK path is deleted; the result of
            // delete is ignored.
            File file = new File(CommConfig.getApkPath());
            file.delete();
            AppPrefs.getInstance(PixelStarApplication.instance);
            AppPrefs.setAppNeedUpdate(false);
        }
    }

    /**
     * A launch counts as a duplicate only when this activity is not the task root and the intent
     * is either a launcher MAIN intent or carries the brought-to-front flag.
     */
    private boolean isDuplicateLaunch() {
        if (!isTaskRoot()) {
            Intent mainIntent = getIntent();
            String action = mainIntent.getAction();
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action.equals(Intent.ACTION_MAIN)) {
                return true;
            }
            // Check for the FLAG_ACTIVITY_BROUGHT_TO_FRONT flag.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the second caller navigates. Normal flow: onResume sets resumed to true, then the 2500
     * ms runnable sees true and navigates. If the app was paused meanwhile, the runnable only sets
     * the flag, and the next onResume navigates.
     */
    private void goToNextScreen() {
        if (resumed == true) {
            AppPrefs.getInstance(this);
            // An empty stored value means the guide has not been shown yet; it is shown once, and
            // "false" is stored so later launches go to MainActivity.
            if (TextUtils.isEmpty(AppPrefs.getNavigationShow())) {
                startActivity(new Intent(this, NavigationActivity.class));
                AppPrefs.getInstance(this);
                AppPrefs.putPreference("navigationShow", "false");
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        } else {
            resumed = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag on pause defers navigation until the next resume.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed == true) {
            goToNextScreen();
        }

        resumed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and home key events are consumed during the splash.
        return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) ? true : super.onKeyDown(keyCode, event);
    }
}
