package com.garnelio.colorin;

/**
 * Stand-in for the QQ wallet pay SDK's pay reply.
 */
public class QWalletPayResponse extends QWalletResponse {
    boolean paidByWeChat;

    public boolean isPaidByWeChat() {
        return paidByWeChat;
    }
}
