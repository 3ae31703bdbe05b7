package jalrorix.booksdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A round menu in the bottom-right corner. The first child is the button that opens and closes it;
 * the other children fan out on a quarter circle around it while open and are hidden while closed.
 * Item clicks go to the items' own listeners.
 */
public class ArcMenu extends ViewGroup implements View.OnClickListener {
    private static final int DURATION = 250;
    private final int radius;
    private boolean open;

    public ArcMenu(Context context) {
        this(context, null);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radius = (int) (120 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            getChildAt(0).setOnClickListener(this);
        }
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Children are centred on the button's centre and moved out along the arc by translation, so
     * opening and closing only animate the translation.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        View button = getChildAt(0);
        int cx = r - l - getPaddingRight() - button.getMeasuredWidth() / 2;
        int cy = b - t - getPaddingBottom() - button.getMeasuredHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void toggleMenu() {
        open = !open;
        int count = getChildCount() - 1;
        for (int i = 1; i <= count; i++) {
            final View item = getChildAt(i);
            // the items spread from straight left (0) to straight up (90 degrees)
            double angle = count == 1 ? Math.PI / 4 : Math.PI / 2 * (i - 1) / (count - 1);
            float dx = (float) (-radius * Math.cos(angle));
            float dy = (float) (-radius * Math.sin(angle));
            item.animate().cancel();
            if (open) {
                item.setVisibility(View.VISIBLE);
                item.setTranslationX(0);
                item.setTranslationY(0);
                item.animate().translationX(dx).translationY(dy).alpha(1).setDuration(DURATION).withEndAction(null).start();
            } else {
                item.animate().translationX(0).translationY(0).alpha(0).setDuration(DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        item.setVisibility(View.GONE);
                    }
                }).start();
            }
        }
        getChildAt(0).animate().rotation(open ? 45 : 0).setDuration(DURATION).start();
    }

    @Override
    public void onClick(View v) {
        toggleMenu();
    }
}
