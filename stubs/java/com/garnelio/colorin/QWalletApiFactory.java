package com.garnelio.colorin;

import android.content.Context;

/**
 * Stand-in for the QQ wallet pay SDK's factory.
 */
public final class QWalletApiFactory {

    public static QWalletApi createApi(Context context, String appId) {
        return new QWalletApi(context, appId);
    }
}
