/*
 * Holds a book's content as plain public fields, with no logic of their own. Fields marked
 * transient are filled in by the screens after loading. TrackInfo orders click-read areas by page
 * and then by track, so a sorted list runs through the book in reading order.
 */
package jalrorix.booksdk.bean;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * A book's content as its book.json holds it: the pages with their click-read areas, and the
 * audio items grouped by unit. Area bounds are fractions of the page image, audio times seconds.
 */
public class Book {

    public ArrayList<BookPage> bookpage;
    public BookAudio bookaudio;
    public WxShare wxshare;

    public static class BookAudio {
        public String bookname;
        public String itemname;
        public String subtitle;
        public String booktype;
        public String thumb_url;
        public ArrayList<BookItem> bookitem;
    }

    public static class BookItem {
        public String unit;
        public String title;
        public String page;
        public int[] pageindex;
        public boolean clickread;
        public String mp3name;
        public String mp3url;
        public String mp3url_hiq;

        // set by the screens, not read from the json
        public transient int id;
        public transient boolean isHeader;
        public transient boolean isChecked;
    }

    public static class BookPage {
        public String page_name;
        public String page_url;
        public ArrayList<TrackInfo> track_info;

        /**
         * Starts false in each new page.
         */
        public transient boolean isResourcePrepared;
    }

    public static class TrackInfo implements Comparable<TrackInfo> {
        public int track_id;
        public float track_left;
        public float track_top;
        public float track_right;
        public float track_bottom;
        public float track_austart;
        public float track_auend;
        public String track_genre;
        public String track_txt;
        public String mp3name;
        public String mp3url;
        public String mp3url_hiq;
        public String extend_type;
        public String extend_url;
        public String extend_gif_mode;
        public float extend_ratio;
        public String score;

        /**
         * Set by the screens, and compareTo sorts by it before track_id.
         */
        public transient int pageIndex;

        @Override
        public int compareTo(@NonNull TrackInfo another) {
            if (pageIndex != another.pageIndex) {
                return pageIndex < another.pageIndex ? -1 : 1;
            }
            return track_id < another.track_id ? -1 : (track_id == another.track_id ? 0 : 1);
        }

        @Override
        public String toString() {
            // For example "[2:5 1.5-3.0]", giving the page, the track and the audio span in
            // seconds.
            return "[" + pageIndex + ":" + track_id + " " + track_austart + "-" + track_auend + "]";
        }
    }

    public static class WxShare {
        public String imgurl;
        public String doclink;
        public String grouptitile;
        public String friendtitile;
        public String groupcontent;
    }
}
