/*
 * Shop response: data is a ShopListInfo holding the function items, the category items and a
 * single all-unlock product. ShopCategoryBean extends ShopBean, so categories share its product
 * id, name, preview, price, unlock flag and local type, and add an unlockType. ShopProductBean
 * stands apart, with its own id, title, price and unlock flag.
 */
package com.belribex.pixelstar.entity;

import java.util.List;

public class ShopResult {

    private ShopListInfo data;

    public ShopListInfo getData() {
        return data;
    }

    public static class ShopListInfo {
        private List<ShopBean> functionList;
        private List<ShopCategoryBean> categoryList;
        private ShopProductBean productInfo;

        public List<ShopBean> getFunctionList() {
            return functionList;
        }

        public List<ShopCategoryBean> getCategoryList() {
            return categoryList;
        }

        public ShopProductBean getProductInfo() {
            return productInfo;
        }
    }

    /**
     * Inherits ShopBean's setType, so category items can be tagged 2 the same way function items
     * are tagged 1.
     */
    public static class ShopCategoryBean extends ShopBean {
        /**
         * "1" 免费
         */
        private String unlockType;

        public String getUnlockType() {
            return unlockType;
        }
    }

    /**
     * 全部解锁商品
     */
    public static class ShopProductBean {
        private String productId;
        private String title;
        private String price;
        private String isUnlock;

        public String getProductId() {
            return productId;
        }

        public String getTitle() {
            return title;
        }

        public String getPrice() {
            return price;
        }

        public String getIsUnlock() {
            return isUnlock;
        }
    }
}
