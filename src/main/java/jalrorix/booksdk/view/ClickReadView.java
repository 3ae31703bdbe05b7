/*
 * Draws a page image with overlays on top: outlines of every track, score faces, a filled
 * selection, and a click-read highlight that slides from one track to the next or plays a GIF that
 * grows out of its track. Tracks of type gif in a non-"original" mode, and mp4 tracks, are not
 * drawn here but handed to VideoCallback with an on-screen rectangle. Track edges are fractions of
 * the content size given to setContentSize, so that call must come first; until then drawClickRead
 * and onDraw return early. The field clickReadType links drawClickRead, cleanClickRead and onDraw:
 * 0 is none, 1 is a box, 2 is an inline GIF, 3 is an external GIF and 4 is a video.
 */
package jalrorix.booksdk.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.jalrorix.util.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.R;
import jalrorix.booksdk.bean.Book;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

import uk.co.senab.photoview.PhotoView;

public class ClickReadView extends PhotoView {
    /**
     * Shared by every animator in the view, so each move and reverse slows down toward its end.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();

    /**
     * Measured in content pixels, because onDraw concatenates the image matrix before drawing, so
     * the corners scale with zoom.
     */
    private float cornerRadius;
    /**
     * Image-pixel size that track fractions are multiplied by; a zero in either dimension turns
     * off drawing and click-read.
     */
    private int contentWidth;
    private int contentHeight;
    private GifDrawable gifDrawable;
    /**
     * Runs from 100 to 255 as setRectPosition moves t from 0 to 1, so the GIF fades in while it
     * grows.
     */
    private int gifAlpha;
    private Paint paint;
    /**
     * Rectangle drawn for types 1 and 2, in content coordinates; it stays set between calls, so
     * the next slide starts from wherever the box was left.
     */
    private RectF currentRect = new RectF();
    private RectF startRect = new RectF();
    private RectF endRect = new RectF();
    /**
     * Scratch rectangle reused for every track in onDraw, which avoids allocating during drawing.
     */
    private RectF trackRect = new RectF();
    private Rect drawBounds = new Rect();
    private ObjectAnimator animator;
    /**
     * Indexed by score band in onDraw: 0 below 30, 1 below 60, 2 below 75, 3 otherwise.
     */
    private Bitmap[] smileBitmaps = new Bitmap[4];

    private ArrayList<Book.TrackInfo> tracks;
    private boolean tracksVisible;
    private boolean scoresVisible;
    private boolean selectionActive;
    private Book.TrackInfo selectedTrack;
    /**
     * Fixed 40 by 40 box in content pixels, moved onto each scored track with offsetTo.
     */
    RectF scoreRect = new RectF(0, 0, 40, 40);
    private int clickReadType = 0;

    private int colorNormal;
    private int colorSecond;
    private int colorThird;
    private int colorText;

    /**
     * The GIF is set to one loop, so when that loop ends this listener calls cleanClickRead, which
     * shrinks the GIF back into its track.
     */
    private AnimationListener gifListener = new AnimationListener() {
        @Override
        public void onAnimationCompleted(int loopNumber) {
            cleanClickRead();
        }
    };

    public ClickReadView(Context context) {
        this(context, null);
    }

    public ClickReadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickReadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        colorNormal = ContextCompat.getColor(context, R.color.click_read_color);
        colorSecond = ContextCompat.getColor(context, R.color.click_read_color2);
        colorThird = ContextCompat.getColor(context, R.color.click_read_color3);
        colorText = ContextCompat.getColor(context, R.color.click_read_color4);
        smileBitmaps[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face1);
        smileBitmaps[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face2);
        smileBitmaps[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face3);
        smileBitmaps[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_smile_face4);
        cornerRadius = 6;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(4);
    }

    /**
     * ObjectAnimator finds this setter through the property name "rectPosition", so it must stay
     * public and keep that name. Each edge is interpolated linearly; for example, with t 0.5,
     * start left 100 and end left 300, the left edge becomes 200 and gifAlpha becomes (int) 77.5 +
     * 100 = 177.
     */
    public void setRectPosition(float t) {
        currentRect.left = startRect.left + (endRect.left - startRect.left) * t;
        currentRect.top = startRect.top + (endRect.top - startRect.top) * t;
        currentRect.right = startRect.right + (endRect.right - startRect.right) * t;
        currentRect.bottom = startRect.bottom + (endRect.bottom - startRect.bottom) * t;
        gifAlpha = (int) (t * 155) + 100;
        invalidate();
    }

    public void drawClickRead(Book.TrackInfo trackInfo) {
        // Without a content size the fractions would all map to zero, so nothing is started.
        if (contentWidth == 0 || contentHeight == 0 || trackInfo == null) {
            return;
        }
        // A track with no extend type gets the plain box, so any inline GIF is stopped first
        // because the type 1 drawing ignores it.
        if (TextUtils.isEmpty(trackInfo.extend_type)) {
            if (gifDrawable != null) {
                gifDrawable.removeAnimationListener(gifListener);
                gifDrawable.stop();
                gifDrawable = null;
            }
            clickReadType = 1;
            animateToTrack(trackInfo);
        } else if (trackInfo.extend_type.equals("gif")) {
            if (trackInfo.extend_gif_mode.equals("original")) {
                clickReadType = 2;
                playOriginalGif(trackInfo);
            } else {
                clickReadType = 3;
                if (videoCallback != null) {
                    // Track fractions become content pixels, the image matrix maps them to view
                    // coordinates, and only y is shifted by the view's top on screen, so the
                    // callback receives a screen-space y but a view-space x.
                    RectF rectF = new RectF();
                    rectF.set(trackInfo.track_left * contentWidth, trackInfo.track_top * contentHeight,
                            trackInfo.track_right * contentWidth, trackInfo.track_bottom * contentHeight);
                    // No rectangle is kept for type 3, so onDraw draws nothing for it.
                    getImageMatrix().mapRect(rectF);
                    Rect rect = new Rect();
                    getGlobalVisibleRect(rect);
                    rectF.offset(0, rect.top);
                    videoCallback.onPlayGif(trackInfo.extend_url, rectF, trackInfo.extend_ratio);
                }
            }
        } else if (trackInfo.extend_type.equals("mp4")) {
            clickReadType = 4;
            if (videoCallback != null) {
                RectF rectF = new RectF();
                rectF.set(trackInfo.track_left * contentWidth, trackInfo.track_top * contentHeight,
                        trackInfo.track_right * contentWidth, trackInfo.track_bottom * contentHeight);
                getImageMatrix().mapRect(rectF);
                Rect rect = new Rect();
                getGlobalVisibleRect(rect);
                rectF.offset(0, rect.top);
                videoCallback.onPlayVideo(trackInfo.extend_url, rectF, trackInfo.extend_ratio);
            }
        }
        Logger2.debug("drawClickRead type: " + clickReadType);
    }

    private void animateToTrack(Book.TrackInfo trackInfo) {
        // Listeners are removed before cancel so that a pending reverse does not run its end
        // handler, which would reset clickReadType and drop the GIF this call is about to use.
        if (animator != null && animator.isStarted()) {
            animator.removeAllListeners();
            animator.cancel();
        }
        // Starting from currentRect makes the box slide from the last track instead of jumping;
        // when the target equals the start, a redraw is enough.
        startRect.set(currentRect);
        endRect.set(trackInfo.track_left * contentWidth, trackInfo.track_top * contentHeight,
                trackInfo.track_right * contentWidth, trackInfo.track_bottom * contentHeight);
        if (startRect.equals(endRect)) {
            invalidate();
        } else {
            animator = ObjectAnimator.ofFloat(this, "rectPosition", 0, 1);
            animator.setInterpolator(interpolator);
            animator.setDuration(300);
            animator.start();
        }
    }

    /**
     * Loads the GIF from the BookManager cache file for the track URL and plays it once. It
     * animates from the track's own rectangle to an enlarged rectangle centered on it and kept
     * inside the page.
     */
    private void playOriginalGif(Book.TrackInfo trackInfo) {
        if (animator != null && animator.isStarted()) {
            animator.removeAllListeners();
            animator.cancel();
        }
        File cacheFile = BookManager.getInstance().getCacheFile(trackInfo.extend_url);
        if (gifDrawable != null) {
            gifDrawable.removeAnimationListener(gifListener);
            gifDrawable.stop();
            gifDrawable = null;
        }
        try {
            gifDrawable = new GifDrawable(cacheFile);
            // One loop means gifListener ends the click-read once, after the GIF has played
            // through.
            gifDrawable.setLoopCount(1);
            gifDrawable.addAnimationListener(gifListener);
        } catch (IOException e) {
            e.printStackTrace();
            // gifDrawable stays null and clickReadType goes back to 0, so onDraw draws no gif.
            clickReadType = 0;
            return;
        }
        // The view becomes the drawable's callback so that GIF frame changes can ask it to redraw.
        gifDrawable.setCallback(ClickReadView.this);
        gifDrawable.start();

        startRect.set(trackInfo.track_left * contentWidth, trackInfo.track_top * contentHeight,
                trackInfo.track_right * contentWidth, trackInfo.track_bottom * contentHeight);
        int defaultWidth = gifDrawable.getIntrinsicWidth();
        int defaultHeight = gifDrawable.getIntrinsicHeight();
        endRect.set(startRect);
        // The divisor is the smaller of the two axis ratios, so the scaled GIF covers the track
        // size times extend_ratio on both axes while one axis matches it exactly. For example, a
        // 400x200 GIF, a 100x100 track and ratio 2 give ratios 2 and 1, so the divisor is 1 and
        // the size is 400x200.
        float inSampleSize = Math.min(defaultWidth / (startRect.width() * trackInfo.extend_ratio), defaultHeight / (startRect.height() * trackInfo.extend_ratio));
        float scaledWidth = defaultWidth / inSampleSize;
        float scaledHeight = defaultHeight / inSampleSize;

        // keep the gif inside the page
        if (scaledWidth > contentWidth || scaledHeight > contentHeight) {
            // Both sides are divided by the larger overflow so the aspect ratio is kept.
            // Continuing the example with content 300x600, the factors are 1.33 and 0.33, which
            // gives 300x150.
            float factorWidth = scaledWidth / contentWidth;
            float factorHeight = scaledHeight / contentHeight;
            float max = Math.max(factorWidth, factorHeight);
            scaledWidth /= max;
            scaledHeight /= max;
        }

        // Half the size difference is inset on each side; a negative value grows endRect around
        // the track's center.
        float dWidth = (startRect.width() - scaledWidth) / 2;
        float dHeight = (startRect.height() - scaledHeight) / 2;
        endRect.inset(dWidth, dHeight);
        // After shrinking to fit, the rectangle is no larger than the content, so one shift per
        // axis is enough to bring it back inside.
        if (endRect.left < 0) {
            endRect.offset(-endRect.left, 0);
        } else if (endRect.right > contentWidth) {
            endRect.offset(contentWidth - endRect.right, 0);
        }
        if (endRect.top < 0) {
            endRect.offset(0, -endRect.top);
        } else if (endRect.bottom > contentHeight) {
            endRect.offset(0, contentHeight - endRect.bottom);
        }
        animator = ObjectAnimator.ofFloat(this, "rectPosition", 0, 1);
        animator.setInterpolator(interpolator);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Type 2 with an animator plays the grow animation backwards, shrinking the GIF into the track
     * and fading it to alpha 100; the GIF and the type are cleared only when that reverse ends.
     * Types 1, 3 and 4 are reset at once, the external player receives no notice from this method,
     * and type 0 only redraws.
     */
    public void cleanClickRead() {
        Logger2.debug("cleanClickRead: " + clickReadType);
        if (clickReadType == 1) {
            clickReadType = 0;
        } else if (clickReadType == 2) {
            if (animator != null) {
                if (animator.isStarted()) {
                    animator.removeAllListeners();
                    animator.cancel();
                }
                if (gifDrawable != null) {
                    // The listener is detached first so the GIF does not call cleanClickRead again
                    // while the reverse is running.
                    gifDrawable.removeAnimationListener(gifListener);
                }
                animator = ObjectAnimator.ofFloat(this, "rectPosition", 1, 0);
                animator.setInterpolator(interpolator);
                animator.setDuration(300);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        clickReadType = 0;
                        if (gifDrawable != null) {
                            gifDrawable.stop();
                            gifDrawable = null;
                        }
                        animator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                Logger2.debug("reverse");
                animator.start();
            } else {
                clickReadType = 0;
                if (gifDrawable != null) {
                    gifDrawable.stop();
                    gifDrawable = null;
                }
            }
        } else if (clickReadType == 4 || clickReadType == 3) {
            clickReadType = 0;
        }
        invalidate();
    }

    public void setTrackInfo(ArrayList<Book.TrackInfo> trackInfo) {
        // Stores the given list itself, so later changes to it appear on the next redraw.
        tracks = trackInfo;

    }

    public void showTracks() {
        tracksVisible = true;
        invalidate();
    }

    public void hideTracks() {
        tracksVisible = false;
        invalidate();
    }

    /**
     * onDraw reads selectedTrack whenever selectionActive is set, so the track passed here must
     * not be null.
     */
    public void selectTrack(Book.TrackInfo trackInfo) {
        selectionActive = true;
        selectedTrack = trackInfo;
        invalidate();
    }

    /**
     * The reference to the selected track is kept; only the drawing is turned off.
     */
    public void clearSelection() {
        selectionActive = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setContentSize(int contentWidth, int contentHeight) {
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
    }

    /**
     * Layers are drawn in order, each over the last: track outlines, scored outlines with faces,
     * selection fill, then the click-read overlay. All of them sit inside the image matrix, so
     * they follow PhotoView zoom and pan.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (contentWidth == 0 || contentHeight == 0) {
            return;
        }
        canvas.save();
        canvas.concat(getImageMatrix());
        if (tracksVisible && tracks != null) {
            for (Book.TrackInfo trackInfo : tracks) {
                paint.setColor(colorSecond);
                paint.setStyle(Paint.Style.STROKE);
                // Alpha is set after the color because setColor also replaces the paint's alpha.
                paint.setAlpha(100);
                trackRect.left = trackInfo.track_left * contentWidth;
                trackRect.top = trackInfo.track_top * contentHeight;
                trackRect.right = trackInfo.track_right * contentWidth;
                trackRect.bottom = trackInfo.track_bottom * contentHeight;
                canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
            }
        }
        if (scoresVisible && tracks != null) {
            for (Book.TrackInfo trackInfo : tracks) {
                if (!TextUtils.isEmpty(trackInfo.track_txt)) {
                    paint.setColor(colorText);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAlpha(100);
                    trackRect.left = trackInfo.track_left * contentWidth;
                    trackRect.top = trackInfo.track_top * contentHeight;
                    trackRect.right = trackInfo.track_right * contentWidth;
                    trackRect.bottom = trackInfo.track_bottom * contentHeight;
                    canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
                    if (!TextUtils.isEmpty(trackInfo.score)) {
                        // The score text is parsed as a float and truncated, so "59.9" becomes 59
                        // and chooses the second face.
                        int score = Float.valueOf(trackInfo.score).intValue();
                        Bitmap scoreBitmap;
                        if (score < 30) {
                            scoreBitmap = smileBitmaps[0];
                        } else if (score < 60) {
                            scoreBitmap = smileBitmaps[1];
                        } else if (score < 75){
                            scoreBitmap = smileBitmaps[2];
                        } else {
                            scoreBitmap = smileBitmaps[3];
                        }
                        // Offsetting by half of the 40-pixel box centers the face on the track's
                        // top-right corner.
                        scoreRect.offsetTo(trackRect.right - 20, trackRect.top - 20);
                        canvas.drawBitmap(scoreBitmap, null, scoreRect, null);
                    }

                }
            }
        }
        if (selectionActive) {
            trackRect.left = selectedTrack.track_left * contentWidth;
            trackRect.top = selectedTrack.track_top * contentHeight;
            trackRect.right = selectedTrack.track_right * contentWidth;
            trackRect.bottom = selectedTrack.track_bottom * contentHeight;
            paint.setColor(colorThird);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(128);
            canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        }

        // A faint fill at alpha 40 goes down first, then a fully opaque outline over the same
        // rounded box.
        if (clickReadType == 1) {
            paint.setColor(colorNormal);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(40);
            canvas.drawRoundRect(currentRect, cornerRadius, cornerRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setAlpha(255);
            canvas.drawRoundRect(currentRect, cornerRadius, cornerRadius, paint);
        } else if (clickReadType == 2) {
            if (gifDrawable != null){
                gifDrawable.setAlpha(gifAlpha);
                // Bounds are rounded from currentRect on every frame, so the GIF is stretched to
                // the animated rectangle.
                currentRect.round(drawBounds);
                gifDrawable.setBounds(drawBounds);
                gifDrawable.draw(canvas);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(colorNormal);
                paint.setAlpha(gifAlpha);
                canvas.drawRect(currentRect, paint);
            }
            // Asks for another frame every time while type 2 is active, so the view keeps
            // redrawing until cleanClickRead sets the type back to 0.
            invalidate();
        } else if (clickReadType == 4) {

        } else if (clickReadType == 3) {

        }
        canvas.restore();

    }

    //视频回调
    public interface VideoCallback {
        /**
         * createRect has view-space x and screen-space y as built in drawClickRead; ratio is the
         * track's extend_ratio passed on unchanged.
         */
        void onPlayVideo(String url, RectF createRect, float ratio);
        void onPlayGif(String url, RectF createRect, float ratio);
    }

    private VideoCallback videoCallback;

    /**
     * Without a callback, types 3 and 4 are still recorded, but nothing is played.
     */
    public void setVideoCallback(VideoCallback callback) {
        this.videoCallback = callback;
    }
}
