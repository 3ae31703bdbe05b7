/*
 * Replacement for Instacapture's ScreenCaptureListener (com.tarek360.instacapture, not served).
 */
package com.tarek360.instacapture.listener;

import android.graphics.Bitmap;

public interface ScreenCaptureListener {
    void onCaptureStarted();

    void onCaptureFailed(Throwable e);

    void onCaptureComplete(Bitmap bitmap);
}
