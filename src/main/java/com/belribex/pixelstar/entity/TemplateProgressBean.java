/*
 * Stores saved progress for a template: its path and modification time, overall counts and
 * completion, and a list of NumProgress entries with the same figures per number. It only holds
 * values; nothing here derives completeProgress from the counts or keeps the list totals equal to
 * drawCount and pixelCount.
 */
package com.belribex.pixelstar.entity;

import java.util.List;

public class TemplateProgressBean {

    private String modifyTime;
    private String templatePath;

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    /**
     * Declared after the first accessors, but it is an ordinary field like the rest: a String that
     * is null until set.
     */
    private String isSpacer;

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
     * Null until setNumProgresses is called. The setter stores the given list reference, so later
     * changes to that list show through getNumProgresses.
     */
    private List<NumProgress> numProgresses;

    public String getIsSpacer() {
        return isSpacer;
    }

    public void setIsSpacer(String isSpacer) {
        this.isSpacer = isSpacer;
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

    public float getCompleteProgress() {
        return completeProgress;
    }

    public void setCompleteProgress(float completeProgress) {
        this.completeProgress = completeProgress;
    }

    public List<NumProgress> getNumProgresses() {
        return numProgresses;
    }

    public void setNumProgresses(List<NumProgress> numProgresses) {
        this.numProgresses = numProgresses;
    }


    /**
     * A static nested class, so entries can be created without an outer TemplateProgressBean; all
     * four fields default to zero.
     */
    public static class NumProgress {
        private int num;
        private int drawCount;
        private int count;
        private float completeProgress;

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public int getDrawCount() {
            return drawCount;
        }

        public void setDrawCount(int drawCount) {
            this.drawCount = drawCount;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public float getCompleteProgress() {
            return completeProgress;
        }

        public void setCompleteProgress(float completeProgress) {
            this.completeProgress = completeProgress;
        }
    }
}
