/*
 * Models a book list as sections that hold named units, each unit holding a list of Book2 records;
 * sections sort by their order field.
 */
package jalrorix.booksdk.bean;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class BookSections {

    public List<BookSection> sections;

    public static class BookSection implements Comparable<BookSection>{
        public String sectionname;
        public int order;
        public ArrayList<SectionUnit> section;

        @Override
        public int compareTo(@NonNull BookSection another) {
            if (order > another.order) return -1;
            else if (order < another.order) return 1;
            else return 0;
        }
    }

    public static class SectionUnit {
        public String itemname;
        public ArrayList<Book2> item;
    }

}
