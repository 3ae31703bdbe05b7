/*
 * Shows a swipeable introduction of four image pages followed by one empty, transparent page.
 * Reaching that last page, or tapping the button on the fourth image, closes the screen. The
 * length of guideImages drives both the adapter count and the position checks in onPageSelected
 * and instantiateItem. Adding a page therefore means adding entries to both arrays while keeping
 * the trailing 0.
 */
package com.valletix.jalrorix.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletix.jalrorix.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class GuideActivity extends AppCompatActivity {

    /**
     * The final 0 is not a drawable; it marks the blank page, whose index (length minus one) is
     * never used to set an image.
     */
    static final int[] guideImages = { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4, 0};
    /**
     * One indicator per image page, so this array is one shorter than guideImages and is indexed
     * only for positions before the blank page.
     */
    static final int[] indicatorImages = { R.drawable.guide_indicator1, R.drawable.guide_indicator2, R.drawable.guide_indicator3, R.drawable.guide_indicator4};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set to OK first, so the caller gets OK whether the guide ends by the
        // button or by a swipe.
        setResult(RESULT_OK);
        setContentView(R.layout.activity_guide_page);
        final ViewPager pager = (ViewPager) findViewById(R.id.guide_pager);
        pager.setAdapter(new GuidePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Landing on the blank page (index 4 of five entries) finishes after 200 ms with
                // no exit animation, so swiping past the last image dismisses the guide.
                if (position == guideImages.length - 1) {
                    pager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    }, 200);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return guideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_guide_page_item, container, false);
            container.addView(view);
            final ImageView imageView = (ImageView) view.findViewById(R.id.image);
            ImageView indicator = (ImageView) view.findViewById(R.id.image_indicator);
            // The blank page hides its image and gets a transparent background, while image pages
            // get a white background.
            if (position == guideImages.length - 1) {
                imageView.setVisibility(View.GONE);
                view.setBackgroundColor(0);
            } else {
                view.setBackgroundColor(0xffffffff);
                imageView.setImageResource(guideImages[position]);
                indicator.setImageResource(indicatorImages[position]);
            }
            View button = view.findViewById(R.id.button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    finish();
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            // The button appears only on the last image page, index 3 of 5.
            if (position == guideImages.length - 2) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added; only Views are ever returned from
            // there.
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }
}
