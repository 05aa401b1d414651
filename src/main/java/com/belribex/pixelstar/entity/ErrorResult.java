/*
 * Error response body carrying a string code and a message, read through getters.
 */
package com.belribex.pixelstar.entity;

public class ErrorResult {

    private String code;

    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
