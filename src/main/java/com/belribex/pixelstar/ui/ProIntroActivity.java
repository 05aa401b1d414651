/*
 * Offers three purchase tiers, fetches their prices from a server, and opens a payment panel for
 * the chosen tier. startForResult launches the screen with request code 3 and the action extras,
 * which loadData reads to set the header before requesting the editions and preselecting the
 * middle tier. Tapping a tier restyles all three through selectTier and styleTier and stores the
 * index in selectedTier. The buy button uses that index into proEditions, but only once at least
 * three editions have loaded. When the embedded ProPaymentFragment reports success, the screen
 * returns result 259 with pixelPayTag "true" and finishes.
 */
package com.belribex.pixelstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.DatabaseInitializer;
import com.garnelio.colorin.HttpCallback;
import com.google.gson.Gson;
import com.garnelio.colorin.ProPaymentFragment;
import com.garnelio.colorin.R;
import com.garnelio.colorin.StatisticsStore;
import com.garnelio.colorin.TemplateApi;
import com.belribex.pixelstar.entity.ProEditionResult;

import java.util.List;

public class ProIntroActivity extends BaseActivity implements View.OnClickListener {

    private ConstraintLayout tierLayout1;
    private ConstraintLayout tierLayout2;
    private ConstraintLayout tierLayout3;
    private TextView labelTier1;
    private TextView priceTier1;
    private TextView labelTier2a;
    private TextView labelTier2b;
    private TextView labelTier2c;
    private TextView labelTier2d;
    private TextView priceTier2;
    private TextView headerTitle;
    private TextView priceTier3;
    private ImageView closeButton;
    private Button buyButton;
    /**
     * Either 1 or 2 picks the header text; it is 1 when the extra is missing.
     */
    private int actionType;
    private String actionFrom;
    private String actionName;
    /**
     * Index 0..2 into proEditions for the highlighted tier; only selectTier writes it.
     */
    private int selectedTier;
    private String payTag;
    private TemplateApi editionRequest;
    /**
     * Null until the editions request succeeds; buying does nothing until it holds at least three
     * entries.
     */
    private List<ProEditionResult.ProEdition> proEditions;
    /**
     * Static reference set in onCreate and cleared in onDestroy.
     */
    public static ProIntroActivity instance;
    private String productId;
    private ProPaymentFragment payDialog;

    /**
     * Request code 3 is the code SettingActivity.onActivityResult checks when this screen returns.
     */
    public static void startForResult(Activity activity, int actionType, String productId, String actionFrom, String actionName) {
        Intent intent = new Intent(activity, ProIntroActivity.class);
        intent.putExtra("actionType", actionType);
        intent.putExtra("actionFrom", actionFrom);
        intent.putExtra("actionName", actionName);
        intent.putExtra("actionCategoryProductId", productId);
        activity.startActivityForResult(intent, 3);
        activity.overridePendingTransition(R.anim.w, R.anim.a4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.a5);
        instance = this;
        this.setupViews();
        this.loadData();
    }

    @Override
    protected final void setupViews() {
        tierLayout1 = (ConstraintLayout) this.findViewById(R.id.fe);
        tierLayout2 = (ConstraintLayout) this.findViewById(R.id.fc);
        tierLayout3 = (ConstraintLayout) this.findViewById(R.id.fd);
        labelTier1 = (TextView) this.findViewById(R.id.fy);
        priceTier1 = (TextView) this.findViewById(R.id.fx);
        labelTier2a = (TextView) this.findViewById(R.id.fl);
        labelTier2b = (TextView) this.findViewById(R.id.fm);
        labelTier2c = (TextView) this.findViewById(R.id.fn);
        labelTier2d = (TextView) this.findViewById(R.id.fo);
        priceTier2 = (TextView) this.findViewById(R.id.fj);
        headerTitle = (TextView) this.findViewById(R.id.fu);
        priceTier3 = (TextView) this.findViewById(R.id.fs);
        closeButton = (ImageView) this.findViewById(R.id.a5);
        buyButton = (Button) this.findViewById(R.id.ae);
        initPayDialog();
    }

    @Override
    protected final void loadData() {
        actionType = getIntent().getIntExtra("actionType", 1);
        actionFrom = getIntent().getStringExtra("actionFrom");
        actionName = getIntent().getStringExtra("actionName");
        productId = getIntent().getStringExtra("actionCategoryProductId");
        // Any action type other than 1 or 2 leaves the header text from the layout.
        if (actionType == 2) {
            headerTitle.setText(getResources().getString(R.string.c8));
        } else if (actionType == 1) {
            headerTitle.setText(getResources().getString(R.string.c9));
        }
        tierLayout1.setOnClickListener(this);
        tierLayout2.setOnClickListener(this);
        tierLayout3.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The middle tier is selected by default, before any prices have arrived.
        loadEditions();
        selectTier(1);
        StatisticsStore.recordEvent(this, "pro_introduction", actionFrom);
        DatabaseInitializer.copyDatabase(this, "pro_info_show", actionFrom);
    }

    private void loadEditions() {
        // A loading indicator is shown here, and both the success and failure paths hide it.
        showLoading(true);
        editionRequest = new TemplateApi(this);
        editionRequest.getProEdition(String.valueOf(actionType), productId, new HttpCallback() {
            @Override
            public void onSuccess(Object response) {
                parseEditions((String) response);
            }

            @Override
            public void onFailure(Exception e) {
                // The response can arrive after the activity is destroyed, so views are not
                // touched then.
                if (destroyed) return;
                hideLoading();
            }

            private void parseEditions(String response) {
                if (destroyed) return;
                hideLoading();
                // Gson returns null for null or empty input, which the next line turns into a null
                // list.
                ProEditionResult result = new Gson().fromJson(response, ProEditionResult.class);
                proEditions = result != null ? result.getData() : null;
                // With fewer than three editions, the prices keep their layout text and the buy
                // button stays inert, because onClick checks the same condition.
                if (proEditions == null || proEditions.size() < 3) return;
                // Editions 0, 1 and 2 map to tiers 1, 2 and 3; each price is shown with a yuan
                // sign in front.
                priceTier1.setText("¥" + proEditions.get(0).getPrice());
                priceTier2.setText("¥" + proEditions.get(1).getPrice());
                priceTier3.setText("¥" + proEditions.get(2).getPrice());
                if (actionType == 2) {
                    headerTitle.setText(getResources().getString(R.string.c8));
                } else if (actionType == 1) {
                    // The third edition's name is formatted into the c9 string. If the name is
                    // empty, the header keeps the unformatted c9 text set in loadData.
                    String yearProductName = proEditions.get(2).getName();
                    if (!TextUtils.isEmpty(yearProductName)) {
                        String thirdFormat = getResources().getString(R.string.c9);
                        headerTitle.setText(String.format(thirdFormat, yearProductName));
                    }
                }
            }
        });
    }

    /**
     * Alignment 0 uses the gv/gu backgrounds, which only the middle tier uses; any other value
     * uses gt/gs. Selected tiers get label color br and price color bp; unselected tiers get bq
     * and bo.
     */
    private void styleTier(final int alignment, boolean selected, ConstraintLayout container, TextView price, TextView... labels) {
        if (selected) {
            if (alignment == 0) {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.gv));
            } else {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.gt));
            }
            for (TextView label : labels) {
                label.setTextColor(getResources().getColor(R.color.br));
            }
            price.setTextColor(getResources().getColor(R.color.bp));
        } else {
            if (alignment == 0) {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.gu));
            } else {
                container.setBackgroundDrawable(getResources().getDrawable(R.drawable.gs));
            }
            for (TextView label : labels) {
                label.setTextColor(getResources().getColor(R.color.bq));
            }
            price.setTextColor(getResources().getColor(R.color.bo));
        }
    }

    /**
     * Exactly one tier is styled as selected. Values outside 0..2 change nothing, not even
     * selectedTier. headerTitle is restyled as the label of the third tier.
     */
    private void selectTier(int tier) {
        switch (tier) {
            case 0:
                selectedTier = 0;
                styleTier(1, true, tierLayout1, priceTier1, labelTier1);
                styleTier(0, false, tierLayout2, priceTier2, labelTier2a, labelTier2b, labelTier2c, labelTier2d);
                styleTier(1, false, tierLayout3, priceTier3, headerTitle);
                break;
            case 1:
                selectedTier = 1;
                styleTier(1, false, tierLayout1, priceTier1, labelTier1);
                styleTier(0, true, tierLayout2, priceTier2, labelTier2a, labelTier2b, labelTier2c, labelTier2d);
                styleTier(1, false, tierLayout3, priceTier3, headerTitle);
                break;
            case 2:
                selectedTier = 2;
                styleTier(1, false, tierLayout1, priceTier1, labelTier1);
                styleTier(0, false, tierLayout2, priceTier2, labelTier2a, labelTier2b, labelTier2c, labelTier2d);
                styleTier(1, true, tierLayout3, priceTier3, headerTitle);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a5:
                this.onBackPressed();
                break;
            case R.id.fe:
                selectTier(0);
                break;
            case R.id.fc:
                selectTier(1);
                break;
            case R.id.fd:
                selectTier(2);
                break;
            case R.id.ae:
                // Guards against tapping buy before the editions have loaded, so the selectedTier
                // index (at most 2) is always in range.
                if (proEditions != null && proEditions.size() >= 3) {
                    StatisticsStore.recordEventWithSku(this, "pro_buy_click", actionFrom, proEditions.get(selectedTier).getProductId());
                    DatabaseInitializer.copyDatabase(this, "pro_info_buy", actionFrom);
                    // The panel receives the selected edition's title, product id and price,
                    // together with the screen the user came from.
                    payDialog.showPanel(proEditions.get(selectedTier).getTitle(),
                            proEditions.get(selectedTier).getProductId(), proEditions.get(selectedTier).getPrice(), actionFrom);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the payment panel is visible, Back is swallowed so the activity stays open.
        if (payDialog != null && payDialog.panelVisible) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProIntroActivity.instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An existing fragment is looked up by its class-name tag, as after recreation, before a new
     * one is created and added into container e_.
     */
    private void initPayDialog() {
        String fragmentTag = ProPaymentFragment.class.getName();
        payDialog = (ProPaymentFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (payDialog == null) {
            payDialog = new ProPaymentFragment();
            this.addFragment(payDialog, R.id.e_, 0, 0, fragmentTag, true);
            payDialog.listener = new ProPaymentFragment.PaymentCallback() {
                @Override
                public void onPaymentResult(int result) {
                    // A result of 0 means payment succeeded. Result code 259 and pixelPayTag
                    // "true" are exactly what SettingActivity checks for.
                    if (result == 0) {
                        payTag = "true";
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("pixelPayTag", payTag);
                        ProIntroActivity.this.setResult(259, resultIntent);
                        ProIntroActivity.this.finish();
                    }
                }

                @Override
                public void onPaymentCancelled() {
                }
            };
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
