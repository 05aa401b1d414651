/*
 * Models one cell of a pixel picture: its number, the colors used in each display state, and flags
 * for drawing status and borders. The copy constructor duplicates every field, so a snapshot can
 * be changed without touching its source.
 */
package com.belribex.pixelstar.entity;

import android.graphics.Color;

public class PixelBean {
    /**
     * 像素条目的编号
     */
    private int mNum;
    /**
     * 常态显示颜色
     */
    private int mNormalColor = Color.GRAY;
    /**
     *  点击Item颜色
     */
    private int mSelectColor = 0xFFC5C9DB;
    /**
     * 绘制完成颜色
     */
    private int mDrawColor;
    /**
     * 涂色图标颜色
     */
    private int mChangeColor = 0;
    /**
     * 错误绘制时颜色
     */
    private int mErrorDrawColor = 0;
    /**
     * 绘制状态
     */
    private boolean mDrawTrue;
    /**
     * 是否需要绘制
     */
    private boolean mNeedDraw;
    /**
     * 是否已绘制
     */
    private boolean mAlreadyDraw;

    /**
     * 是否右边框
     */
    private boolean mIsRightBorder;
    /**
     * 底边框
     */
    private boolean mIsBottomBorder;

    /**
     * Leaves mNum, mDrawColor, mChangeColor and mErrorDrawColor at 0 and all five flags false;
     * mNormalColor starts as Color.GRAY and mSelectColor as the opaque value 0xFFC5C9DB.
     */
    public PixelBean() {}

    /**
     * Copies all eleven fields one by one. A field added to this class must also be added here, or
     * copies will keep that field's default.
     */
    public PixelBean(PixelBean bean) {
        // Reads the source through its getters, so a null bean throws NullPointerException here.
        mNum = bean.getNum();
        mNormalColor = bean.getNormalColor();
        mSelectColor = bean.getSelectColor();
        mDrawColor = bean.getDrawColor();
        mChangeColor = bean.getChangeColor();
        mErrorDrawColor = bean.getErrorDrawColor();
        mAlreadyDraw = bean.isAlreadyDraw();
        mDrawTrue = bean.isDrawTrue();
        mNeedDraw = bean.isNeedDraw();

        // The two border flags are copied along with the color and drawing state.
        mIsRightBorder = bean.isRightBorder();
        mIsBottomBorder = bean.isBottomBorder();
    }

    public int getNum() {
        return mNum;
    }

    public void setNum(int mNum) {
        this.mNum = mNum;
    }

    public int getNormalColor() {
        return mNormalColor;
    }

    public void setNormalColor(int mNormalColor) {
        this.mNormalColor = mNormalColor;
    }

    public int getSelectColor() {
        return mSelectColor;
    }

    public void setSelectColor(int mSelectColor) {
        this.mSelectColor = mSelectColor;
    }

    public int getDrawColor() {
        return mDrawColor;
    }

    public void setDrawColor(int mDrawColor) {
        this.mDrawColor = mDrawColor;
    }

    public int getChangeColor() {
        return mChangeColor;
    }

    public void setChangeColor(int mChangeColor) {
        this.mChangeColor = mChangeColor;
    }

    public int getErrorDrawColor() {
        return mErrorDrawColor;
    }

    public void setErrorDrawColor(int mErrorDrawColor) {
        this.mErrorDrawColor = mErrorDrawColor;
    }

    /**
     * mDrawTrue, mNeedDraw and mAlreadyDraw are independent flags; no method here keeps them
     * consistent with each other or with the colors.
     */
    public boolean isDrawTrue() {
        return mDrawTrue;
    }

    public void setDrawTrue(boolean mDrawTrue) {
        this.mDrawTrue = mDrawTrue;
    }

    public boolean isAlreadyDraw() {
        return mAlreadyDraw;
    }

    public void setAlreadyDraw(boolean mAlreadyDraw) {
        this.mAlreadyDraw = mAlreadyDraw;
    }

    public boolean isNeedDraw() {
        return mNeedDraw;
    }

    public void setNeedDraw(boolean mNeedDraw) {
        this.mNeedDraw = mNeedDraw;
    }

    public boolean isRightBorder() {
        return mIsRightBorder;
    }

    public void setIsRightBorder(boolean mIsRightBorder) {
        this.mIsRightBorder = mIsRightBorder;
    }

    public boolean isBottomBorder() {
        return mIsBottomBorder;
    }

    public void setIsBottomBorder(boolean mIsBottomBorder) {
        this.mIsBottomBorder = mIsBottomBorder;
    }
}
