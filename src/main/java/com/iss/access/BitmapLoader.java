/*
 * Loads an image from a file path or an http(s) URL into an ImageView in a BackgroundTask, caching
 * decoded bitmaps in one process-wide LruCache keyed by the URI. display() tags the view with the
 * URI, serves cache hits at once and otherwise runs decode(). The task's result is cached, but it
 * is only shown if the view's tag still matches. decode() reads local paths directly; for URLs it
 * uses the optional disk folder, downloading into it before decoding.
 */
package com.iss.access;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.iss.access.bitmap.BitmapDisplayConfig;
import com.iss.access.task.BackgroundTask;
import com.iss.access.task.Priority;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把本地文件或 http(s) 地址的图片显示到 ImageView：后台解码，解码结果按地址缓存在内存里。
 * 列表复用的 ImageView 只显示最后一次请求的图片。
 */
public class BitmapLoader {

    /**
     * Shared by every loader. The capacity is one eighth of the maximum heap, capped at
     * Integer.MAX_VALUE, and because sizeOf counts bytes the limit is in bytes: a 256 MB heap
     * gives a 32 MB cache.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    protected final Context context;
    private BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();
    /** Folder that keeps the images fetched over http, or null for none. */
    private String diskCachePath;

    public BitmapLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Images fetched over http are kept in diskCachePath and read from there afterwards. */
    public BitmapLoader(Context context, String diskCachePath) {
        this(context);
        setDiskCachePath(diskCachePath);
    }

    public void setDisplayConfig(BitmapDisplayConfig displayConfig) {
        this.displayConfig = displayConfig;
    }

    public void setDiskCachePath(String diskCachePath) {
        this.diskCachePath = diskCachePath;
    }

    public void display(final ImageView view, final String uri) {
        // The tag marks the latest request for this view; an older task for a reused view sees a
        // different tag and leaves the view alone.
        view.setTag(uri);
        Bitmap cached = CACHE.get(uri);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Copies the settings now, so setter calls made while the task runs don't affect this
        // request.
        final BitmapDisplayConfig config = displayConfig;
        final String diskCache = diskCachePath;
        if (config.getLoadingDrawable() != null) {
            view.setImageDrawable(config.getLoadingDrawable());
        }
        BackgroundTask<String, Void, Bitmap> task = new BackgroundTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                return decode(params[0], config.getBitmapConfig(), diskCache);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    // Cached even when the view has moved on, so a later request for the same URI
                    // is served from memory.
                    CACHE.put(uri, bitmap);
                }
                if (!uri.equals(view.getTag())) {
                    return;
                }
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                } else if (config.getLoadFailedDrawable() != null) {
                    view.setImageDrawable(config.getLoadFailedDrawable());
                }
            }
        };
        task.setPriority(Priority.UI);
        task.execute(uri);
    }

    private static Bitmap decode(String uri, Bitmap.Config bitmapConfig, String diskCache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = bitmapConfig;
        if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
            return BitmapFactory.decodeFile(uri, options);
        }
        // The disk cache file is named by the hex of the URI's hashCode, for example hashCode 255
        // gives "ff".
        File cached = diskCache == null ? null : new File(diskCache, Integer.toHexString(uri.hashCode()));
        if (cached != null && cached.exists()) {
            return BitmapFactory.decodeFile(cached.getPath(), options);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status of 300 or above gives null without reading the body.
            if (connection.getResponseCode() >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                if (cached == null) {
                    // Without a disk folder, the response stream is decoded directly and nothing
                    // is stored.
                    return BitmapFactory.decodeStream(in, null, options);
                }
                cached.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(cached);
                // complete stays false if reading or writing throws. The finally block then closes
                // the file and deletes the partial copy, so a later call doesn't decode a
                // truncated file.
                boolean complete = false;
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    complete = true;
                } finally {
                    if (!complete) {
                        try {
                            out.close();
                        } finally {
                            cached.delete();
                        }
                    }
                }
                return BitmapFactory.decodeFile(cached.getPath(), options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure, including timeouts and write errors, becomes null, which
            // onPostExecute turns into the failed drawable if one is set.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
