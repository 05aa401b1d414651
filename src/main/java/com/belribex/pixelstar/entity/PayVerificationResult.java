/*
 * Payment verification response: data wraps a PayBean whose two string flags tell whether a
 * payment was made and whether everything is unlocked.
 */
package com.belribex.pixelstar.entity;

public class PayVerificationResult {

    private PayBean data;

    public PayBean getData() {
        return data;
    }

    public static class PayBean {
        /**
         * "1" 已付费
         */
        private String isPayed;
        /**
         * "1" 已全部解锁
         */
        private String isPayedAll;

        public String getIsPayed() {
            return isPayed;
        }

        public String getIsPayedAll() {
            return isPayedAll;
        }
    }
}
