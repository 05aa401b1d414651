package com.garnelio.colorin;

import java.io.IOException;

import okhttp3.Response;

/**
 * Stand-in for the HTTP utility library's text callback: onSuccess gets the response body as a
 * String (callers cast it).
 */
public abstract class HttpCallback<T> extends ResultCallback<T> {

    @SuppressWarnings("unchecked")
    @Override
    T parseResponse(Response response, int id) throws IOException {
        return (T) response.body().string();
    }
}
