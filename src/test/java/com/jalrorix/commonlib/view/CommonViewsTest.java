/*
 * Robolectric tests for three shared view helpers: the image dialog, the page indicator and the
 * HTML image callback. Each test builds a bare host activity, drives the view or dialog directly,
 * and idles the main looper when fragment transactions must run. The dialog test records clicks in
 * a list, so the assertions can check the order in which listeners fire.
 */
package com.jalrorix.commonlib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.commonlib.R;
import com.jalrorix.commonlib.dialog.ImageDialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonViewsTest {

    /**
     * An empty AppCompat activity, enough to host dialog fragments and to give views a themed
     * context.
     */
    public static class HostActivity extends AppCompatActivity {
    }

    /**
     * Builds a dialog button whose listener appends the clicked view's own text to clicks, so the
     * list shows which button fired. The cast assumes the dialog hands its listener a TextView.
     */
    private static ImageDialogHelper.DialogButton button(String text, final List<String> clicks) {
        ImageDialogHelper.DialogButton button = new ImageDialogHelper.DialogButton();
        button.text = text;
        button.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add(((TextView) v).getText().toString());
            }
        };
        return button;
    }

    @Test
    public void imageDialogShowsItsPartsAndClosesOnAButton() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final List<String> clicks = new ArrayList<>();
        // The content is empty and the image and extras are null, so only the title and the second
        // button should be left visible.
        ImageDialogHelper.showImageDialog(activity, null, "签到成功", "", null, null,
                button("取消", clicks), button("去看看", clicks), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicks.add("listener");
                    }
                });
        // Showing a dialog fragment commits a transaction, and the fragment and its view exist
        // only after the main looper runs it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = null;
        // Keeps the last fragment in the manager, which here is the dialog just shown.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            dialog = (DialogFragment) f;
        }
        View view = dialog.getView();
        assertEquals("签到成功", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.tv_content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.iv_content).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.button).getVisibility());
        // Clicking the second button must run that button's listener, then the dialog-wide
        // listener, and then dismiss the dialog.
        view.findViewById(R.id.button2).performClick();
        // The dismissal is also a fragment transaction, so the looper runs again before the
        // manager is checked for an empty fragment list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[去看看, listener]", clicks.toString());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void pageIndicatorFollowsThePager() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        // A one-element array so the anonymous adapter sees later changes to the page count.
        final int[] count = {3};
        PagerAdapter adapter = new PagerAdapter() {
            public int getCount() { return count[0]; }
            public boolean isViewFromObject(View view, Object o) { return view == o; }
            public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }
            public void destroyItem(ViewGroup container, int position, Object o) { container.removeView((View) o); }
        };
        pager.setAdapter(adapter);
        activity.setContentView(pager);
        PageIndicator indicator = new PageIndicator(activity);
        indicator.setViewPager(pager);
        // Selects the last of the three pages before the count changes, so the indicator must cope
        // with a current item that moves.
        pager.setCurrentItem(2);
        count[0] = 5;
        adapter.notifyDataSetChanged();
        // With UNSPECIFIED specs the measured width depends only on the dot count, so five dots
        // must measure wider than two.
        indicator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int fiveDots = indicator.getMeasuredWidth();
        count[0] = 2;
        adapter.notifyDataSetChanged();
        indicator.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(fiveDots > indicator.getMeasuredWidth());
        // Drawing after the count shrinks must finish without an exception; nothing about the
        // pixels is checked.
        indicator.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)));
    }

    /**
     * With no pager attached there are no dots, and even under an AT_MOST limit of 300 the width
     * must be 0, not negative.
     */
    @Test
    public void pageIndicatorWithoutPagesIsNotNegativelyWide() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        PageIndicator indicator = new PageIndicator(activity);
        indicator.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(0, indicator.getMeasuredWidth());
    }

    @Test
    public void htmlImagesComeThroughTheViewsCallback() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TextView text = new TextView(activity);
        // Creating the callback binds it to the text view, and forView must return that same
        // instance.
        HtmlDrawableCallback callback = new HtmlDrawableCallback(activity, text);
        assertSame(callback, HtmlDrawableCallback.forView(text));
        // Port 1 on localhost is not expected to answer, so the image cannot load; the text around
        // the tag must still come through.
        CharSequence html = Html.fromHtml("a<img src=\"http://127.0.0.1:1/x.gif\"/>b", callback, null);
        assertTrue(html.toString().startsWith("a"));
        DrawableWrapper wrapper = (DrawableWrapper) callback.getDrawable("http://127.0.0.1:1/y.gif");
        // getDrawable returns a wrapper at once, before any download finishes, and it reports
        // opacity 0.
        assertEquals(0, wrapper.getOpacity());
    }
}
