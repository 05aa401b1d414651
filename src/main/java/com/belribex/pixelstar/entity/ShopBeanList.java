/*
 * Wraps a list of ShopBean entries in one object.
 */
package com.belribex.pixelstar.entity;

import java.util.List;

public class ShopBeanList {

    /**
     * Stored as given, so getList returns the same list the constructor received.
     */
    private List<ShopBean> list;

    public ShopBeanList(List<ShopBean> list) {
        this.list = list;
    }

    public List<ShopBean> getList() {
        return list;
    }
}
