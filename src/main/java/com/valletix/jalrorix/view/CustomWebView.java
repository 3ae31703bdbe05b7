/*
 * WebView that exposes a cache-mode setter and forwards every scroll change to one optional
 * listener; the attach and detach overrides only call through to WebView.
 */
package com.valletix.jalrorix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CustomWebView extends WebView {


    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * mode is passed unchanged to WebSettings.setCacheMode, so it takes that class's constants,
     * such as LOAD_DEFAULT; a null settings object is ignored.
     */
    public void setCacheMode(int mode) {
        WebSettings webSettings = getSettings();
        if (webSettings != null) {
            webSettings.setCacheMode(mode);
        }
    }

    private ScrollListener scrollCallback;

    @Override
    protected void onScrollChanged(int x, int y, int oldLeft, int oldTop) {
        super.onScrollChanged(x, y, oldLeft, oldTop);
        // Runs after WebView has handled the change; the arguments are the new and previous scroll
        // offsets in pixels.
        if (scrollCallback != null) {
            scrollCallback.onScrolled(x, y, oldLeft, oldTop);
        }
    }

    /**
     * Holds a single listener: each call replaces the previous one, and null stops the callbacks.
     */
    public void setOnScrollChangedCallback(ScrollListener callback) {
        scrollCallback = callback;
    }

    public interface ScrollListener {
        void onScrolled(int x, int y, int oldLeft, int oldTop);
    }
}
