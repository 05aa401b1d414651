/*
 * Response listing pro editions for sale; each ProEdition carries its product id, title, name and
 * price as strings read through getters.
 */
package com.belribex.pixelstar.entity;

import java.util.List;

public class ProEditionResult {

    private List<ProEdition> data;

    public List<ProEdition> getData() {
        return data;
    }

    public static class ProEdition {
        private String productId;
        private String title;
        private String name;
        /**
         * Kept as a string, so any formatting is left to whoever displays it.
         */
        private String price;

        public String getProductId() {
            return productId;
        }

        public String getTitle() {
            return title;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }
    }
}
