/*
 * Draws one dot per page of a ViewPager, with the selected page larger and in the current colour.
 * setViewPager reads the current item and page count, then listens for page selection and adapter
 * data changes. Detaching from the window stops both and reattaching restarts them, so a non-null
 * observedAdapter marks an active subscription. A change in page count requests a new layout
 * because the width depends on it; a selection change only redraws.
 */
package com.jalrorix.commonlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.jalrorix.commonlib.R;

public class PageIndicator extends View implements ViewPager.OnPageChangeListener, View.OnAttachStateChangeListener {
    private int normalColor;
    private int currentColor;
    private int currentPage, pageCount;
    private float dotRadius, dotGap;
    private Paint paint;
    private ViewPager viewPager;
    private boolean attached;
    /**
     * Non-null exactly while listeners are registered; it is also the adapter to unregister from,
     * even if the pager's adapter was replaced meanwhile.
     */
    private PagerAdapter observedAdapter;
    /**
     * Reads the count from the pager's current adapter on each change, which triggers a relayout.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            PageIndicator.this.setPageCount(viewPager.getAdapter().getCount());
        }
    };

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // density is truncated to an int: 2 on xhdpi, and 2.625 also becomes 2. The defaults are 3
        // and 12 times that, so at density 2 they give a 6 px radius and a 24 px gap.
        int defaultRadius = (int) context.getResources().getDisplayMetrics().density;
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyleAttr, 0);
        dotRadius = ta.getDimensionPixelSize(R.styleable.PageIndicator_pi_dotRadius, 3 * defaultRadius);
        dotGap = ta.getDimensionPixelSize(R.styleable.PageIndicator_pi_dotGap, 12 * defaultRadius);
        normalColor = ta.getColor(R.styleable.PageIndicator_pi_normalColor, Color.GRAY);
        currentColor = ta.getColor(R.styleable.PageIndicator_pi_currentColor, Color.BLACK);
        ta.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        addOnAttachStateChangeListener(this);
    }

    /**
     * Needs a pager with an adapter set; an active subscription is dropped first, so a repeat call
     * does not register the listener a second time.
     */
    public void setViewPager(ViewPager vp) {
        if (observedAdapter != null) {
            stopListening();
        }
        this.viewPager = vp;
        currentPage = viewPager.getCurrentItem();
        setPageCount(viewPager.getAdapter().getCount());
        startListening();
        invalidate();
    }

    private void startListening() {
        viewPager.addOnPageChangeListener(this);
        observedAdapter = viewPager.getAdapter();
        observedAdapter.registerDataSetObserver(dataSetObserver);
    }

    private void stopListening() {
        viewPager.removeOnPageChangeListener(this);
        observedAdapter.unregisterDataSetObserver(dataSetObserver);
        observedAdapter = null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST caps the desired size, EXACTLY takes the given size, and UNSPECIFIED keeps the
        // desired size.
        int desiredHeight = getDesiredHeight();
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                desiredHeight = Math.min(desiredHeight, MeasureSpec.getSize(heightMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
        }
        int desiredWidth = getDesiredWidth();
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST:
                desiredWidth = Math.min(desiredWidth, MeasureSpec.getSize(widthMeasureSpec));
                break;
            case MeasureSpec.EXACTLY:
                desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
        }
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    private int getDesiredHeight() {
        // One dot diameter plus vertical padding: a 6 px radius with 4 px padding top and bottom
        // gives 20 px.
        return (int) (getPaddingTop() + dotRadius * 2 + getPaddingBottom());
    }

    private int getRequiredWidth() {
        // n dots and n-1 gaps: 5 pages with radius 6 and gap 24 give 60 + 96 = 156 px. With 0
        // pages the formula gives -24, which is clamped to 0.
        return Math.max(0, (int) (dotRadius * 2 * pageCount + dotGap * (pageCount - 1)));
    }

    private int getDesiredWidth() {
        return getPaddingLeft() + getRequiredWidth() + getPaddingRight();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        attached = true;
        // Restarts listening only if a pager was set and no subscription is active. It re-reads
        // item and count, since either may have changed while detached.
        if (viewPager != null && observedAdapter == null) {
            startListening();
            currentPage = viewPager.getCurrentItem();
            setPageCount(viewPager.getAdapter().getCount());
            invalidate();
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        attached = false;
        if (observedAdapter != null) {
            stopListening();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before setViewPager or when the adapter is empty.
        if (viewPager == null || pageCount == 0) {
            return;
        }
        for (int i = 0; i < pageCount; i++) {
            // Dot i is centred one radius in, plus i steps of diameter plus gap. With radius 6 and
            // gap 24, dot 2 sits at paddingLeft + 6 + 2*36 = paddingLeft + 78. Dots start at the
            // left padding and are not centred in a wider view.
            float centerX = getPaddingLeft() + dotRadius + i * (2 * dotRadius + dotGap);
            // getHeight() / 2 is integer division before the float conversion, so an odd height of
            // 21 gives 10.
            float centerY = getHeight() / 2;
            float radius;
            int color;
            if (i == currentPage) {
                radius = dotRadius;
                color = currentColor;
            } else {
                // Other dots are drawn at 80% radius, so the selected dot stands out by size as
                // well as colour.
                radius = 0.8f * dotRadius;
                color = normalColor;
            }
            paint.setColor(color);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
