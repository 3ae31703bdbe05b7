package com.galveren.ienglish.book.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.galveren.ienglish.book.bean.bookinfo.BookInfo;
import com.galveren.ienglish.book.bean.bookinfo.ModuleEntity;
import com.galveren.ienglish.book.fragment.BookContentFragment;

import java.util.List;
import java.util.Map;

/**
 * One BookContentFragment per page of book.xml; the page shown is getCurrentFragment().
 */
public class BookContentAdapter extends FragmentStatePagerAdapter {

    private List<ModuleEntity> modules;
    private BookInfo bookInfo;
    private String bookID;
    private String earthID;
    private Map<String, String> userModuleMap;
    private BookContentFragment currentFragment;

    /**
     * @param bookID        the book whose folder holds the files
     * @param earthID       the book the SDK's download checks and purchase prompts name
     * @param userModuleMap the units this user may use, each with its file types
     */
    public BookContentAdapter(FragmentManager fm, List<ModuleEntity> modules, BookInfo bookInfo, String bookID,
                              String earthID, Map<String, String> userModuleMap) {
        super(fm);
        this.modules = modules;
        this.bookInfo = bookInfo;
        this.bookID = bookID;
        this.earthID = earthID;
        this.userModuleMap = userModuleMap;
    }

    @Override
    public Fragment getItem(int position) {
        BookContentFragment fragment = new BookContentFragment();
        fragment.setPage(position, bookInfo, modules, bookID, earthID, userModuleMap);
        return fragment;
    }

    @Override
    public int getCount() {
        return bookInfo.getViewPagerTotal();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (BookContentFragment) object;
    }

    public BookContentFragment getCurrentFragment() {
        return currentFragment;
    }
}
