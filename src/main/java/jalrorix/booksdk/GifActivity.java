/*
 * Shows a cached GIF full-screen, with a zoom transition from and back to the rectangle it was
 * launched from. onCreate reads the URL, scale ratio and source bounds from the intent, loads the
 * file into a looping GifDrawable and sizes the view to fit the screen. The enter animation waits
 * for the first pre-draw, when the view's on-screen bounds are known. It then computes the scale
 * and offset that map the view onto the source rectangle and animates from there to identity. Back
 * or a tap on the background plays the same mapping in reverse and finishes with no window
 * transition.
 */
package jalrorix.booksdk;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.jalrorix.util.ScreenHelper;
import com.jalrorix.util.CommonUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

public class GifActivity extends AppCompatActivity {
    /**
     * Shared by the enter and exit animations so both decelerate the same way.
     */
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private String gifUrl;
    /**
     * Extra scale from the gif_ratio extra, applied together with screen density to the GIF's
     * intrinsic size.
     */
    private float ratio;
    private GifDrawable gifDrawable;
    private ImageView gifView;
    private View backgroundView;
    private int screenWidth;
    private int screenHeight;
    private float density;

    /**
     * Launch rectangle in screen coordinates, taken from the intent and read by
     * computeScaleAndOffset.
     */
    private Rect sourceBounds;

    /**
     * Scale and offset that place the laid-out view over sourceBounds. They are set on the first
     * pre-draw and reused by the exit animation.
     */
    private float scaleX;
    private float scaleY;
    private int translationX;
    private int translationY;

    private ScreenHelper helper;


    private AnimationListener loopListener = new AnimationListener() {
        @Override
        public void onAnimationCompleted(int loopNumber) {

        }
    };

    private void startEnterAnimation() {
        // Bounds are final only after layout, so the measurement waits for the first pre-draw.
        gifView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the animation starts only on the first draw.
                gifView.getViewTreeObserver().removeOnPreDrawListener(this);
                computeScaleAndOffset();
                runEnterAnimation();
                // Returning true lets this frame draw, already in the starting pose set by
                // runEnterAnimation.
                return true;
            }
        });
        gifDrawable.start();
        gifView.setImageDrawable(gifDrawable);
    }

    private void computeScaleAndOffset() {
        Rect bounds = new Rect();
        gifView.getGlobalVisibleRect(bounds);

        // Ratios of the launch rectangle to the displayed view. For example, a 200 px source over
        // a 1000 px view gives 0.2.
        scaleX = sourceBounds.width() * 1.0f / bounds.width();
        scaleY = sourceBounds.height() * 1.0f / bounds.height();

        // With the pivot at the top-left corner, shifting by the corner difference puts the scaled
        // view onto the source.
        translationX = sourceBounds.left - bounds.left;
        translationY = sourceBounds.top - bounds.top;

    }

    private void runEnterAnimation() {
        // A pivot of 0,0 matches the corner-based offsets from computeScaleAndOffset.
        gifView.setPivotX(0);
        gifView.setPivotY(0);
        gifView.setScaleX(scaleX);
        gifView.setScaleY(scaleY);
        gifView.setTranslationX(translationX);
        gifView.setTranslationY(translationY);
        gifView.setAlpha(0.8f);
        backgroundView.setAlpha(0.1f);

        // Animates back to identity, so the view ends at its laid-out size and place.
        ViewPropertyAnimatorCompat gifViewAnim = ViewCompat.animate(gifView).alpha(1).scaleX(1).scaleY(1).translationX(0).translationY(0);
        ViewPropertyAnimatorCompat bgViewAnim = ViewCompat.animate(backgroundView).alpha(1);
        ViewPropertyAnimatorCompatSet set = new ViewPropertyAnimatorCompatSet();
        set.play(gifViewAnim).play(bgViewAnim);
        set.setDuration(300).setInterpolator(interpolator).start();
    }

    private void runExitAnimation() {
        ViewPropertyAnimatorCompat gifViewAnim = ViewCompat.animate(gifView).alpha(0.8f).scaleX(scaleX).scaleY(scaleY).translationX(translationX).translationY(translationY);
        // The background animation's end action finishes the activity. Both animations share the
        // 300 ms duration, so they end together.
        ViewPropertyAnimatorCompat bgViewAnim = ViewCompat.animate(backgroundView).alpha(0.1f).withEndAction(new Runnable() {
            @Override
            public void run() {
                finish();
                // Disables the window transition, so the zoom back is the only exit effect.
                overridePendingTransition(0, 0);
            }
        });
        ViewPropertyAnimatorCompatSet set = new ViewPropertyAnimatorCompatSet();
        set.play(gifViewAnim).play(bgViewAnim);
        set.setDuration(300).setInterpolator(interpolator).start();
    }

    private void updateLayoutParams() {
        ViewGroup.LayoutParams lp = gifView.getLayoutParams();
        // Display size in px is intrinsic size times ratio times density. For example, 100 px wide
        // with ratio 1.5 and density 2 gives 300.
        int gifWidth = (int) (gifDrawable.getIntrinsicWidth() * ratio * density);
        int gifHeight = (int) (gifDrawable.getIntrinsicHeight() * ratio * density);
        // Uses that size only if it fits in both directions; otherwise the view is scaled to fit
        // and keeps its aspect.
        if ((gifWidth < screenWidth) && (gifHeight < screenHeight)) {
            lp.width = gifWidth;
            lp.height = gifHeight;
        } else {
            float bitmapRatio = gifWidth * 1.0f / gifHeight;
            // Wider than the screen's shape, so it fills the width. For example, 1600x800 on a
            // 1080x1920 screen gives 1080x540.
            if (bitmapRatio > screenWidth * 1.0f / screenHeight) {
                lp.width = screenWidth;
                lp.height = (int) (lp.width / bitmapRatio);
            } else {
                // Taller than the screen's shape, so it fills the height and the width is derived
                // from it.
                lp.width = (int) (screenHeight * bitmapRatio);
                lp.height = screenHeight;
            }
        }
        gifView.setLayoutParams(lp);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        gifUrl = intent.getStringExtra("gif_url");
        File gifFile = BookManager.getInstance().getCacheFile(gifUrl);
        // Shows only a file already in the book cache; nothing is downloaded here.
        if (!gifFile.exists()) {
            CommonUtils.showToast(this, "动图文件不存在");
            finish();
            return;
        }
        density = getResources().getDisplayMetrics().density;
        ratio = intent.getFloatExtra("gif_ratio", 1);
        // Read before the first pre-draw, which uses it.
        sourceBounds = intent.getSourceBounds();

        setContentView(R.layout.activity_gif);
        backgroundView = findViewById(R.id.bg_layout);
        gifView = (ImageView) findViewById(R.id.gif);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                onBackPressed();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
        helper = new ScreenHelper(this, 3, 3);
        try {
            gifDrawable = new GifDrawable(gifFile);
            // In the GIF library, a loop count of 0 means loop forever.
            gifDrawable.setLoopCount(0);
            gifDrawable.addAnimationListener(loopListener);
        } catch (IOException e) {
            e.printStackTrace();
            CommonUtils.showToast(this, "加载动图出错");
            finish();
            return;
        }

        Point point = new Point();
        // The whole display size in px, used as the fit limit in updateLayoutParams.
        getWindowManager().getDefaultDisplay().getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;

        // Layout params are set before the pre-draw, so the measured bounds reflect the fitted
        // size.
        updateLayoutParams();
        startEnterAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gifDrawable != null) {
            gifDrawable.stop();
            // The null check covers the early finish paths in onCreate, where gifDrawable may
            // never be set.
            gifDrawable.recycle();
            gifDrawable = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; finishing happens when the exit animation
        // ends.
        runExitAnimation();
    }
}
