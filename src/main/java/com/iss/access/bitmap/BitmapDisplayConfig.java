/*
 * Holds how a bitmap is to be displayed: the decode format, which starts as ARGB_8888, and the
 * drawables for the loading and failed states, which stay null until set. Each setter stores its
 * value as given, with no checks.
 */
package com.iss.access.bitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 图片显示设置：a(解码格式)、a(加载中图片)、b(加载失败图片)。
 */
public class BitmapDisplayConfig {

    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    private Drawable loadingDrawable;
    private Drawable loadFailedDrawable;

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    public void setLoadingDrawable(Drawable loadingDrawable) {
        this.loadingDrawable = loadingDrawable;
    }

    public void setLoadFailedDrawable(Drawable loadFailedDrawable) {
        this.loadFailedDrawable = loadFailedDrawable;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public Drawable getLoadingDrawable() {
        return loadingDrawable;
    }

    public Drawable getLoadFailedDrawable() {
        return loadFailedDrawable;
    }
}
