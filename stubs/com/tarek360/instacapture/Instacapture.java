/*
 * Replacement for Instacapture (com.tarek360.instacapture, screenshots of an activity; not served):
 * draws the activity's window content into a bitmap and hands it to the listener.
 */
package com.tarek360.instacapture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tarek360.instacapture.listener.ScreenCaptureListener;

public final class Instacapture {
    public static final Instacapture INSTANCE = new Instacapture();

    private Instacapture() {
    }

    /**
     * This stub calls the listener synchronously and draws only the decor view, unlike the real
     * Instacapture, which delivers asynchronously and also captures dialogs and surface-based
     * views.
     */
    public void capture(Activity activity, ScreenCaptureListener listener, View... ignoredViews) {
        listener.onCaptureStarted();
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            listener.onCaptureFailed(new IllegalStateException("the window is not laid out"));
            return;
        }
        int[] visibility = new int[ignoredViews.length];
        for (int i = 0; i < ignoredViews.length; i++) {
            visibility[i] = ignoredViews[i].getVisibility();
            ignoredViews[i].setVisibility(View.INVISIBLE);
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            listener.onCaptureComplete(bitmap);
        } catch (RuntimeException | OutOfMemoryError e) {
            listener.onCaptureFailed(e);
        } finally {
            for (int i = 0; i < ignoredViews.length; i++) {
                ignoredViews[i].setVisibility(visibility[i]);
            }
        }
    }
}
