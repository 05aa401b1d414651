/*
 * One template category: id, name, display type, unlock type, unlock flag and the list of
 * TemplateDataResult entries it contains, all read through getters.
 */
package com.belribex.pixelstar.entity;

import java.util.List;

public class TemplateListResult {

    /**
     * 分类ID
     */
    private String categoryId;

    private String name;

    /**
     * "2" 两行显示
     */
    private String categoryType;

    private String unlockType;
    private String isUnlock;

    /**
     * Each element also carries its own unlock fields, separate from the category's.
     */
    private List<TemplateDataResult> templateList;

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getCategoryType() {
        return categoryType;
    }

    public String getUnlockType() {
        return unlockType;
    }

    public String getIsUnlock() {
        return isUnlock;
    }

    public List<TemplateDataResult> getTemplateList() {
        return templateList;
    }
}
