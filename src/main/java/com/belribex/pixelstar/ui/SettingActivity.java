/*
 * Settings screen with four buttons (Pro, a tab button, feedback and update) whose highlight is
 * driven by selectTab, plus a version label and an update badge. loadData wires the clicks and
 * shows the Pro button only when the app-wide isPayedAll is not "1". It then refreshes that flag
 * from the server once a token has been obtained. The Pro button opens ProIntroActivity with
 * request code 3. If that returns 259 with pixelPayTag "true", this screen hides Pro, reloads pay
 * status and passes result 258 on to its own caller. The update button fetches update info and may
 * show an UpdateDialog, with canUpdate preventing overlapping checks.
 */
package com.belribex.pixelstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.AppPrefs;
import com.garnelio.colorin.HttpCallback;
import com.google.gson.Gson;
import com.garnelio.colorin.R;
import com.garnelio.colorin.TemplateApi;
import com.google.gson.reflect.TypeToken;
import com.garnelio.colorin.UpdateDialog;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ApiResult;
import com.belribex.pixelstar.entity.PayVerificationResult;
import com.belribex.pixelstar.entity.UpdateAppResult;

import java.lang.reflect.Type;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    public static SettingActivity instance;
    private Button proButton;
    private Button tabButton;
    private Button feedbackButton;
    private Button updateButton;
    private TextView versionText;
    private ImageView updateBadge;
    private TemplateApi requestHelper;
    /**
     * False while an update request is in flight; both callbacks set it back to true.
     */
    public boolean canUpdate = true;

    /**
     * Opened with request code 2.
     */
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SettingActivity.class), 2);
        activity.overridePendingTransition(R.anim.a_, R.anim.aa);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a6);
        instance = this;
        this.setupViews();
        this.loadData();
    }

    @Override
    protected final void setupViews() {
        backButton = (ImageView) this.findViewById(R.id.a5);
        proButton = (Button) this.findViewById(R.id.ah);
        tabButton = (Button) this.findViewById(R.id.a_);
        feedbackButton = (Button) this.findViewById(R.id.ag);
        updateButton = (Button) this.findViewById(R.id.ai);
        versionText = (TextView) this.findViewById(R.id.h0);
        updateBadge = (ImageView) this.findViewById(R.id.c_);
    }

    @Override
    protected final void loadData() {
        requestHelper = new TemplateApi(this);
        loadPayStatus();
        backButton.setOnClickListener(this);
        proButton.setOnClickListener(this);
        tabButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);
        // "1" in the app-wide flag means everything is paid, so the Pro button is hidden.
        if ("1".equals(PixelStarApplication.isPayedAll)) {
            proButton.setVisibility(View.GONE);
        } else {
            proButton.setVisibility(View.VISIBLE);
        }
        versionText.setText("Version " + PixelStarApplication.getAppVersion());
        // getInstance is called before the static isAppNeedUpdate check, the same order used in
        // onClick.
        AppPrefs.getInstance(PixelStarApplication.instance);
        if (AppPrefs.isAppNeedUpdate()) {
            updateBadge.setVisibility(View.VISIBLE);
        } else {
            updateBadge.setVisibility(View.GONE);
        }
        // The Pro button is highlighted by default; onResume does the same.
        this.selectTab(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a5:
                this.onBackPressed();
                break;
            case R.id.ah:
                this.selectTab(0);
                // Opens the Pro screen with action type 2 and an empty product id; its result is
                // handled under request code 3 in onActivityResult.
                ProIntroActivity.startForResult(this, 2, "", "从设置Pro按钮", "");
                break;
            case R.id.a_:
                this.selectTab(1);
                break;
            case R.id.ag:
                this.selectTab(2);
                FeedbackActivity.startFeedback(this);
                break;
            case R.id.ai:
                this.selectTab(3);
                // While a check is running, further taps only change the highlight.
                if (!canUpdate) return;
                AppPrefs.getInstance(PixelStarApplication.instance);
                if (AppPrefs.isAppNeedUpdate()) {
                    canUpdate = false;
                    this.checkForUpdate();
                } else {
                    // When no update is needed, the highlight returns to Pro and the d3 message is
                    // shown.
                    this.selectTab(0);
                    Toast.makeText(this, this.getResources().getString(R.string.d3), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        this.setTransitionAnim(true, 2);
        super.onBackPressed();
    }

    /**
     * Positions 0..3 map to the Pro, tab, feedback and update buttons. The chosen button gets the
     * hc background and bz color; the others get hd and by. Any other value leaves all four
     * unchanged.
     */
    private void selectTab(int position) {
        switch (position) {
            case 0:
                proButton.setBackgroundResource(R.drawable.hc);
                proButton.setTextColor(this.getResources().getColor(R.color.bz));
                tabButton.setBackgroundResource(R.drawable.hd);
                tabButton.setTextColor(this.getResources().getColor(R.color.by));
                feedbackButton.setBackgroundResource(R.drawable.hd);
                feedbackButton.setTextColor(this.getResources().getColor(R.color.by));
                updateButton.setBackgroundResource(R.drawable.hd);
                updateButton.setTextColor(this.getResources().getColor(R.color.by));
                break;
            case 1:
                proButton.setBackgroundResource(R.drawable.hd);
                proButton.setTextColor(this.getResources().getColor(R.color.by));
                tabButton.setBackgroundResource(R.drawable.hc);
                tabButton.setTextColor(this.getResources().getColor(R.color.bz));
                feedbackButton.setBackgroundResource(R.drawable.hd);
                feedbackButton.setTextColor(this.getResources().getColor(R.color.by));
                updateButton.setBackgroundResource(R.drawable.hd);
                updateButton.setTextColor(this.getResources().getColor(R.color.by));
                break;
            case 2:
                proButton.setBackgroundResource(R.drawable.hd);
                proButton.setTextColor(this.getResources().getColor(R.color.by));
                tabButton.setBackgroundResource(R.drawable.hd);
                tabButton.setTextColor(this.getResources().getColor(R.color.by));
                feedbackButton.setBackgroundResource(R.drawable.hc);
                feedbackButton.setTextColor(this.getResources().getColor(R.color.bz));
                updateButton.setBackgroundResource(R.drawable.hd);
                updateButton.setTextColor(this.getResources().getColor(R.color.by));
                break;
            case 3:
                proButton.setBackgroundResource(R.drawable.hd);
                proButton.setTextColor(this.getResources().getColor(R.color.by));
                tabButton.setBackgroundResource(R.drawable.hd);
                tabButton.setTextColor(this.getResources().getColor(R.color.by));
                feedbackButton.setBackgroundResource(R.drawable.hd);
                feedbackButton.setTextColor(this.getResources().getColor(R.color.by));
                updateButton.setBackgroundResource(R.drawable.hc);
                updateButton.setTextColor(this.getResources().getColor(R.color.bz));
                break;
        }
    }

    private void loadPayStatus() {
        // Pay status is queried only after a token is obtained. Failures at either step are
        // ignored, leaving the current flag and button as they are.
        BindingPrefs.requestToken(this, new BindingPrefs.TokenCallback() {
            @Override
            public void onSuccess() {
                requestHelper.getPayVerification(new HttpCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        parseVerification((String) response);
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }

                    private void parseVerification(String response) {
                        PayVerificationResult result = new Gson().fromJson(response, PayVerificationResult.class);
                        if (result == null) return;
                        PayVerificationResult.PayBean payBean = result.getData();
                        // The code acts only when the server value differs from the app-wide flag.
                        // For example, flag "0" and server "1" set the flag to "1" and hide Pro,
                        // while a matching "1" changes nothing.
                        if (payBean == null || TextUtils.equals(payBean.getIsPayedAll(), PixelStarApplication.isPayedAll)) return;
                        PixelStarApplication.isPayedAll = payBean.getIsPayedAll();
                        if ("1".equals(payBean.getIsPayedAll())) {
                            proButton.setVisibility(View.GONE);
                        } else {
                            proButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void checkForUpdate() {
        // requestHelper is normally created in loadData; it is created again here if it is
        // missing.
        if (requestHelper == null) {
            requestHelper = new TemplateApi(this);
        }
        showLoading(true);
        requestHelper.checkUpdate(new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                parseUpdate((String) result);
            }

            @Override
            public void onFailure(Exception e) {
                canUpdate = true;
                hideLoading();
            }

            private void parseUpdate(String result) {
                // canUpdate is reset and loading hidden before parsing, so a bad response cannot
                // block later taps.
                canUpdate = true;
                hideLoading();
                ApiResult apiResult = null;
                try {
                    // The TypeToken keeps the generic UpdateAppResult type so Gson can build the
                    // nested data object.
                    Type type = new TypeToken<ApiResult<UpdateAppResult>>() {}.getType();
                    apiResult = new Gson().fromJson(result, type);
                } catch (Exception e) {
                }
                // The parsed result is stored in AppPrefs even when it is null after a parse
                // failure.
                AppPrefs.updateResult = apiResult;
                if (apiResult != null) {
                    // Only code "1" with non-null data goes on; any other response shows no
                    // dialog.
                    if (!"1".equals(apiResult.getCode()) || apiResult.getData() == null) return;
                    String force = ((UpdateAppResult) apiResult.getData()).getForceUpdate();
                    // A null or empty forceUpdate value means no dialog is shown.
                    if (force == null || "".equals(force)) return;
                    UpdateDialog updateDialog = new UpdateDialog(SettingActivity.this);
                    // A value of "1" makes the dialog non-cancelable; any other non-empty value
                    // leaves it cancelable.
                    if ("1".equals(force)) {
                        updateDialog.setCancelable(false);
                    }
                    // Closing the dialog moves the highlight back to Pro.
                    updateDialog.dismissListener = new UpdateDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            selectTab(0);
                        }
                    };
                    // If showing the dialog fails, the exception is ignored.
                    try {
                        updateDialog.show();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen, as from feedback or the Pro screen, always resets the
        // highlight to Pro.
        this.selectTab(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingActivity.instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a return from the Pro screen (request code 3) with result 259 is handled.
        if (requestCode == 3) {
            if (resultCode == 259) {
                // Pay status is reloaded from the server whenever 259 arrives, whether or not the
                // tag is present.
                this.loadPayStatus();
                if (data != null) {
                    String pixelPayTag = data.getStringExtra("pixelPayTag");
                    if ("true".equals(pixelPayTag)) {
                        proButton.setVisibility(View.GONE);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("pixelPayTag", pixelPayTag);
                        // Result 258 with the same tag is set for whichever activity started
                        // Settings with request code 2.
                        this.setResult(258, resultIntent);
                        BindingPrefs.bindOnce(this);
                    }
                }
            }
        }
    }

}
