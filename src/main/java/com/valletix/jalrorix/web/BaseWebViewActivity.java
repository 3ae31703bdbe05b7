/*
 * Opens one or more web pages as tabs of a ViewPager, each one an AbsWebViewFragment, with a
 * segment control for switching between them. onCreate reads either the urls/view_names/titles
 * arrays or a single url and view_name from the intent. It chooses display flags from the template
 * extra and builds the PageAdapter. The adapter creates each fragment with those flags and passes
 * the visible one to setWebFragment, so the parent class always works with the current page.
 */
package com.valletix.jalrorix.web;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.valletix.jalrorix.R;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.util.CommonUtils;
import com.sevenheaven.segmentcontrol.SegmentControl;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/jalrorix/openBaseWebView")
public class BaseWebViewActivity extends SimpleWebViewActivity {

    @BindView(R.id.segment_control)
    SegmentControl segmentControl;
    @BindView(R.id.view_pager)
    HackyViewPager viewPager;
    @BindView(R.id.status_bar_placeholder)
    View statusBar;
    private int windowFlags;
    private PageAdapter pageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= 19 && android.os.Build.VERSION.SDK_INT < 21) {//4.4-5.0
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (android.os.Build.VERSION.SDK_INT >= 21) {//5.0
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // When the urls array is absent, the single url and view_name extras are wrapped into
        // one-element arrays; when it is present, view_names needs at least as many entries as
        // urls.
        Intent intent = getIntent();
        String[] urls = intent.getStringArrayExtra("urls");
        String[] viewNames = intent.getStringArrayExtra("view_names");
        String[] titles = intent.getStringArrayExtra("titles");
        if (urls == null) {
            urls = new String[1];
            viewNames = new String[1];
            String url = intent.getStringExtra("url");
            String viewName = intent.getStringExtra("view_name");
            if (viewName == null) {
                viewName = "";
            }
            urls[0] = url;
            viewNames[0] = viewName;
        }
        // select_index sets the starting tab for both the segment control and the pager, and
        // defaults to 0.
        int selectIndex = intent.getIntExtra("select_index", 0);
        String template = intent.getStringExtra("template");
        String parentViewName = intent.getStringExtra("parent_view_name");
        if (parentViewName == null) {
            parentViewName = "";
        }
        setContentView(R.layout.activity_fullscreen_webview);
        // Binding has to follow setContentView, because the bound views live in that layout.
        ButterKnife.bind(this);
        // 网页 fragment 的显示标志，按模板选择
        windowFlags = 769;
        // A missing template or any name other than these three keeps the default flags;
        // windowFlags has to be settled before the adapter's getItem reads it.
        if (template != null) {
            if (template.equals("fullscreen")) {
                windowFlags = 776;
            } else if (template.equals("search")) {
                windowFlags = 2312;
            } else if (template.equals("fullscreen_notitle")) {
                windowFlags = 4;
            }
        }

        if (Build.VERSION.SDK_INT >= 19) {
            ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
            layoutParams.height = CommonUtils.getStatusBarHeight(this);

        }

        // A single page hides the segment control; when titles are given they label the segments,
        // and tapping one switches the pager without animation.
        segmentControl.setVisibility(urls.length == 1 ? View.GONE : View.VISIBLE);
        if (titles != null) {
            segmentControl.setText(titles);
            segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
                @Override
                public void onSegmentControlClick(int index) {
                    viewPager.setCurrentItem(index, false);//切换 fragment 时不使用动画
                }
            });
            segmentControl.setSelectedIndex(selectIndex);
            if (windowFlags == 8 || windowFlags == 1) {
                windowFlags ^= 0x200;
                windowFlags ^= 0x800;
            }
        }

        final List<PageItem> items = new ArrayList<>();
        for (int i = 0; i < urls.length; ++i) {
            items.add(new PageItem(urls[i], viewNames[i], parentViewName));
        }
        int numTabs = items.size();
        viewPager.setLocked(true);
        // An off-screen limit of numTabs - 1 keeps every page alive while switching, e.g. 3 tabs
        // give a limit of 2; a single tab uses 1.
        viewPager.setOffscreenPageLimit(numTabs == 1 ? 1 : numTabs - 1);
        pageAdapter = new PageAdapter(getSupportFragmentManager(), items);
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(selectIndex);

    }

    /**
     * Holds one tab's page address and view names until the adapter builds its fragment.
     */
    private static class PageItem {
        String url;
        String viewName;
        String parentViewName;

        PageItem(String url, String viewName, String parentViewName) {
            this.url = url;
            this.viewName = viewName;
            this.parentViewName = parentViewName;
        }
    }

    private class PageAdapter extends FragmentPagerAdapter {
        List<PageItem> data;

        PageAdapter(FragmentManager fm, List<PageItem> data) {
            super(fm);
            this.data = data;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            setWebFragment((AbsWebViewFragment) object);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = AbsWebViewFragment.newInstance(windowFlags);
            PageItem item = data.get(position);
            ((AbsWebViewFragment)fragment).initData(item.url, item.viewName, item.parentViewName);
            return fragment;
        }

        @Override
        public int getCount() {
            return data.size();
        }


    }

}
