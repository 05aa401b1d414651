/*
 * Holds app configuration values as plain fields with getters and setters, plus a nested
 * AdSwitchBean of three ad-related flags. No method here does more than read or write one field.
 */
package com.belribex.pixelstar.entity;

public class AppConfigResult {

    /**
     * Typed as Object, so any structure can be stored here and callers must cast or inspect it
     * themselves.
     */
    private Object adConfig;

    /**
     * Null until setAdSwitch is called, so code that reads its flags needs a null check first.
     */
    private AdSwitchBean adSwitch;
    /**
     * Separate from isCheck: this one is a boolean, while isCheck keeps its value as a String.
     */
    private boolean appCheck;

    private String helpUrl;
    private String isCheck;

    private String latestAppVer;
    /**
     * An int, so it cannot hold a value above Integer.MAX_VALUE; it stays 0 when never set.
     */
    private int nowTs;

    private String shareUrl;

    public String getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(String isCheck) {
        this.isCheck = isCheck;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getLatestAppVer() {
        return latestAppVer;
    }

    public void setLatestAppVer(String latestAppVer) {
        this.latestAppVer = latestAppVer;
    }


    public Object getAdConfig() {
        return adConfig;
    }

    public void setAdConfig(Object adConfig) {
        this.adConfig = adConfig;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public boolean isAppCheck() {
        return appCheck;
    }

    public void setAppCheck(boolean appCheck) {
        this.appCheck = appCheck;
    }

    public int getNowTs() {
        return nowTs;
    }

    public void setNowTs(int nowTs) {
        this.nowTs = nowTs;
    }

    public AdSwitchBean getAdSwitch() {
        return adSwitch;
    }

    public void setAdSwitch(AdSwitchBean adSwitch) {
        this.adSwitch = adSwitch;
    }

    /**
     * Three independent on/off flags, each false until its setter is called.
     */
    public static class AdSwitchBean {
        /**
         * 横幅广告开关
         */
        private boolean banner;
        /**
         * 插屏广告开关
         */
        private boolean interstitial;
        /**
         * 设置页开关
         */
        private boolean setting;

        public boolean isBanner() {
            return banner;
        }

        public void setBanner(boolean banner) {
            this.banner = banner;
        }

        public boolean isInterstitial() {
            return interstitial;
        }

        public void setInterstitial(boolean interstitial) {
            this.interstitial = interstitial;
        }

        public boolean isSetting() {
            return setting;
        }

        public void setSetting(boolean setting) {
            this.setting = setting;
        }
    }
}
