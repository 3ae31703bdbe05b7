/*
 * Replacement for android-gif-drawable's GifDrawable (pl.droidsonroids.gif; its native decoder
 * can't load here): reads the GIF's logical screen size and its frames' delays, shows the first
 * frame (decoded by BitmapFactory) at that size, and once started ends each loop after the sum of
 * the delays, telling the listeners on the main thread, as many loops as the loop count (0: for
 * ever). A GIF of one frame or without delays stands still.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GifDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AnimationListener> listeners = new CopyOnWriteArrayList<>();
    private final Bitmap firstFrame;
    private final int width;
    private final int height;
    private int frames;
    private long loopDuration;
    private int loopCount;
    private int loopsDone;
    private byte[] gif;
    private int pos;

    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            loopsDone++;
            for (AnimationListener listener : listeners) {
                listener.onAnimationCompleted(loopCount == 0 ? 0 : loopsDone - 1);
            }
            if (loopCount == 0 || loopsDone < loopCount) {
                handler.postDelayed(this, loopDuration);
            }
        }
    };

    public GifDrawable(File file) throws IOException {
        gif = Files.readAllBytes(file.toPath());
        if (!new String(gif, 0, Math.min(4, gif.length), "ISO-8859-1").equals("GIF8")) {
            throw new IOException("not a GIF: " + file);
        }
        pos = 6;
        width = u16();
        height = u16();
        int flags = u8();
        pos += 2 + colorTable(flags);
        for (int block; (block = u8()) != 0x3b; ) {
            if (block == 0x21) {
                if (u8() == 0xf9) {
                    // Graphic Control Extension: block size, flags, then the delay in 1/100 s
                    int start = pos;
                    pos += 2;
                    loopDuration += u16() * 10L;
                    pos = start;
                }
                skipSubBlocks();
            } else if (block == 0x2c) {
                pos += 8;
                int imageFlags = u8();
                // the local colour table and the LZW code size go before the image data
                pos += colorTable(imageFlags) + 1;
                skipSubBlocks();
                frames++;
            } else {
                throw new IOException("bad GIF block " + block + " in " + file);
            }
        }
        gif = null;
        firstFrame = BitmapFactory.decodeFile(file.getPath());
        if (firstFrame == null) {
            throw new IOException("cannot decode " + file);
        }
    }

    private int u8() throws EOFException {
        if (pos >= gif.length) {
            throw new EOFException("GIF ends early");
        }
        return gif[pos++] & 0xff;
    }

    private int u16() throws EOFException {
        return u8() | u8() << 8;
    }

    /** Bytes of the colour table that the flags announce. */
    private static int colorTable(int flags) {
        return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
    }

    private void skipSubBlocks() throws EOFException {
        for (int size; (size = u8()) != 0; ) {
            pos += size;
        }
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public boolean removeAnimationListener(AnimationListener listener) {
        return listeners.remove(listener);
    }

    public void start() {
        handler.removeCallbacks(loopEnd);
        loopsDone = 0;
        if (frames > 1 && loopDuration > 0) {
            handler.postDelayed(loopEnd, loopDuration);
        }
    }

    public void stop() {
        handler.removeCallbacks(loopEnd);
    }

    /** Stops the loops and frees the frame; the drawable draws nothing after. */
    public void recycle() {
        stop();
        firstFrame.recycle();
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!firstFrame.isRecycled()) {
            canvas.drawBitmap(firstFrame, null, getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
