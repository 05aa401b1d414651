/*
 * Receives payment result intents, hands each one to a payment handler, then finishes. An intent
 * whose scheme starts with "qwallet" goes to a QPayHandler, and any other intent, including one
 * with no scheme, goes to a WxPayHandler. Each handler is created on first use and then kept.
 */
package com.belribex.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garnelio.colorin.QPayHandler;
import com.garnelio.colorin.WxPayHandler;

public class PaymentCallbackActivity extends Activity {

    private WxPayHandler defaultHandler;
    private QPayHandler qWalletHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dispatchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent before that intent is dispatched.
        setIntent(intent);
        dispatchIntent(intent);
    }

    private void dispatchIntent(Intent intent) {
        if (intent.getScheme() != null && intent.getScheme().startsWith("qwallet")) {
            handleQWalletIntent(intent);
            return;
        }
        handleDefaultIntent(intent);
    }

    private void handleDefaultIntent(Intent intent) {
        if (defaultHandler == null) {
            defaultHandler = new WxPayHandler(this);
        }
        defaultHandler.handleIntent(intent);
        finish();
    }

    private void handleQWalletIntent(Intent intent) {
        if (qWalletHandler == null) {
            qWalletHandler = new QPayHandler(this);
        }
        qWalletHandler.handleIntent(intent);
        finish();
    }
}
