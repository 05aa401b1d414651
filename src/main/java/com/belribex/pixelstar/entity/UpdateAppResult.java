/*
 * App update answer: the force-update mode, target version, size, md5, description and download
 * url, all as strings.
 */
package com.belribex.pixelstar.entity;

public class UpdateAppResult {

    /**
     * "0" 可选 "1" 强制 "2" 提示
     */
    private String forceUpdate;

    private String version;

    /**
     * 字节数
     */
    private String size;

    private String md5;

    private String description;

    private String url;

    public String getForceUpdate() {
        return forceUpdate;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the byte count as text, so callers must parse it before any arithmetic.
     */
    public String getSize() {
        return size;
    }

    public String getMd5() {
        return md5;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
