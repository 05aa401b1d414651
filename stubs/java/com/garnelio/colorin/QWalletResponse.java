package com.garnelio.colorin;

/**
 * Stand-in for the QQ wallet pay SDK's reply base: resultCode 0 is success.
 */
public class QWalletResponse {
    public int resultCode;
    public String message;

    public boolean isSuccess() {
        return resultCode == 0;
    }
}
