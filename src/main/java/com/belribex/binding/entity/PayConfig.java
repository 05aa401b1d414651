/*
 * Holds a payment configuration as nested beans: the outer object wraps a DataBean, whose
 * PaySwitchBean carries one on/off flag per payment method; only getters are defined, so nothing
 * here assigns the fields.
 */
package com.belribex.binding.entity;

public class PayConfig {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private PaySwitchBean paySwitch;

        public PaySwitchBean getPaySwitch() {
            return paySwitch;
        }
    }

    /**
     * 支付方式开关
     */
    public static class PaySwitchBean {
        private boolean alipay;
        private boolean qqPay;
        private boolean wechatPay;

        public boolean isAlipay() {
            return alipay;
        }

        public boolean isQqPay() {
            return qqPay;
        }

        public boolean isWechatPay() {
            return wechatPay;
        }
    }
}
