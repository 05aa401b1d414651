/*
 * Statistics event record filled through setters only: app version, channel, network, os id,
 * timestamp, event name, source and sku, every one a string.
 */
package com.belribex.pixelstar.entity;

/**
 * 统计事件，以 JSON 数组上报
 */
public class StatisticsBean {

    private String appver;
    private String channel;
    private String network;
    private String osid;
    /**
     * The timestamp is a string as well, so its format is up to whoever calls setTs.
     */
    private String ts;
    private String event;
    private String source;
    private String sku;

    public void setAppver(String appver) {
        this.appver = appver;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setOsid(String osid) {
        this.osid = osid;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }
}
