package com.garnelio.colorin;

import okhttp3.Response;

/**
 * Stand-in for the HTTP utility library's response handle, passed to onStart once a 2xx response
 * has arrived and before its body is read.
 */
public final class HttpResponse {
    final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }
}
