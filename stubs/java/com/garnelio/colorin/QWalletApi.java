package com.garnelio.colorin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the QQ wallet pay SDK. It pays nothing itself: the QQ app (package
 * com.tencent.mobileqq) must be installed, which it is not here, so QPayHandler reports "not
 * installed". A test may install that package (Robolectric's ShadowPackageManager); then execute
 * takes a request that passes checkParams, keeps it as the pending one ({@link #getPendingRequest})
 * and returns true, and handleIntent answers the pending request with the reply intent QQ would
 * send: scheme "qwallet" + appId, int extra "resultCode" (0 paid, -1 cancelled, else failed),
 * String extra "message", boolean extra "paidByWeChat".
 */
public class QWalletApi {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static QWalletPayRequest pendingRequest;

    private final Context context;
    private final String appId;

    QWalletApi(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public boolean isInstalled() {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isSupported(String feature) {
        return "pay".equals(feature) && isInstalled();
    }

    public boolean execute(QWalletPayRequest request) {
        if (!isInstalled() || !request.checkParams()) {
            return false;
        }
        pendingRequest = request;
        return true;
    }

    /**
     * Returns false, without calling the listener, for an intent that is not a reply to a pending
     * request.
     */
    public boolean handleIntent(Intent intent, QWalletResponseListener listener) {
        if (pendingRequest == null || intent == null || !("qwallet" + appId).equals(intent.getScheme())
                || !intent.hasExtra("resultCode")) {
            return false;
        }
        pendingRequest = null;
        QWalletPayResponse response = new QWalletPayResponse();
        response.resultCode = intent.getIntExtra("resultCode", 1);
        response.message = intent.getStringExtra("message");
        response.paidByWeChat = intent.getBooleanExtra("paidByWeChat", false);
        listener.onResponse(response);
        return true;
    }

    /**
     * Test hook: the request execute took and no reply has answered yet, or null.
     */
    public static QWalletPayRequest getPendingRequest() {
        return pendingRequest;
    }
}
