package com.garnelio.colorin;

import java.io.IOException;

import okhttp3.Response;

/**
 * Stand-in for the HTTP utility library's callback base (no registry serves that library).
 * HttpClient reads the response on OkHttp's thread through {@link #parseResponse} and then calls
 * the methods below on the main thread: onStart when a 2xx response arrives, onSuccess with the
 * parsed value, or onError and then onFailure for a non-2xx status or an I/O error, and onEnd last.
 * Callers override either failure method, so both are called.
 */
public abstract class ResultCallback<T> {

    /**
     * Turns a 2xx response into the value handed to onSuccess. Runs off the main thread.
     */
    abstract T parseResponse(Response response, int id) throws IOException;

    public void onStart(HttpResponse response, int id) {
    }

    public abstract void onSuccess(T result);

    public void onError(Exception e) {
    }

    public void onFailure(Exception e) {
    }

    public void onEnd(int id) {
    }
}
