/*
 * Glide gets OkHttpModelLoader from the factory, built with the shared client of HttpClientHolder,
 * and asks it for an OkHttpStreamFetcher for each image. The fetcher runs the request
 * synchronously in loadData, hands Glide the body's stream, and closes the body in cleanup; cancel
 * aborts the call from another thread.
 */
package com.valletix.jalrorix.utils;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.jalrorix.util.http.HttpClientHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Glide's image loads through the app's shared OkHttp client (its https domains and user agent).
 */
public class OkHttpModelLoader implements ModelLoader<GlideUrl, InputStream> {
    private final OkHttpClient client;

    public OkHttpModelLoader(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new OkHttpStreamFetcher(client, model);
    }

    public static class OkHttpModelLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {
        public OkHttpModelLoaderFactory(Context context) {
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new OkHttpModelLoader(HttpClientHolder.getClient());
        }

        @Override
        public void teardown() {
        }
    }

    static class OkHttpStreamFetcher implements DataFetcher<InputStream> {
        private final OkHttpClient client;
        private final GlideUrl url;
        /**
         * The field is volatile so that cancel, called from another thread, sees the call loadData
         * set; a cancel before it is set does nothing.
         */
        private volatile Call call;
        private ResponseBody body;

        OkHttpStreamFetcher(OkHttpClient client, GlideUrl url) {
            this.client = client;
            this.url = url;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            Request.Builder request = new Request.Builder().url(url.toStringUrl());
            // The GlideUrl's own headers are copied so they reach the server with the request.
            for (Map.Entry<String, String> header : url.getHeaders().entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
            call = client.newCall(request.build());
            Response response = call.execute();
            body = response.body();
            // On failure the response is closed here, since Glide gets no stream to close, and the
            // status code goes into the exception.
            if (!response.isSuccessful() || body == null) {
                response.close();
                throw new IOException("Request failed with code: " + response.code());
            }
            // The stream stays open for Glide to read; cleanup closes the body afterwards.
            return body.byteStream();
        }

        @Override
        public void cleanup() {
            if (body != null) {
                body.close();
            }
        }

        @Override
        public String getId() {
            // The cache key names the image in Glide's cache, so loads with the same key share one
            // entry.
            return url.getCacheKey();
        }

        @Override
        public void cancel() {
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }
}
