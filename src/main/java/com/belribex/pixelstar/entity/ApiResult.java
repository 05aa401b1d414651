/*
 * Generic response wrapper pairing a string code with a typed data payload.
 */
package com.belribex.pixelstar.entity;

public class ApiResult<T> {

    private String code;

    private T data;

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
