/*
 * Replaces Glide's default network fetcher with one built on OkHttp by registering a loader
 * factory for GlideUrl-to-InputStream loads when Glide starts up.
 */
package com.landatro.doctormrb.http;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Named in the manifest's meta-data: Glide loads every image url through {@link OkHttpUrlLoader}.
 */
public class OkHttpGlideModule implements GlideModule {

    /**
     * Left empty, so Glide's cache sizes and decode formats stay at their defaults.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The factory creates the loader that runs each url request; a later registration for the
        // same model and data types would replace it.
        glide.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.OkHttpUrlLoaderFactory());
    }
}
