package com.galveren.ienglish.book.bean.bookinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page's click-read data (data/&lt;unit&gt;/text/&lt;page&gt;.xml): its background music and its
 * sentences, each an area of the page given in fractions of its width and height.
 */
public class PageEntity {

    public static class Area {
        public float left, top, right, bottom;
        public String audio, text, translate, note;
    }

    private String music;
    private List<Area> areas = new ArrayList<Area>();

    public String getMusic() {
        return music;
    }

    public void setMusic(String music) {
        this.music = music;
    }

    public List<Area> getAreas() {
        return areas;
    }
}
