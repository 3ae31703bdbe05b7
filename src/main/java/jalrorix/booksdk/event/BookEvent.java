/*
 * Carries one notification whose kind is set at construction; whoever posts it fills in the
 * remaining public fields.
 */
package jalrorix.booksdk.event;

import jalrorix.booksdk.bean.ReadRecord;

public class BookEvent {
    public static final int EVENT_FEEDBACK = 0;
    public static final int EVENT_CLOSE = 1;
    public static final int EVENT_EXPERIENCE_END = 2;
    public static final int EVENT_EVALUATION_END = 5;
    /**
     * {@link #EVENT_FEEDBACK}, {@link #EVENT_CLOSE}, {@link #EVENT_EXPERIENCE_END}, {@link #EVENT_EVALUATION_END}
     */
    public int eventType;

    public String bookId;

    public ReadRecord.ReadRecordItem bookread;
    public ReadRecord.EvaluationRecord evaluation;
    /**
     * type is a separate string field, distinct from the int eventType.
     */
    public String type;
    public String score;
    public String page;
    public int online;

    public BookEvent(int type) {
        this.eventType = type;
    }
}
