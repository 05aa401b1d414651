/*
 * One template entry: its id, download url, md5, preview, spacer flag, unlock type, unlock flag
 * and product id, read through getters, plus two local download-state flags with setters.
 */
package com.belribex.pixelstar.entity;

public class TemplateDataResult {

    /**
     * 模板ID
     */
    private String templateId;

    /**
     * 模板下载地址
     */
    private String url;

    private String md5;

    /**
     * 缩略图
     */
    private String preview;

    /**
     * A string flag rather than a boolean; unlockType and isUnlock below are strings too.
     */
    private String isSpacer;

    private String unlockType;
    private String isUnlock;
    private String productId;

    /**
     * 下载状态，本地使用
     */
    private transient boolean downloading;
    /**
     * Both state fields are transient, so Java serialization skips them and each restored instance
     * starts with them false.
     */
    private transient boolean alreadyDown;

    public String getTemplateId() {
        return templateId;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getPreview() {
        return preview;
    }

    public String getIsSpacer() {
        return isSpacer;
    }

    public String getUnlockType() {
        return unlockType;
    }

    public String getIsUnlock() {
        return isUnlock;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isAlreadyDown() {
        return alreadyDown;
    }

    public void setAlreadyDown(boolean alreadyDown) {
        this.alreadyDown = alreadyDown;
    }
}
