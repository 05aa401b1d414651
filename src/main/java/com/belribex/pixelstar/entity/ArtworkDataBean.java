/*
 * Carries one artwork's display data: counts, a completion value, preview and template references,
 * and a modification time, all through plain getters and setters.
 */
package com.belribex.pixelstar.entity;

public class ArtworkDataBean {

    /**
     * Kept as a String rather than a boolean, and null until set.
     */
    private String isSpacer;

    /**
     * Defaults to 0. Nothing here keeps it related to pixelCount or completeProgress, so callers
     * set each one themselves.
     */
    private int drawCount;

    /**
     * 像素数量
     */
    private int pixelCount;


    /**
     * 完成进度
     */
    private float completeProgress;

    /**
     * 缩略图
     */
    private String preview;

    /**
     * 模板ID
     */
    private String templateId;

    /**
     * 修改时间
     */
    private String modifyTime;

    /**
     * 模板存放地址
     */
    private String templatePath;

    /**
     * modifyTime is held as text, so any ordering by it depends on the format the caller stores.
     */
    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getDrawCount() {
        return drawCount;
    }

    public void setDrawCount(int drawCount) {
        this.drawCount = drawCount;
    }

    public int getPixelCount() {
        return pixelCount;
    }

    public void setPixelCount(int pixelCount) {
        this.pixelCount = pixelCount;
    }

    /**
     * Returns the stored value unchanged; no range is checked here.
     */
    public float getCompleteProgress() {
        return completeProgress;
    }

    public void setCompleteProgress(float completeProgress) {
        this.completeProgress = completeProgress;
    }

    public String getIsSpacer() {
        return isSpacer;
    }

    public void setIsSpacer(String isSpacer) {
        this.isSpacer = isSpacer;
    }
}
