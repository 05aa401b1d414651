package com.garnelio.colorin;

/**
 * Stand-in for the QQ wallet pay SDK's pay request.
 */
public class QWalletPayRequest {
    public String appId;
    public String bargainorId;
    public String nonce;
    public String pubAcc;
    public String tokenId;
    public String callbackScheme;
    public String pubAccHint;
    public String sign;
    public String signType;
    public String serialNumber;
    public long timeStamp;

    /**
     * True when every field the wallet needs is filled (pubAcc and pubAccHint may be empty).
     */
    public boolean checkParams() {
        return filled(appId) && filled(bargainorId) && filled(nonce) && filled(tokenId)
                && filled(callbackScheme) && filled(sign) && filled(signType) && filled(serialNumber)
                && timeStamp > 0;
    }

    private static boolean filled(String value) {
        return value != null && !value.isEmpty();
    }
}
