/*
 * Runs payments for the "WxPay" platform through an IWXAPI that is created and registered with the
 * app_id from Pay.xml. pay checks the supported API level, copies the order JSON into a PayReq and
 * sends it. handleIntent later receives the response and turns it into a result broadcast through
 * sendPayResult.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class WxPayHandler extends AbstractPayment {

    private String appId;
    private IWXAPI api;

    public WxPayHandler(Context context) {
        super(context);
        appId = getParam("app_id");
        api = WXAPIFactory.createWXAPI(context, appId);
        // getParam above throws when app_id is missing or empty, so the api is never registered
        // without an id.
        api.registerApp(appId);
    }

    @Override
    public final void pay(Activity activity, String orderInfo) {
        // lowest API level that supports payment
        if (api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            Log.e("WxPay", "WxPay not support pay");
            sendPayResult(3, "WX not support pay");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(orderInfo);

            PayReq req = new PayReq();
            // The keys are the lowercase names used in the order JSON. Any missing one throws
            // JSONException and is reported as result 1.
            req.appId = jsonObject.getString("appid");
            req.nonceStr = jsonObject.getString("noncestr");
            req.packageValue = jsonObject.getString("package");
            req.partnerId = jsonObject.getString("partnerid");
            req.prepayId = jsonObject.getString("prepayid");
            req.timeStamp = jsonObject.getString("timestamp");
            req.sign = jsonObject.getString("sign");

            api.sendReq(req);
        } catch (JSONException e) {
            Log.e("WxPay", "WxPay parse order failed: " + orderInfo, e);
            sendPayResult(1, "WxPay parse order failed");
        }
    }

    public final void handleIntent(Intent intent) {
        api.handleIntent(intent, new IWXAPIEventHandler() {
            // Incoming requests are ignored; only responses produce results.
            @Override
            public final void onReq(BaseReq req) {
            }

            @Override
            public final void onResp(BaseResp resp) {
                // 5 is the pay response type
                if (resp.getType() == 5) {
                    // errCode 0 maps to result 0 and -2 maps to 2. Every other code becomes 1,
                    // with its number in the message; for example, -1 gives "WxPay failed: -1".
                    if (resp.errCode == 0) {
                        sendPayResult(0, "WxPay success");
                    } else if (resp.errCode == -2) {
                        sendPayResult(2, "WxPay cancel");
                    } else {
                        Log.e("WxPay", "WxPay failed: " + resp.errCode);
                        sendPayResult(1, "WxPay failed: " + resp.errCode);
                    }
                }
            }
        });
    }

    @Override
    public final String getPlatform() {
        return "WxPay";
    }
}
