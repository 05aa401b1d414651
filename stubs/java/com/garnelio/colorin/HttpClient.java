package com.garnelio.colorin;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the HTTP utility library (no registry serves it): request builders over the
 * OkHttpClient given to initClient. GET params go into the query, POST params into a form body;
 * null param values are left out. Calls run on OkHttp's threads and every callback runs on the
 * main thread.
 * <p>
 * Server setting: when the system property {@code pixelstar.server} is set (e.g.
 * {@code http://127.0.0.1:43210}), every request's scheme://host[:port] is replaced by it, path and
 * query kept. Without it the URL is used as written.
 */
public final class HttpClient {
    private static OkHttpClient client;
    private static Handler mainHandler;
    private static final AtomicInteger lastId = new AtomicInteger();

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    /**
     * Form POST of params; the body String goes to callback.onSuccess.
     */
    public static void post(String url, Map<String, String> params, ResponseHandler.Callback callback) {
        post().url(url).params(params).build().enqueue(new ResponseHandler(callback));
    }

    static synchronized void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    public static final class RequestBuilder {
        private final String method;
        private String url;
        private Map<String, String> headers;
        private Map<String, String> params;

        RequestBuilder(String method) {
            this.method = method;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public RequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(this);
        }
    }

    public static final class RequestCall {
        private final RequestBuilder builder;
        private final int id = lastId.incrementAndGet();

        RequestCall(RequestBuilder builder) {
            this.builder = builder;
        }

        public void execute(final ResultCallback callback) {
            enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(callback, e);
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            fail(callback, new IOException("HTTP " + response.code() + " " + response.request().url()));
                            return;
                        }
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStart(new HttpResponse(response), id);
                            }
                        });
                        final Object result = callback.parseResponse(response, id);
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                                callback.onEnd(id);
                            }
                        });
                    } catch (IOException e) {
                        fail(callback, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private void fail(final ResultCallback callback, final Exception e) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError(e);
                    callback.onFailure(e);
                    callback.onEnd(id);
                }
            });
        }

        void enqueue(okhttp3.Callback callback) {
            Request request;
            try {
                request = toRequest();
            } catch (IllegalArgumentException e) {
                callback.onFailure(null, new IOException("Bad URL: " + builder.url, e));
                return;
            }
            client.newCall(request).enqueue(callback);
        }

        private Request toRequest() {
            HttpUrl url = HttpUrl.get(builder.url);
            String server = System.getProperty("pixelstar.server");
            if (server != null) {
                HttpUrl base = HttpUrl.get(server);
                url = url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
            }
            // A query written into the URL keeps characters servers refuse ("[", "{"): each name
            // and value is sent percent-encoded.
            if (url.querySize() > 0) {
                HttpUrl.Builder encoded = url.newBuilder().query(null);
                for (int i = 0; i < url.querySize(); i++) {
                    encoded.addQueryParameter(url.queryParameterName(i), url.queryParameterValue(i));
                }
                url = encoded.build();
            }
            Request.Builder request = new Request.Builder();
            if (builder.headers != null) {
                for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                    request.addHeader(header.getKey(), header.getValue());
                }
            }
            if ("POST".equals(builder.method)) {
                FormBody.Builder form = new FormBody.Builder();
                if (builder.params != null) {
                    for (Map.Entry<String, String> param : builder.params.entrySet()) {
                        if (param.getValue() != null) {
                            form.add(param.getKey(), param.getValue());
                        }
                    }
                }
                request.post(form.build());
            } else if (builder.params != null) {
                HttpUrl.Builder query = url.newBuilder();
                for (Map.Entry<String, String> param : builder.params.entrySet()) {
                    if (param.getValue() != null) {
                        query.addQueryParameter(param.getKey(), param.getValue());
                    }
                }
                url = query.build();
            }
            return request.url(url).build();
        }
    }
}
