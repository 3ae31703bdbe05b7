/*
 * A Glide module that registers OkHttpModelLoader's factory for GlideUrl to InputStream, so Glide
 * fetches URL images through that loader; applyOptions leaves Glide's defaults as they are.
 */
package com.valletix.jalrorix.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

public class OkHttpGlideModule implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new OkHttpModelLoader.OkHttpModelLoaderFactory(context));
    }
}
