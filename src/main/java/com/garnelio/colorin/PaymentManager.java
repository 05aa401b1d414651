/*
 * Front end for payments: pay checks its arguments, fetches or builds the handler for the numeric
 * platform type, and hands it the order. Results come back later as local broadcasts from
 * AbstractPayment.sendPayResult. PaymentReceiver checks each one, maps the platform name to its
 * number and forwards it to the registered PaymentListener. A result is delivered only after
 * register has been called. unregister stops delivery and calls onDestroy on each cached handler.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

public final class PaymentManager {

    /**
     * Package-visible so the inner receiver can read it; while it is null, incoming results are
     * ignored.
     */
    PaymentListener listener;
    private PaymentReceiver receiver;
    private IntentFilter filter;
    /**
     * Handlers keyed by platform type, created on first use and reused for later payments.
     */
    private SparseArray<AbstractPayment> handlers;

    public PaymentManager() {
        receiver = new PaymentReceiver();
        filter = new IntentFilter();
        filter.addAction("app.intent.action.PAYMENT");
        handlers = new SparseArray<>();
    }

    /**
     * Starts a payment on the given platform: 1 AliPay, 2 QPay, 3 WxPay, 4 AndroidPay.
     */
    public final void pay(Activity activity, int type, String orderInfo) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can not be null");
        }
        // Only types 1 to 4 pass, matching the cases in getHandler.
        if (type <= 0 || type > 4) {
            throw new IllegalArgumentException("platform is invalid: " + type);
        }
        if (TextUtils.isEmpty(orderInfo)) {
            throw new IllegalArgumentException("orderInfo can not be null or empty");
        }
        AbstractPayment handler = getHandler(activity, type);
        handler.pay(activity, orderInfo);
    }

    public final void register(Context context, PaymentListener listener) {
        // The receiver is registered through LocalBroadcastManager, so it only hears broadcasts
        // sent within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        this.listener = listener;
    }

    public final void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        this.listener = null;
        dispatchDestroy();
    }

    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        int N = handlers.size();
        // Handlers are asked in ascending type order. The first one that returns true ends the
        // loop, so later handlers never see that result.
        for (int i = 0; i < N; i++) {
            int key = handlers.keyAt(i);
            AbstractPayment handler = handlers.get(key);
            if (handler == null) {
                continue;
            }
            boolean ret = handler.onActivityResult(requestCode, resultCode, data);
            if (ret) {
                return true;
            }
        }
        return false;
    }

    private void dispatchDestroy() {
        int N = handlers.size();
        for (int i = 0; i < N; i++) {
            int key = handlers.keyAt(i);
            AbstractPayment handler = handlers.get(key);
            if (handler == null) {
                continue;
            }
            handler.onDestroy();
        }
    }

    private AbstractPayment getHandler(Activity activity, int type) {
        // A cached handler keeps the activity it was built with; the activity passed to later
        // calls only reaches pay.
        AbstractPayment handler = handlers.get(type);
        if (handler != null) {
            return handler;
        }
        switch (type) {
            case 1:
                handler = new AliPayHandler(activity);
                break;
            case 3:
                handler = new WxPayHandler(activity);
                break;
            case 2:
                handler = new QPayHandler(activity);
                break;
            case 4:
                handler = new AndroidPayHandler(activity);
                break;
            default:
                throw new IllegalArgumentException("platform is invalid: " + type);
        }
        handlers.put(type, handler);
        return handler;
    }

    final class PaymentReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!"app.intent.action.PAYMENT".equals(intent.getAction())) {
                return;
            }
            // Without a listener the broadcast is ignored before any validation, so a malformed
            // result only throws while a listener is set.
            if (listener == null) {
                return;
            }
            // Each missing extra throws. sendPayResult sets all three, so a broadcast from it
            // always passes these checks.
            if (!intent.hasExtra("extra_platform")) {
                throw new RuntimeException("Payment result not contains extra_platform");
            }
            if (!intent.hasExtra("extra_result_code")) {
                throw new RuntimeException("Payment result not contains extra_result_code");
            }
            if (!intent.hasExtra("extra_result_msg")) {
                throw new RuntimeException("Payment result not contains extra_result_msg");
            }
            String pl = intent.getStringExtra("extra_platform");
            // The platform name maps back to the numbers that pay takes; for example, "WxPay"
            // becomes 3. An unknown name keeps -1 and throws.
            int platform = -1;
            if ("AliPay".equals(pl)) {
                platform = 1;
            } else if ("QPay".equals(pl)) {
                platform = 2;
            } else if ("WxPay".equals(pl)) {
                platform = 3;
            } else if ("AndroidPay".equals(pl)) {
                platform = 4;
            }
            if (platform == -1) {
                throw new IllegalArgumentException("Payment platform is invalid: " + pl);
            }

            // -1 is both the default for a missing code and a rejected value, so a handler cannot
            // report -1 as a result.
            int resultCode = intent.getIntExtra("extra_result_code", -1);
            if (resultCode == -1) {
                throw new IllegalArgumentException("Payment resultCode is invalid: " + resultCode);
            }

            String resultMsg = intent.getStringExtra("extra_result_msg");
            if (listener != null) {
                new StringBuilder("onPaymentResult: ").append(platform).append(", ").append(resultCode).append(", ")
                        .append(resultMsg);
                // Only the platform and code reach the listener; the message is not passed on.
                listener.onPaymentResult(platform, resultCode);
            }
        }
    }

    public interface PaymentListener {

        void onPaymentResult(int platform, int resultCode);
    }
}
