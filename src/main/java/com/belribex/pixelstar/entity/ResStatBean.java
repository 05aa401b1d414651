/*
 * Resource statistics record of an action, a resource type and a resource id, set only by the
 * constructor.
 */
package com.belribex.pixelstar.entity;

/**
 * 资源统计
 */
public class ResStatBean {

    private String action;
    private String resType;
    private String resId;

    public ResStatBean(String action, String resType, String resId) {
        this.action = action;
        this.resType = resType;
        this.resId = resId;
    }
}
