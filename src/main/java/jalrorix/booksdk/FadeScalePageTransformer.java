/*
 * Page transition for a ViewPager in which the incoming page stays in place, fading in and growing
 * from 80% to full size, while the outgoing page slides off normally; pages more than one width
 * away are hidden.
 */
package jalrorix.booksdk;

import android.support.v4.view.ViewPager;
import android.view.View;

public class FadeScalePageTransformer implements ViewPager.PageTransformer{

    @Override
    public void transformPage(View view, float position) {

        int pageWidth = view.getWidth();
        if (position < -1) { // [-Infinity,-1)
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            view.setAlpha(1);
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between 0.8 and 1)
            float scaleFactor = 0.8f + (1 - Math.abs(position)) * (1 - 0.8f);
            // Position 0.5 gives alpha 0.5, a translation of minus half the width, and scale 0.8 +
            // 0.5 × 0.2 = 0.9.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]
            view.setAlpha(0);
        }
    }
}
