package com.galveren.ienglish.book.bean.bookinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * book.xml: the book's pages in pager order, of which the first coverPageTotal + 1 show as page 0
 * (covers and contents) and the rest as pages 1 to getShowPagerToal().
 */
public class BookInfo {

    private int coverPageTotal;
    private List<String> pageImages = new ArrayList<String>();

    public int getCoverPageTotal() {
        return coverPageTotal;
    }

    public void setCoverPageTotal(int coverPageTotal) {
        this.coverPageTotal = coverPageTotal;
    }

    /** The image file of each pager index. */
    public List<String> getPageImages() {
        return pageImages;
    }

    public int getViewPagerTotal() {
        return pageImages.size();
    }

    /** The highest page number shown. */
    public int getShowPagerToal() {
        return Math.max(0, pageImages.size() - coverPageTotal - 1);
    }
}
