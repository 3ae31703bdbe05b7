/*
 * Holds one unit's name, title and range of content pages. hasPage tests an inclusive range, so a
 * unit from 3 to 5 holds pages 3, 4 and 5.
 */
package com.galveren.ienglish.book.bean.bookinfo;

/**
 * One unit of units.xml and the content pages (startPage to endPage) it holds.
 */
public class ModuleEntity {

    private String moduleName;
    private String title;
    private int startPage;
    private int endPage;

    public ModuleEntity(String moduleName, String title, int startPage, int endPage) {
        this.moduleName = moduleName;
        this.title = title;
        this.startPage = startPage;
        this.endPage = endPage;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getTitle() {
        return title;
    }

    public int getStartPage() {
        return startPage;
    }

    /**
     * Overlapping ranges are not prevented here. BookContentFragment takes the first unit that
     * matches.
     */
    public boolean hasPage(int page) {
        return page >= startPage && page <= endPage;
    }
}
