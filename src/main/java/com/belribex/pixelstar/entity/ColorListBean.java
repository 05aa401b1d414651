/*
 * Describes one palette entry: a number, its color value and status flags, with a separate form
 * that marks an add-color button.
 */
package com.belribex.pixelstar.entity;

import android.graphics.Color;

public class ColorListBean {

    /**
     * 像素编号
     */
    private int num;

    /**
     * 换色图标状态
     */
    private int changeColor = 0;

    /**
     * 颜色值
     */
    private int color;

    /**
     * 是否完成
     */
    private boolean isAchieve;

    /**
     * 是否为浅色
     */
    private boolean isLightColor;

    /**
     * 是否为添加颜色按钮，默认非
     */
    private boolean isAdd = false;


    /**
     * Leaves num and color at 0 and isAdd false, so the fields must be filled through setters
     * afterwards.
     */
    public ColorListBean() {
    }


    /**
     * 参数为num的构造函数
     *
     * @param num 像素编号
     */
    public ColorListBean(int num) {
        this.num = num;
        // The add-button entry gets black as its color and isAdd true, so it is told apart from
        // real colors by isAdd, not by color.
        color = Color.BLACK;
        isAdd = true;
    }


    /**
     * Builds a regular color entry: isAdd keeps its default false, changeColor stays 0, and both
     * status flags start false.
     */
    public ColorListBean(int num, int color) {
        this.num = num;
        this.color = color;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }


    public int getChangeColor() {
        return changeColor;
    }

    public void setChangeColor(int changeColor) {
        this.changeColor = changeColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isAchieve() {
        return isAchieve;
    }

    public void setAchieve(boolean isAchieve) {
        this.isAchieve = isAchieve;
    }

    public boolean isLightColor() {
        return isLightColor;
    }

    public void setLightColor(boolean isLightColor) {
        this.isLightColor = isLightColor;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
    }
}
