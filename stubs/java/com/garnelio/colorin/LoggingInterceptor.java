package com.garnelio.colorin;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the HTTP utility library's logging interceptor: logs each request line and its
 * response line (status and time) to android.util.Log under the given tag. A level above 0 logs
 * the request and response headers as well.
 */
public final class LoggingInterceptor implements Interceptor {
    private final String tag;
    private final byte level;

    public LoggingInterceptor(String tag, byte level) {
        this.tag = tag;
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(tag, "--> " + request.method() + " " + request.url());
        if (level > 0) {
            Log.d(tag, request.headers().toString());
        }
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(tag, "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        Log.d(tag, "<-- " + response.code() + " " + response.message() + " " + request.url() + " (" + tookMs + "ms)");
        if (level > 0) {
            Log.d(tag, response.headers().toString());
        }
        return response;
    }
}
