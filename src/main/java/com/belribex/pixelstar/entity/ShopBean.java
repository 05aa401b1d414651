/*
 * Shop item with product id, name, preview, price and unlock flag read through getters; only type
 * has a setter, matching its note that it is used locally.
 */
package com.belribex.pixelstar.entity;

public class ShopBean {

    private String productId;

    private String name;

    /**
     * 缩略图
     */
    private String preview;

    private String price;

    private String isUnlock;

    /**
     * 1 功能 2 分类，本地使用
     */
    private int type;

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getPreview() {
        return preview;
    }

    public String getPrice() {
        return price;
    }

    public String getIsUnlock() {
        return isUnlock;
    }

    public int getType() {
        return type;
    }

    /**
     * Tags the item as a function (1) or a category (2), the two values the field's note lists.
     */
    public void setType(int type) {
        this.type = type;
    }
}
