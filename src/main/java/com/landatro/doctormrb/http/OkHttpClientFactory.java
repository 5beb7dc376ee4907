/*
 * Builds a new OkHttp client on every call and sets the connect, read and write timeouts; callers
 * keep and reuse the client they receive.
 */
package com.landatro.doctormrb.http;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Creates the OkHttp client that Glide's {@link OkHttpUrlLoader} uses for image requests.
 */
public final class OkHttpClientFactory {

    /**
     * Connecting gives up sooner than reading or writing, so an unreachable host fails after 10
     * seconds, while a slow transfer may wait up to 30 seconds on each read or write.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 10;
    private static final long READ_TIMEOUT_SECONDS = 30;
    private static final long WRITE_TIMEOUT_SECONDS = 30;

    private OkHttpClientFactory() {
    }

    public static OkHttpClient createClient() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        client.setWriteTimeout(WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return client;
    }
}
