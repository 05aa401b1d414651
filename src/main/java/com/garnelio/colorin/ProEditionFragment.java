/*
 * Membership purchase screen with three product cards. It loads the product list from TemplateApi,
 * shows the prices, keeps track of the selected card and opens a ProPaymentFragment panel for the
 * chosen product. onCreateView binds the views, which also finds or adds the payment fragment,
 * then sets click listeners, reads productId from the arguments and loads the products. The
 * products load again each time the fragment is shown. A payment status of 0 notifies listener and
 * force-hides the page; otherwise closing is refused while the payment panel is visible. Activity
 * results are forwarded to the payment fragment found by its tag.
 */
package com.garnelio.colorin;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belribex.pixelstar.entity.ProEditionResult;
import com.google.gson.Gson;

import java.util.List;

/**
 * 高级会员界面
 */
public class ProEditionFragment extends BaseFragment implements View.OnClickListener {
    //第一个会员卡片
    private ConstraintLayout firstCard;
    //第二个会员卡片
    private ConstraintLayout secondCard;
    //第三个会员卡片
    private ConstraintLayout thirdCard;
    //第一个会员标题
    private TextView firstTitle;
    //第一个会员标题下的文字
    private TextView firstSubtitle;
    //第一个会员价格
    private TextView firstPrice;
    //第二个会员标题
    private TextView secondTitle;
    //第二个会员标题下的文字
    private TextView secondSubtitle;
    //第二个会员价格
    private TextView secondPrice;
    //第三个会员标题
    private TextView thirdTitle;
    //第三个会员标题下的文字
    private TextView thirdSubtitle;
    //第三个会员价格
    private TextView thirdPrice;
    /**
     * Payment fragment looked up by its class-name tag, or created and added once in
     * initPayDialog. dismissPage reads its panelVisible flag.
     */
    private ProPaymentFragment dialog;
    //关闭界面
    private ImageView closeButton;
    //购买
    private Button buyButton;
    //商品id
    public String productId;

    /**
     * A new TemplateApi is created on every loadProducts call.
     */
    private TemplateApi request;
    //商品列表
    private List<ProEditionResult.ProEdition> productList;
    //购买的商品类型
    private int selectedIndex;

    /**
     * Passed unchanged to the stats calls and to the payment panel when Buy is pressed; the caller
     * sets it.
     */
    public String pageSource;  //数据的来源

    /**
     * Called only when payment reports status 0, just before the page force-hides itself.
     */
    public PurchaseListener listener;

    public interface PurchaseListener {
        void onClose();
    }

    /**
     * Use this factory so that productId goes into the arguments bundle. Without arguments,
     * getArguments() in initPage returns null.
     */
    public static ProEditionFragment newInstance(String productId) {
        Bundle bundle = new Bundle();
        ProEditionFragment fragment = new ProEditionFragment();
        // The key must match the one read in initPage.
        bundle.putString("productId", productId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.as, container, false);
        // Views must be bound before initPage adds click listeners and loadProducts writes
        // prices into them.
        bindViews(view);
        initPage();
        return view;
    }

    private void bindViews(View view) {
        firstCard = view.findViewById(R.id.au);
        secondCard = view.findViewById(R.id.ax);
        thirdCard = view.findViewById(R.id.aw);
        firstTitle = view.findViewById(R.id.fk);
        firstSubtitle = view.findViewById(R.id.fi);
        firstPrice = view.findViewById(R.id.fj);
        secondTitle = view.findViewById(R.id.g1);
        secondSubtitle = view.findViewById(R.id.fz);
        secondPrice = view.findViewById(R.id.g0);
        thirdTitle = view.findViewById(R.id.ft);
        thirdSubtitle = view.findViewById(R.id.fr);
        thirdPrice = view.findViewById(R.id.fs);
        closeButton = view.findViewById(R.id.c6);
        buyButton = view.findViewById(R.id.ae);
        // Runs during onCreateView, so an activity must already be attached for the fragment
        // manager lookup.
        initPayDialog();
    }
    /**
     *初始化
     */
    private void initPage() {
        firstCard.setOnClickListener(this);
        secondCard.setOnClickListener(this);
        thirdCard.setOnClickListener(this);
        buyButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Read on every initPage call; the later reloads in onHiddenChanged reuse the value stored
        // in the field.
        productId = getArguments().getString("productId");
        loadProducts();
    }
    /**
     * 获取会员商品列表
     */
    private void loadProducts() {
        ((BaseActivity) getActivity()).showLoading(false);
        request = new TemplateApi(getContext());
        // The request can return after the screen is gone, so both callbacks check the activity
        // before touching views.
        request.getProEdition("3", productId, new HttpCallback<String>() {
            @Override
            public void onSuccess(String response) {
                if (getActivity() == null || getActivity().isDestroyed()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideLoading();
                //解析响应数据
                ProEditionResult result = new Gson().fromJson(response, ProEditionResult.class);
                // Gson returns null for an empty response, so result is checked before getData is
                // called.
                productList = result != null ? result.getData() : null;
                // Fewer than three products leaves the prices as they are in the layout, and the
                // Buy button checks the same condition.
                if (productList != null && productList.size() >= 3) {
                    //设置卡片的价格
                    secondPrice.setText("¥" + productList.get(1).getPrice());
                    firstPrice.setText("¥" + productList.get(0).getPrice());
                    thirdPrice.setText("¥" + productList.get(2).getPrice());
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if (getActivity() == null || getActivity().isDestroyed()) {
                    return;
                }
                ((BaseActivity) getActivity()).hideLoading();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing the page again reloads the prices and shows the loading indicator again.
            loadProducts();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.c6:
                // Not forced, so the page stays open while the payment panel is visible.
                dismissPage(false);
                break;
            case R.id.au:
                // The selected card gets drawable gq and colour bk on all three texts, while the
                // other two get gp with bn, bl and bm.
                selectedIndex = 0;
                firstCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gq));
                firstTitle.setTextColor(getActivity().getResources().getColor(R.color.bk));
                firstSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bk));
                firstPrice.setTextColor(getActivity().getResources().getColor(R.color.bk));
                secondCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gp));
                secondTitle.setTextColor(getActivity().getResources().getColor(R.color.bn));
                secondSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bl));
                secondPrice.setTextColor(getActivity().getResources().getColor(R.color.bm));
                thirdCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gp));
                thirdTitle.setTextColor(getActivity().getResources().getColor(R.color.bn));
                thirdSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bl));
                thirdPrice.setTextColor(getActivity().getResources().getColor(R.color.bm));
                break;
            case R.id.aw:
                // Id aw is the third card and id ax is the second, so the order of the ids differs
                // from the order of the cards.
                selectedIndex = 2;
                firstCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gp));
                firstTitle.setTextColor(getActivity().getResources().getColor(R.color.bn));
                firstSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bl));
                firstPrice.setTextColor(getActivity().getResources().getColor(R.color.bm));
                secondCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gp));
                secondTitle.setTextColor(getActivity().getResources().getColor(R.color.bn));
                secondSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bl));
                secondPrice.setTextColor(getActivity().getResources().getColor(R.color.bm));
                thirdCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gq));
                thirdTitle.setTextColor(getActivity().getResources().getColor(R.color.bk));
                thirdSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bk));
                thirdPrice.setTextColor(getActivity().getResources().getColor(R.color.bk));
                break;
            case R.id.ax:
                selectedIndex = 1;
                firstCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gp));
                firstTitle.setTextColor(getActivity().getResources().getColor(R.color.bn));
                firstSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bl));
                firstPrice.setTextColor(getActivity().getResources().getColor(R.color.bm));
                secondCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gq));
                secondTitle.setTextColor(getActivity().getResources().getColor(R.color.bk));
                secondSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bk));
                secondPrice.setTextColor(getActivity().getResources().getColor(R.color.bk));
                thirdCard.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.gp));
                thirdTitle.setTextColor(getActivity().getResources().getColor(R.color.bn));
                thirdSubtitle.setTextColor(getActivity().getResources().getColor(R.color.bl));
                thirdPrice.setTextColor(getActivity().getResources().getColor(R.color.bm));
                break;
            case R.id.ae:
                // selectedIndex starts at 0, so pressing Buy without tapping a card uses the first
                // product.
                if (productList != null && productList.size() >= 3){
                    StatisticsStore.recordEventWithSku(getContext(), "pro_buy_click", pageSource, productList.get(selectedIndex).getProductId());
                    // The Buy event is recorded twice with pageSource before the panel opens: once
                    // with the product id and once through DatabaseInitializer.
                    DatabaseInitializer.copyDatabase(getContext(),"pro_info_buy",pageSource);
                    dialog.showPanel(productList.get(selectedIndex).getTitle(),productList.get(selectedIndex).getProductId(),productList.get(selectedIndex).getPrice(),pageSource);
                }
                break;
        }
    }

    private void initPayDialog() {
        String tag = ProPaymentFragment.class.getName();
        // Looking the fragment up by tag first means an existing payment fragment is reused
        // instead of a second one being added.
        dialog = (ProPaymentFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (dialog == null) {
            dialog = new ProPaymentFragment();
            addFragment(dialog, R.id.ea, 0, 0, tag);
            dialog.listener = new ProPaymentFragment.PaymentCallback() {
                @Override
                public void onPaymentResult(int status) {
                    // Only status 0 closes the page. Any other status leaves it open, and
                    // cancelling does nothing.
                    if (status == 0) {
                        if (listener != null) {
                            listener.onClose();
                        }
                        dismissPage(true);
                    }
                }

                @Override
                public void onPaymentCancelled() {
                }
            };
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Found by tag rather than through the field, so the result reaches whichever payment
        // fragment the manager currently holds.
        ProPaymentFragment dialog = (ProPaymentFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(ProPaymentFragment.class.getName());
        if (dialog != null) {
            dialog.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * 关闭会员界面
     */
    public final void dismissPage(boolean force) {
        // Without force, the page is not hidden while the payment panel is showing.
        if (!force && dialog != null) {
            if (dialog.panelVisible) {
                return;
            }
        }
        FragmentActivity activity = getActivity();
        // The page may already be detached when a late payment callback arrives, and then there is
        // nothing to hide.
        if (activity == null) {
            return;
        }
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.q, R.anim.r)
                .hide(this)
                .commit();
        // Runs the hide at once instead of waiting. The exception thrown when transactions are
        // already being executed is ignored, and the commit stays queued.
        try {
            activity.getSupportFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
        }
    }
}
