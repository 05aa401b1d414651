package com.garnelio.colorin;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the HTTP utility library's TLS setup: the platform's default X509TrustManager
 * (TrustManagerFactory on the system key store) and a TLS SSLContext's socket factory built on it.
 */
public final class SslConfig {

    public static Builder create() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            Builder builder = new Builder();
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    builder.trustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{builder.trustManager}, null);
            builder.sslSocketFactory = context.getSocketFactory();
            return builder;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No TLS on this platform", e);
        }
    }

    public static final class Builder {
        public SSLSocketFactory sslSocketFactory;
        public X509TrustManager trustManager;
    }
}
