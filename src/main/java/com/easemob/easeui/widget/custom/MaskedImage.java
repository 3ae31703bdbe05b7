/*
 * Draws the drawable, stretched to the view's bounds, into an offscreen layer, then draws the
 * subclass's mask over it with DST_IN. The mask is created lazily at the first draw and dropped on
 * every size change, so createMask runs again at the new size.
 */
package com.easemob.easeui.widget.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image shown through a mask: only where the subclass's mask is opaque. The mask is made once,
 * at the first draw, at the view's size.
 */
public abstract class MaskedImage extends ImageView {
    private Bitmap mask;
    private Paint maskPaint;

    public MaskedImage(Context context) {
        super(context);
    }

    public MaskedImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract Bitmap createMask();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The old mask matches the old size. Clearing it makes the next draw build a new one.
        mask = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Nothing is drawn without a drawable or at zero size, which also means createMask is
        // never called at zero size.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (mask == null) {
            mask = createMask();
            maskPaint = new Paint();
            // Filtering is off and the mask is drawn at 0,0 unscaled, so it must already match the
            // view's size.
            maskPaint.setFilterBitmap(false);
            // DST_IN keeps the image pixel scaled by the mask's alpha. Alpha 0 clears the pixel,
            // 255 keeps it, and 128 halves its opacity.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        // The layer isolates the blend, so DST_IN cuts only the image and not whatever is drawn
        // behind the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        canvas.restoreToCount(layer);
    }
}
