/*
 * Function list response: data holds one FunctionBena per feature, each naming its function id,
 * the product that unlocks it and an unlock flag kept as a string.
 */
package com.belribex.pixelstar.entity;

import java.util.List;

public class FunctionResult {

    private List<FunctionBena> data;

    public List<FunctionBena> getData() {
        return data;
    }

    public static class FunctionBena {
        /**
         * "2" 定位 "3" 爆炸 "4" 魔法棒
         */
        private String functionId;
        private String productId;
        private String isUnlock;

        public String getFunctionId() {
            return functionId;
        }

        public String getProductId() {
            return productId;
        }

        public String getIsUnlock() {
            return isUnlock;
        }
    }
}
