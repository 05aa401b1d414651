/*
 * Shows a store of unlockable features. It fetches the store over the network, pads and flattens
 * the function and category items into rows of three for a RecyclerView adapter, and shows a buy
 * bar for the main product while it is still locked. Purchases go through a hosted payment
 * fragment, and its callbacks refetch the store. A successful payment sets a tag that is handed
 * back to the caller on back. The store is also refetched on resume once binding has succeeded,
 * and when the network returns. setupViews must run before loadData, because loadData uses the
 * views and the payment fragment.
 */
package com.belribex.pixelstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelio.colorin.BindingPrefs;
import com.garnelio.colorin.NetworkHelper;
import com.garnelio.colorin.ProPaymentFragment;
import com.garnelio.colorin.R;
import com.garnelio.colorin.ShopAdapter;
import com.garnelio.colorin.FadeAnimator;
import com.garnelio.colorin.BaseActivity;
import com.garnelio.colorin.TemplateApi;
import com.garnelio.colorin.StatisticsStore;
import com.garnelio.colorin.AppPrefs;
import com.garnelio.colorin.DatabaseInitializer;
import com.garnelio.colorin.HttpCallback;
import com.belribex.pixelstar.GlideApp;
import com.google.gson.Gson;
import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.ShopBean;
import com.belribex.pixelstar.entity.ShopBeanList;
import com.belribex.pixelstar.entity.ShopResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StoreActivity extends BaseActivity implements View.OnClickListener, NetworkHelper.NetworkListener {

    /**
     * Flat list with function items (type 1) first and category items (type 2) after them; it is
     * rebuilt from scratch on each successful fetch.
     */
    private List<ShopBean> shopBeans;
    /**
     * Rows of up to three beans handed to the adapter; groupIntoRows appends to this same list, so
     * it must be cleared before each regrouping.
     */
    private List<ShopBeanList> shopBeanLists;
    private ShopResult.ShopListInfo shopListInfo;
    private ImageView backButton;
    private ImageView headerImage;
    private RecyclerView recyclerView;
    private Button buyButton;
    private View buyLayout;
    private TextView priceText;
    private TextView tipText;
    /**
     * Main product from the last successful fetch; while it is null, the buy button click does
     * nothing.
     */
    private ShopResult.ShopProductBean productInfo;
    private ShopAdapter storeAdapter;
    private TemplateApi dataRequest;
    private FadeAnimator loadingHelper;
    private ProPaymentFragment payFragment;
    /**
     * Used only to hide the offline tip after 1.5 s; cancelled in onDestroy.
     */
    private Timer timer = new Timer();
    /**
     * Set to "true" after a successful payment; while non-empty, back returns result code 257
     * carrying it.
     */
    private String payResultTag;
    private boolean loaded = false;

    /**
     * Request code 1 lets the caller's onActivityResult receive the 257 result that onBackPressed
     * sets.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, StoreActivity.class);
        activity.startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.a_, R.anim.aa);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a7);
        setupViews();
        loadData();
    }

    @Override
    protected final void setupViews() {
        backButton = findViewById(R.id.a5);
        headerImage = findViewById(R.id.c9);
        recyclerView = findViewById(R.id.g5);
        buyButton = findViewById(R.id.ix);
        buyLayout = findViewById(R.id.c7);
        tipText = findViewById(R.id.il);
        priceText = findViewById(R.id.iu);
        loadingHelper = new FadeAnimator(tipText);
        // The payment fragment must exist before the click listeners attached in loadData can call
        // showPanel on it.
        initPayFragment();
    }

    @Override
    protected final void loadData() {
        shopBeans = new ArrayList<>();
        shopBeanLists = new ArrayList<>();
        backButton.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        // Registration makes onNetworkChanged fire; onDestroy undoes it.
        NetworkHelper.register(this);
        // Starts as the network state; onNetworkChanged() then reuses it as the "store fetched
        // while online" flag.
        loaded = PixelStarApplication.isNetworkAvailable();
        // Offline at start: show the tip and schedule its hide after 1500 ms. The TimerTask runs
        // on the timer's own thread, so the hide is posted back to the UI thread.
        if (!loaded) {
            loadingHelper.show();
            TimerTask hideTipTask = new TimerTask() {
                @Override
                public final void run() {
                    StoreActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            StoreActivity.this.loadingHelper.hide();
                        }
                    });
                }
            };
            this.timer.schedule(hideTipTask, 1500);
        }
        GlideApp.with(PixelStarApplication.instance).asBitmap().load(R.drawable.hq).into(headerImage);
        storeAdapter = new ShopAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(storeAdapter);
        // Only items whose isUnlock is exactly "0" open the payment panel; any other value,
        // including null, makes the click a no-op.
        storeAdapter.listener = new ShopAdapter.ShopClickListener() {
            @Override
            public final void onShopItemClick(ShopBean shopBean) {
                if ("0".equals(shopBean.getIsUnlock())) {
                    StatisticsStore.recordEventWithSku(StoreActivity.this, "pro_buy_click", "从首页商店", shopBean.getProductId());
                    DatabaseInitializer.copyDatabase(StoreActivity.this, "pro_info_buy", "从首页商店");
                    payFragment.showPanel(shopBean.getName(), shopBean.getProductId(), shopBean.getPrice(), "从首页商店");
                }
            }
        };
        // The first fetch is made even when offline; a reconnect triggers another one through
        // onNetworkChanged.
        loadStore();
    }

    /**
     * 数据获取
     */
    private void loadStore() {
        // Created lazily and reused by every later reload.
        if (dataRequest == null) {
            dataRequest = new TemplateApi(this);
        }
        showLoading(true);
        dataRequest.getStore(new HttpCallback() {
            @Override
            public final void onSuccess(Object response) {
                // Responses that arrive after the activity's destroyed flag is set are dropped, so
                // views are not touched.
                if (destroyed) {
                    return;
                }
                hideLoading();
                // loadStore() runs again after payment, on resume and on reconnect, so clear both
                // lists to avoid duplicate rows.
                shopBeans.clear();
                shopBeanLists.clear();
                StatisticsStore.recordEvent(StoreActivity.this, "pro_introduction", "从首页商店");
                DatabaseInitializer.copyDatabase(StoreActivity.this, "pro_info_show", "从首页商店");
                ShopResult shopResult = new Gson().fromJson((String) response, ShopResult.class);
                shopListInfo = shopResult != null ? shopResult.getData() : null;
                // The function list is padded with empty beans up to a multiple of three, so
                // functions fill whole rows and categories start on a fresh row. Example: 4
                // functions give 4 % 3 == 1, two beans are added, making 6 items and two rows; 5
                // functions get one bean. The padding modifies the parsed list in place.
                if(shopListInfo!=null&&shopListInfo.getFunctionList()!=null){
                    if(shopListInfo.getFunctionList().size()%3==1){
                        shopListInfo.getFunctionList().add(new ShopBean());
                        shopListInfo.getFunctionList().add(new ShopBean());
                    }else if(shopListInfo.getFunctionList().size()%3==2){
                        shopListInfo.getFunctionList().add(new ShopBean());
                    }

                    // The type value tells the adapter which section a bean belongs to.
                    for(int i=0;i<shopListInfo.getFunctionList().size();i++){
                        shopListInfo.getFunctionList().get(i).setType(1);
                    }
                    shopBeans.addAll(shopListInfo.getFunctionList());
                }
                if(shopListInfo!=null&&shopListInfo.getCategoryList()!=null){
                    for(int i=0;i<shopListInfo.getCategoryList().size();i++){
                        shopListInfo.getCategoryList().get(i).setType(2);
                    }
                    shopBeans.addAll(shopListInfo.getCategoryList());
                }
                // groupIntoRows appends to shopBeanLists, which was cleared above, and returns
                // that same list.
                shopBeanLists = groupIntoRows(shopBeans);
                storeAdapter.setItems(shopBeanLists,true);
                // Without store data, the rows are still replaced (possibly with none) and the buy
                // bar is hidden.
                if (shopListInfo == null) {
                    buyLayout.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                    return;
                }
                productInfo = shopListInfo.getProductInfo();
                if (productInfo == null) {
                    buyLayout.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                    return;
                }
                // The buy bar is shown unless isUnlock is exactly "1", so a null value counts as
                // locked.
                if (!"1".equals(productInfo.getIsUnlock())) {
                    priceText.setText(productInfo.getPrice());
                    buyLayout.setVisibility(View.VISIBLE);
                    buyButton.setVisibility(View.VISIBLE);
                } else {
                    buyLayout.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                }

            }

            @Override
            public final void onError(Exception error) {
                if (destroyed) {
                    return;
                }
                // On error, the previous rows and buy bar state are kept.
                hideLoading();
            }
        });
    }

    /**
     * Splits the list into consecutive chunks of three, with a shorter last chunk. Example: 7
     * items give rowCount 3 and ranges [0,3), [3,6), [6,7). The rows are subList views backed by
     * the input list, not copies.
     */
    private List<ShopBeanList> groupIntoRows(List<ShopBean> list) {
        // Empty or null input returns the current shopBeanLists unchanged; callers clear it first.
        if(list==null||list.size()==0){
            return  shopBeanLists;
        }else{
            // Ceiling division: 6 items give 2 rows, 7 give 3.
            int rowCount = list.size()%3==0?list.size()/3:list.size()/3+1;
            for(int i =0;i<rowCount;i++){
                List<ShopBean> rowData;
                if((i+1)*3>list.size()){
                    rowData = list.subList(i*3,list.size());
                }else{
                    rowData = list.subList(i*3,(i+1)*3);
                }
                ShopBeanList shopBeanList = new ShopBeanList(rowData);
                shopBeanLists.add(shopBeanList);
            }
        }

        return shopBeanLists;
    }

    private void initPayFragment() {
        String tag = ProPaymentFragment.class.getName();
        // An existing fragment with this tag is reused, for example after recreation; the listener
        // below is attached only when the fragment is created here.
        payFragment = (ProPaymentFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (payFragment == null) {
            payFragment = new ProPaymentFragment();
            addFragment(payFragment, R.id.e9, 0, 0, tag, true);
            payFragment.listener = new ProPaymentFragment.PaymentCallback() {
                @Override
                public final void onPaymentResult(int result) {
                    // Result 0 counts as success: refetch so the unlock shows, remember the tag
                    // for the caller, and run a one-time binding.
                    if (result == 0) {
                        loadStore();
                        payResultTag = "true";
                        BindingPrefs.bindOnce(StoreActivity.this);
                    }
                }

                @Override
                public final void onPaymentCancelled() {
                    // A cancelled payment also refetches the store.
                    loadStore();
                }
            };
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.a5:
                onBackPressed();
                break;
            case R.id.ix:
                if (productInfo != null) {
                    StatisticsStore.recordEventWithSku(this, "pro_buy_click", "从首页商店", productInfo.getProductId());
                    DatabaseInitializer.copyDatabase(this, "pro_info_buy", "从首页商店");
                    payFragment.showPanel(productInfo.getTitle(), productInfo.getProductId(), productInfo.getPrice(), "从首页商店");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the payment panel is visible.
        if (payFragment != null && payFragment.panelVisible) {
            return;
        } else {
            if (!TextUtils.isEmpty(payResultTag)) {
                Intent intent = new Intent();
                intent.putExtra("pixelPayTag", payResultTag);
                // The caller receives result code 257 with the tag under the extra "pixelPayTag".
                setResult(257, intent);
            }
            setTransitionAnim(true, 2);
            super.onBackPressed();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPrefs.getInstance(this);
        // The store is refetched on each resume once the stored binding flag equals 1.
        if (AppPrefs.getAppBindingSuccess() == 1) {
            loadStore();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkHelper.unregister(this);
        // Cancelling stops a pending hide task from running after destroy.
        timer.cancel();
    }

    @Override
    public final void onNetworkChanged(boolean oldState, boolean newState) {
        // loaded means "fetched while online". If no fetch has happened and either state is
        // online, fetch now. If both states are offline, reset it so the next reconnect fetches
        // again. Example: start offline (loaded false), then a change (false, true) sets loaded
        // and fetches.
        if (!loaded && (oldState || newState)) {
            loaded = true;
            loadStore();
        }

        if (loaded && !oldState && !newState) {
            loaded = false;
        }

    }

}
