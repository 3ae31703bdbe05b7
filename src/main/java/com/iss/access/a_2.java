package com.iss.access;

import android.content.Context;
import android.widget.ImageView;

import com.iss.access.bitmap.c_2;

/**
 * {@link BitmapLoader} 的简写形式：a(设置) 设默认显示设置，a(ImageView, 地址) 显示图片。
 */
public class a_2 extends BitmapLoader {

    public a_2(Context context) {
        super(context);
    }

    /** Images fetched over http are kept in diskCachePath and read from there afterwards. */
    public a_2(Context context, String diskCachePath) {
        super(context);
        setDiskCachePath(diskCachePath);
    }

    public void a(c_2 displayConfig) {
        setDisplayConfig(displayConfig);
    }

    public void a(ImageView view, String uri) {
        display(view, uri);
    }
}
