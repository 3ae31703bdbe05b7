/*
 * Groups reading records and evaluation records per book, with every measurement kept as a string;
 * BookEvent carries single items of each kind.
 */
package jalrorix.booksdk.bean;

import java.util.List;

public class ReadRecord {

    public List<ReadRecordItem> bookread;
    public List<EvaluationRecord> evaluation;

    public static class ReadRecordItem {
        public String bookid;
        public String duration;
        public String playtime;
    }

    public static class EvaluationRecord {
        public String bookid;
        public String page;
        public String total_score;
        public List<Object> trackinfo;
    }
}
