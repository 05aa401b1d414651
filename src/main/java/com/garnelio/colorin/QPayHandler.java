/*
 * Runs payments for the "QPay" platform through a QWalletApi built from the app_id in Pay.xml. pay
 * checks the wallet app, turns the order JSON into a QWalletPayRequest and executes it, reporting
 * setup failures at once through sendPayResult. The final outcome comes later, when handleIntent
 * is called with the returned intent and maps the response to a result code.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class QPayHandler extends AbstractPayment {

    private String appId;
    private QWalletApi api;

    public QPayHandler(Context context) {
        super(context);
        // getParam throws if Pay.xml lacks a QPay element or a non-empty app_id, so construction
        // fails before any payment starts.
        appId = getParam("app_id");
        api = QWalletApiFactory.createApi(context, appId);
    }

    @Override
    public final void pay(Activity activity, String orderInfo) {
        // Result 3 is sent both when the app is missing and when it cannot pay.
        if (!api.isInstalled()) {
            Log.e("QPay", "QPay not install");
            sendPayResult(3, "QQ not install");
            return;
        }
        if (!api.isSupported("pay")) {
            Log.e("QPay", "QPay not support pay");
            sendPayResult(3, "QQ not support pay");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);

            QWalletPayRequest req = new QWalletPayRequest();
            // getString throws JSONException for any missing required field, which the catch below
            // reports as result 1. Only pubAccHint may be absent, since optString then returns an
            // empty string.
            req.appId = jsonObject.getString("appId");
            req.bargainorId = jsonObject.getString("bargainorId");
            req.nonce = jsonObject.getString("nonce");
            req.pubAcc = jsonObject.getString("pubAcc");
            req.tokenId = jsonObject.getString("tokenId");
            // The callback scheme uses the appId from the order JSON, not the configured app_id.
            req.callbackScheme = "qwallet" + req.appId;
            req.pubAccHint = jsonObject.optString("pubAccHint");
            req.sign = jsonObject.getString("sign");
            req.signType = "HMAC-SHA1";
            req.serialNumber = generateOrderId();
            req.timeStamp = System.currentTimeMillis() / 1000L;

            boolean ret = req.checkParams();
            if (ret) {
                api.execute(req);
            } else {
                Log.e("QPay", "QPay checkParams failed: " + orderInfo);
                sendPayResult(1, "QPay checkParams failed");
            }
        } catch (JSONException e) {
            Log.e("QPay", "QPay parse order failed: " + orderInfo, e);
            sendPayResult(1, "QPay parse order failed");
        }
    }

    public final void handleIntent(Intent intent) {
        api.handleIntent(intent, new QWalletResponseListener() {
            @Override
            public final void onResponse(QWalletResponse resp) {
                QWalletPayResponse r = (QWalletPayResponse) resp;
                String msg = r.message;
                // A success where isPaidByWeChat is true is reported as 1, not 0. A failure with
                // resultCode -1 maps to 2, and any other failure maps to 1.
                if (r.isSuccess()) {
                    boolean byWechat = r.isPaidByWeChat();
                    if (byWechat) {
                        Log.e("QPay", "QPay success but by WeChat: " + msg);
                        sendPayResult(1, msg);
                    } else {
                        sendPayResult(0, msg);
                    }
                } else {
                    if (r.resultCode == -1) {
                        sendPayResult(2, msg);
                    } else {
                        Log.e("QPay", "QPay failed: " + r.resultCode + " : " + msg);
                        sendPayResult(1, msg);
                    }
                }
            }
        });
    }

    @Override
    public final String getPlatform() {
        return "QPay";
    }
}
