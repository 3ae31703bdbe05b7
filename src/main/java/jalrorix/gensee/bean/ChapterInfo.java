/*
 * Keeps one chapter's values in private fields, each read and written by a matching getter and
 * setter that does no checking or conversion.
 */
package jalrorix.gensee.bean;

/**
 * One chapter of a recorded class: a document page and the time (ms) at which it shows.
 */
public class ChapterInfo {
    /**
     * Strings stay null and ints stay 0 until their setters run, because the class has only the
     * implicit no-argument constructor.
     */
    private String docId;
    private String docName;
    private int docPageNum;
    private int docType;
    /**
     * Kept as an int of milliseconds, so the largest time it can hold is 2147483647 ms, about 596
     * hours.
     */
    private int pageTimeStamp;
    private String pageTitle;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public int getDocPageNum() {
        return docPageNum;
    }

    public void setDocPageNum(int docPageNum) {
        this.docPageNum = docPageNum;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public int getPageTimeStamp() {
        return pageTimeStamp;
    }

    public void setPageTimeStamp(int pageTimeStamp) {
        this.pageTimeStamp = pageTimeStamp;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
}
