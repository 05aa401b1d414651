package com.garnelio.colorin;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Stand-in for the HTTP utility library's plain response handler (used by the static
 * HttpClient.post): an OkHttp callback that reads the body as a String and reports to a
 * {@link Callback} on the main thread; a non-2xx status or an I/O error goes to onFailure.
 */
public final class ResponseHandler implements okhttp3.Callback {

    public interface Callback {
        void onSuccess(int statusCode, Object userData);

        void onFailure(IOException error);
    }

    private final Callback callback;

    ResponseHandler(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        HttpClient.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                onFailure(call, new IOException("HTTP " + response.code() + " " + response.request().url()));
                return;
            }
            final int code = response.code();
            final String body = response.body().string();
            HttpClient.runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(code, body);
                }
            });
        } catch (IOException e) {
            onFailure(call, e);
        } finally {
            response.close();
        }
    }
}
