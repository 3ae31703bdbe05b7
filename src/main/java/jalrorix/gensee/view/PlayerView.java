/*
 * A frame layout that turns touch gestures on itself into player controls. Every touch goes
 * through a GestureDetector: taps are passed to a registered listener, and vertical drags change
 * the music stream volume on the left half or the window brightness on the right half. While a
 * drag runs, a volume or brightness overlay with a progress bar is shown. The overlay children are
 * found on the first layout pass. onTouchEvent resets the drag state and hides the overlays when
 * the gesture ends. A listener must be registered before the first tap, and the first layout must
 * happen before any drag or touch-end.
 */
package jalrorix.gensee.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jalrorix.gensee.R;

/**
 * 点击屏幕控制显示和隐藏controller
 * 在屏幕左侧上下滑动控制声音
 * 在屏幕右侧上下滑动控制亮度
 */
public class PlayerView extends FrameLayout {
    /**
     * Called on every single tap without a null check, so it has to be set through
     * setonSingleTabListener before the view receives taps.
     */
    SingleTapListener listener;
    /**
     * 0 means the drag direction is still undecided, and 1 means a vertical drag that adjusts
     * volume or brightness. It resets to 0 only on ACTION_UP or ACTION_CANCEL.
     */
    private int scrollMode = 0;
    private GestureDetector gestureDetector;
    private ViewConfiguration viewConfig;

    public PlayerView(@NonNull Context context) {
        this(context, null);
    }

    public PlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Children from the layout XML are not present yet in the constructor, so the overlay
        // views are looked up on the first layout pass. Until then those fields are null.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                volumeLayout = findViewById(R.id.volume_layout);
                volumeBar = (ProgressBar) findViewById(R.id.volume);
                volumeTitle = (TextView) findViewById(R.id.volume_title);
                brightnessLayout = findViewById(R.id.brightness_layout);
                brightnessBar = (ProgressBar) findViewById(R.id.brightness);
                brightnessTitle = (TextView) findViewById(R.id.brightness_title);

                // Unregistering keeps the lookups to a single run instead of one per layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Field initializers run before this constructor body, so gestureListener is already set
        // here.
        gestureDetector = new GestureDetector(context, gestureListener);
        viewConfig = ViewConfiguration.get(context);
        // The layout editor preview has no system services, so audioManager stays null there.
        if (!isInEditMode()) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }


    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            listener.onSingleTap();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!gestureLocked) {
                if (scrollMode == 0) {
                    if (Math.abs(distanceX) <= Math.abs(distanceY)) {
                        scrollMode = 1;
                    }
                    startScroll();
                } else if (scrollMode == 1) {
                    // e1 is the down event, so the side of the screen is fixed by where the finger
                    // first touched, not where it is now.
                    handleScroll(e1, distanceY);
                }
            }
            return true;
        }

    };

    private int sampleCount = 0;


    private void startScroll() {
        Log.e("onScroll", "start scroll: " + scrollMode);
        sampleCount = 0;
    }

    private void handleScroll(MotionEvent event, float distanceY) {
        // Counts from the reset in startScroll: samples 0, 8, 16 and so on are dropped, so the
        // first scroll after the mode is chosen never changes anything.
        int SCROLL_SPEED = 8;
        int speed = sampleCount % SCROLL_SPEED;
        sampleCount++;
        // every eighth sample is skipped
        if (speed == 0) {
            return;
        }
        // Integer division, so a touch slop of 24 px gives 6 px; shorter moves between samples are
        // ignored.
        int scroll = viewConfig.getScaledTouchSlop() / 4;
        if (Math.abs(distanceY) < scroll) {
            return;
        }

        if (scrollMode == 1) {
            if (event.getX() < getWidth() / 2) {
                // Finger moving up raises the value.
                adjustVolume(distanceY > 0);
            } else {
                adjustBrightness(distanceY > 0);
            }
        }
    }

    private boolean gestureLocked;

    private AudioManager audioManager;
    private View volumeLayout;
    private ProgressBar volumeBar;
    private TextView volumeTitle;

    private void adjustVolume(boolean increase) {
        int direction = increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
        // Flag 0 shows no system volume panel; the overlay below takes its place.
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);

        if (!volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(max);
        // Read back after the step so the bar shows the value the system actually applied, for
        // example staying at max when already at the top.
        int value = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setProgress(value);

        int icon;
        if (value <= 0) {
            icon = com.google.android.exoplayer.lib.R.drawable.ic_volume_off;
        } else {
            icon = com.google.android.exoplayer.lib.R.drawable.ic_volume_up;
        }
        volumeTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    private View brightnessLayout;
    private ProgressBar brightnessBar;
    private TextView brightnessTitle;

    /**
     * -1 means not yet read. The value is kept between drags, so a new drag continues from the
     * last set level instead of the system setting.
     */
    private int brightness = -1;

    private void adjustBrightness(boolean increase) {
        if (!brightnessLayout.isShown()) {
            brightnessLayout.setVisibility(View.VISIBLE);
        }

        if (brightness < 0 || brightness > 255) {
            brightness = getSystemBrightness();
        }
        int step = 10;
        // One step is 10 of 255. For example, 5 lowered gives -5, and the clamp below turns it
        // into 0.
        brightness = brightness + (increase ? step : -step);
        if (brightness < 0) {
            brightness = 0;
        }
        if (brightness > 255) {
            brightness = 255;
        }
        setScreenBrightness(brightness);

        brightnessBar.setMax(255);
        brightnessBar.setProgress(brightness);

        int icon;
        // Splits 0..255 into thirds: 0 to 84 is low, 85 to 169 medium and 170 to 255 high.
        if (brightness < 85) {
            icon = com.google.android.exoplayer.lib.R.drawable.ic_brightness_low;
        } else if (brightness < 170) {
            icon = com.google.android.exoplayer.lib.R.drawable.ic_brightness_medium;
        } else {
            icon = com.google.android.exoplayer.lib.R.drawable.ic_brightness_high;
        }
        brightnessTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    private void setScreenBrightness(int value) {
        // A value of 0 is not written, so the window keeps its previous brightness while the bar
        // shows 0.
        if (value < 1) {
            return;
        }
        Context activity = getContext();
        if (activity instanceof Activity) {
            Window window = ((Activity) activity).getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The window expects 0 to 1, so 128 becomes about 0.502.
            lp.screenBrightness = value / 255f;
            window.setAttributes(lp);
        }
    }

    private int getSystemBrightness() {
        // A failed read falls back to 0, so the first step then sets 10 or stays at 0.
        int value = 0;
        try {
            ContentResolver contentResolver = getContext().getContentResolver();
            value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private void stopScroll() {
        Log.e("onScroll", "stop scroll: " + scrollMode);
        // Back to undecided, so the next drag picks its direction again.
        scrollMode = 0;
        if (volumeLayout.isShown()) volumeLayout.setVisibility(View.GONE);
        if (brightnessLayout.isShown()) brightnessLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits. Only the last finger lifting, or a cancel, ends
        // the drag and hides the overlays.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // This runs before the detector sees the event.
            stopScroll();
        }
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Replaces any earlier listener; only one receives taps.
     */
    public void setonSingleTabListener(SingleTapListener listener) {
        this.listener = listener;
    }

    public interface SingleTapListener {
        void onSingleTap();
    }
}
