package com.garnelio.colorin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * No such payment service is available here, so every payment reports "not supported" (3).
 */
public final class AndroidPayHandler extends AbstractPayment {

    public AndroidPayHandler(Context context) {
        super(context);
    }

    @Override
    public final void pay(Activity activity, String orderInfo) {
        Log.e("AndroidPay", "AndroidPay not support pay");
        sendPayResult(3, "AndroidPay not support pay");
    }

    @Override
    public final String getPlatform() {
        return "AndroidPay";
    }
}
