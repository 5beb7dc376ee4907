/*
 * Plugs OkHttp into Glide as the loader for GlideUrl models. The factory builds loaders, and each
 * loader creates an OkHttpStreamFetcher for every image request. All loaders from one factory
 * share its OkHttpClient. Factories made with the no-argument constructor share a single client
 * that is created lazily on first use.
 */
package com.landatro.doctormrb.http;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

/**
 * A ModelLoader that loads GlideUrls as InputStreams.
 */
public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    private final OkHttpClient client;

    /**
     * The default factory for {@link OkHttpUrlLoader}s.
     */
    public static class OkHttpUrlLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * volatile lets the double-checked locking in getInternalClient publish a fully built
         * client to other threads.
         */
        private static volatile OkHttpClient DEFAULT_CLIENT;
        private OkHttpClient client;

        /**
         * Constructor for a new Factory that runs requests using a static singleton client.
         */
        public OkHttpUrlLoaderFactory() {
            this(getInternalClient());
        }

        /**
         * Lazily creates the shared client.
         *
         * @return the shared client
         */
        private static OkHttpClient getInternalClient() {
            // The first check skips the lock once the client exists. The second check, under the
            // class lock, stops two threads that both saw null from each creating a client.
            if (DEFAULT_CLIENT == null) {
                synchronized (OkHttpUrlLoaderFactory.class) {
                    if (DEFAULT_CLIENT == null) {
                        DEFAULT_CLIENT = OkHttpClientFactory.createClient();
                    }
                }
            }
            return DEFAULT_CLIENT;
        }

        /**
         * Constructor for a new Factory that runs requests using the given client.
         *
         * @param client client for handling requests
         */
        public OkHttpUrlLoaderFactory(OkHttpClient client) {
            this.client = client;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            // Each call returns a new loader, but every loader holds this factory's one client.
            return new OkHttpUrlLoader(client);
        }

        /**
         * Nothing is closed, so the client outlives the factory and remains shared with other
         * factories.
         */
        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    public OkHttpUrlLoader(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Translates a GlideUrl into a DataFetcher for an InputStream.
     */
    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // width and height are not used; the full resource is requested.
        return new OkHttpStreamFetcher(client, model);
    }
}
