package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Pays with the Alipay SDK. The order string is the "orderInfo" field of the order body.
 */
public final class AliPayHandler extends AbstractPayment {

    public AliPayHandler(Context context) {
        super(context);
    }

    @Override
    public final void pay(final Activity activity, String orderInfo) {
        final String order;
        try {
            order = new JSONObject(orderInfo).getString("orderInfo");
        } catch (JSONException e) {
            Log.e("AliPay", "AliPay parse order failed: " + orderInfo, e);
            sendPayResult(1, "AliPay parse order failed");
            return;
        }
        // payV2 blocks until the payment ends, so it runs off the main thread; the result is
        // broadcast back on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(order, true);
                final String status = result == null ? null : result.get("resultStatus");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // 9000 paid, 6001 cancelled, 8000 and 6004 pending; anything else failed.
                        if ("9000".equals(status)) {
                            sendPayResult(0, "AliPay success");
                        } else if ("6001".equals(status)) {
                            sendPayResult(2, "AliPay cancel");
                        } else if ("8000".equals(status) || "6004".equals(status)) {
                            sendPayResult(4, "AliPay pending: " + status);
                        } else {
                            Log.e("AliPay", "AliPay failed: " + status);
                            sendPayResult(1, "AliPay failed: " + status);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public final String getPlatform() {
        return "AliPay";
    }
}
