/*
 * Tracks one download's progress and state. DownloadTask writes the state codes 0 not downloaded,
 * 1 preparing, 2 downloading, 3 unpacking, 4 done and 5 failed.
 */
package jalrorix.booksdk.download;

public class DownloadInfo2 {
    public String bookId;
    public String title;
    public String downloadUrl;
    public String savePath;
    public int state = 0;
    public long downloadedBytes;
    public long totalBytes;
    public float speed;
    public int progress;
    public long startTime;
    /**
     * Non-null while a task is attached; the task clears it when it finishes or is cancelled.
     */
    public DownloadTask task;

    public DownloadInfo2(String bookId, String url) {
        this.bookId = bookId;
        this.downloadUrl = url;
    }

    /**
     * Equality and hash use bookId only, the same key DownloadManager uses to find entries.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DownloadInfo2 that = (DownloadInfo2) o;
        return this.bookId.equals(that.bookId);
    }

    @Override
    public int hashCode() {
        return this.bookId.hashCode();
    }

    @Override
    public String toString() {
        return "[" + bookId + ", state=" + state + "]";
    }
}
