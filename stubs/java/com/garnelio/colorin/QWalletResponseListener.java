package com.garnelio.colorin;

/**
 * Stand-in for the QQ wallet pay SDK's reply listener.
 */
public interface QWalletResponseListener {
    void onResponse(QWalletResponse response);
}
