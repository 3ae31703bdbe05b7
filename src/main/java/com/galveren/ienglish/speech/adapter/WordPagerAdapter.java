/*
 * Serves a list of WordFragment pages to a ViewPager through FragmentStatePagerAdapter, so the
 * page count and page order follow the list passed in. Page titles come from titles when it is
 * set, and from the superclass default otherwise.
 */
package com.galveren.ienglish.speech.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galveren.ienglish.speech.fragment.WordFragment;

import java.util.List;

public class WordPagerAdapter extends FragmentStatePagerAdapter {
    private List<WordFragment> fragments;
    private List<String> titles;

    public WordPagerAdapter(FragmentManager fm, List<WordFragment> fragments){
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles == null ? super.getPageTitle(position) : titles.get(position);
    }
}
