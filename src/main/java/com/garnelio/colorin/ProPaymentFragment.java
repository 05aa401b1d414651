/*
 * Shows a two-part purchase panel and runs payments from it. showPanel fills in the title and
 * price, stores the product and tracking ids and animates both panels in. A tap on a payment
 * option records an order event and starts the matching pay type through a PaymentLogic fragment
 * that initViews adds to the activity. The host's loading indicator is shown when a payment starts
 * and hidden on each PaymentLogic callback and on pause. A successful result records a success
 * event, informs the listener and animates the panels out.
 */
package com.garnelio.colorin;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

public class ProPaymentFragment extends BaseFragment implements View.OnClickListener, Animation.AnimationListener {
    private View topPanel;
    private View bottomPanel;
    private TextView titleText;
    private TextView subtitleText;
    private Button hideButton;
    /**
     * Set true by showPanel and false by hidePanel, both before their animations finish.
     */
    public boolean panelVisible = false;
    private View wechatOptionView;
    private View qpayOptionView;
    private View alipayOptionView;
    private Animation hideTopAnim;
    private Animation showTopAnim;
    private Animation showBottomAnim;
    private Animation hideBottomAnim;

    /**
     * May be null; each use checks for that.
     */
    public ProPaymentFragment.PaymentCallback listener;
    private PaymentLogic paymentLogic;
    private String productId;
    /**
     * Set by showPanel together with productId; events are recorded only when it is non-empty.
     */
    private String trackingId;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // initViews creates paymentLogic here, so startPayment and onActivityResult need the view
        // to have been created first.
        View root = inflater.inflate(R.layout.ax, container, false);
        this.initViews(root);
        return root;
    }

    private void initViews(View root) {
        this.hideButton = (Button)root.findViewById(R.id.cz);
        this.hideButton.setOnClickListener(this);
        this.topPanel = root.findViewById(R.id.ec);
        this.bottomPanel = root.findViewById(R.id.eb);
        this.topPanel.setOnClickListener(this);
        this.titleText = (TextView)root.findViewById(R.id.io);
        this.subtitleText = (TextView)root.findViewById(R.id.in);
        // 初始化支付方式点击监听器
        root.findViewById(R.id.ds).setOnClickListener(this);
        root.findViewById(R.id.dk).setOnClickListener(this);
        root.findViewById(R.id.ct).setOnClickListener(this);
        // 初始化支付方式视图引用
        this.wechatOptionView = root.findViewById(R.id.em);
        this.qpayOptionView = root.findViewById(R.id.ed);
        this.alipayOptionView = root.findViewById(R.id.dv);
        // 初始化动画
        this.showBottomAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.w);
        this.showBottomAnim.setAnimationListener(this);
        this.hideBottomAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.z);
        this.hideBottomAnim.setAnimationListener(this);
        this.showTopAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.s);
        this.showTopAnim.setAnimationListener(this);
        this.hideTopAnim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.u);
        this.hideTopAnim.setAnimationListener(this);
        // 根据绑定配置显示/隐藏支付方式
        if (BindingPrefs.getAlipaySwitch(this.getActivity())) {
            alipayOptionView.setVisibility(View.VISIBLE);
        } else {
            alipayOptionView.setVisibility(View.GONE);
        }
        // Each option's visibility follows a BindingPrefs switch that is read once when the view
        // is built, so a later change to a switch appears only in a newly built view.
        if (BindingPrefs.getQpaySwitch(this.getActivity())) {
            qpayOptionView.setVisibility(View.VISIBLE);
        } else {
            qpayOptionView.setVisibility(View.GONE);
        }
        if (BindingPrefs.getWechatSwitch(this.getActivity())) {
            wechatOptionView.setVisibility(View.VISIBLE);
        } else {
            wechatOptionView.setVisibility(View.GONE);
        }
        // 初始化支付回调
        this.paymentLogic = new PaymentLogic();
        // All three paths hide the loading indicator first; onOrderResponse only hides it, because
        // the payment then continues in PaymentManager.
        this.paymentLogic.callback = new PaymentLogic.PaymentLogicCallback() {
            @Override
            public final void onOrderResponse() {
                ProPaymentFragment.this.unlockParent();
            }

            @Override
            public final void onOrderFailed() {
                ProPaymentFragment.this.unlockParent();
                if (ProPaymentFragment.this.listener != null) {
                    ProPaymentFragment.this.listener.onPaymentCancelled();
                }
            }

            @Override
            public final void onPayResult(int result) {
                ProPaymentFragment.this.unlockParent();
                if (ProPaymentFragment.this.listener != null) {
                    ProPaymentFragment.this.listener.onPaymentResult(result);
                }
                // 0 is the code for which PaymentLogic also sets the activity result.
                if (result == 0) {
                    if (!TextUtils.isEmpty(ProPaymentFragment.this.trackingId)) {
                        DatabaseInitializer.copyDatabase(ProPaymentFragment.this.getActivity(), "pro_pay_success", ProPaymentFragment.this.trackingId);
                        StatisticsStore.recordEventWithSku(ProPaymentFragment.this.getActivity(), "pro_pay_success", ProPaymentFragment.this.trackingId, ProPaymentFragment.this.productId);
                    }
                    ProPaymentFragment.this.hidePanel();
                }
            }
        };
        // 添加Fragment
        FragmentManager fm = this.getActivity().getSupportFragmentManager();
        // One PaymentLogic per screen: one left by an earlier view (or restored with the activity)
        // would report every result a second time.
        Fragment oldLogic = fm.findFragmentByTag("PaymentLogicFragment");
        if (oldLogic != null) {
            fm.beginTransaction().remove(oldLogic).commit();
        }
        // Added without a container because PaymentLogic has no view. executePendingTransactions
        // runs the add now, and with it the onCreate that registers the processor. If that call
        // throws IllegalStateException, the exception is ignored and the add stays queued.
        fm.beginTransaction().add(this.paymentLogic, "PaymentLogicFragment").commit();
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException ex) {
        }
    }

    private void startPayment(int payType, String productId) {
        // Shows loading before the asynchronous token request; a PaymentLogic callback hides it
        // again.
        this.lockParent();
        this.paymentLogic.startPaymentByType(payType, productId);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving for another screen hides loading in onPause; it is shown again here on return if
        // PaymentLogic consumed the result, until a callback hides it.
        if (this.paymentLogic.handleActivityResult(requestCode, resultCode, data)) {
            this.lockParent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the indicator does not stay up while another screen is in front.
        this.unlockParent();
    }

    private void lockParent() {
        FragmentActivity activity = this.getActivity();
        // Only a BaseActivity host has a loading indicator; other hosts get no indicator.
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity)activity).showLoading(true);
        }
    }

    /**
     * Hides the loading indicator under the same conditions as lockParent.
     */
    private void unlockParent() {
        FragmentActivity activity = this.getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity)activity).hideLoading();
        }
    }

    @Override
    public void onClick(View view) {
        // The three option ids start pay types 2, 3 and 1 in that order, and each records an
        // order-click event first when a tracking id is set. Taps on the top panel are consumed
        // and do nothing.
        switch (view.getId()) {
            case R.id.a5:
                this.getActivity().onBackPressed();
                break;
            case R.id.cz:
                this.hidePanel();
                break;
            case R.id.ec:
                break;
            case R.id.ds:
                if (!TextUtils.isEmpty(this.trackingId)) {
                    DatabaseInitializer.copyDatabase(this.getActivity(), "pro_info_order", this.trackingId);
                    StatisticsStore.recordEventWithSku(this.getActivity(), "pro_order_click", this.trackingId, this.productId);
                }
                this.startPayment(2, this.productId);
                break;
            case R.id.dk:
                if (!TextUtils.isEmpty(this.trackingId)) {
                    DatabaseInitializer.copyDatabase(this.getActivity(), "pro_info_order", this.trackingId);
                    StatisticsStore.recordEventWithSku(this.getActivity(), "pro_order_click", this.trackingId, this.productId);
                }
                this.startPayment(3, this.productId);
                break;
            case R.id.ct:
                if (!TextUtils.isEmpty(this.trackingId)) {
                    DatabaseInitializer.copyDatabase(this.getActivity(), "pro_info_order", this.trackingId);
                    StatisticsStore.recordEventWithSku(this.getActivity(), "pro_order_click", this.trackingId, this.productId);
                }
                this.startPayment(1, this.productId);
                break;
        }
    }

    /**
     * Needs the view to be built. clearAnimation cancels any running animation so the show starts
     * fresh, and the panels become VISIBLE only when a show animation ends.
     */
    public final void showPanel(String title, String productId, String price, String trackingId) {
        this.titleText.setText(title);
        this.subtitleText.setText(price);
        this.productId = productId;
        this.topPanel.clearAnimation();
        this.topPanel.startAnimation(this.showTopAnim);
        this.bottomPanel.clearAnimation();
        this.bottomPanel.startAnimation(this.showBottomAnim);
        this.trackingId = trackingId;
        this.panelVisible = true;
    }

    /**
     * The panels stay visible while they animate out and become INVISIBLE in onAnimationEnd.
     */
    private void hidePanel() {
        this.panelVisible = false;
        this.topPanel.startAnimation(this.hideTopAnim);
        this.bottomPanel.startAnimation(this.hideBottomAnim);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // When either hide animation ends, both panels become INVISIBLE and both animations are
        // cleared, which cuts the other hide short. When a show animation ends, both panels become
        // VISIBLE.
        if (animation != this.hideBottomAnim && animation != this.hideTopAnim) {
            if (animation == this.showBottomAnim || animation == this.showTopAnim) {
                this.topPanel.setVisibility(View.VISIBLE);
                this.bottomPanel.setVisibility(View.VISIBLE);
            }
        } else {
            this.topPanel.clearAnimation();
            this.topPanel.setVisibility(View.INVISIBLE);
            this.bottomPanel.clearAnimation();
            this.bottomPanel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    /**
     * onPaymentResult receives PaymentLogic's raw code, and onPaymentCancelled follows a token or
     * order-request failure.
     */
    public interface PaymentCallback {
        void onPaymentResult(int result);
        void onPaymentCancelled();
    }
}
