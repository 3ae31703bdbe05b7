/*
 * Keeps a process-wide list of DownloadInfo2 entries and starts a DownloadTask for each one. All
 * tasks share one background thread, so downloads run one after another in the order they were
 * added. Entries leave the list when deleted or when their task finishes successfully.
 */
package jalrorix.booksdk.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile DownloadManager instance;
    private final List<DownloadInfo2> downloads = new ArrayList<>();
    private ExecutorService executor;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
        executor = Executors.newSingleThreadExecutor();
    }

    public DownloadInfo2 getDownloadInfo(String bookId) {
        for (DownloadInfo2 info : downloads) {
            if (info.bookId.equals(bookId)) return info;
        }
        return null;
    }

    /**
     * Reuses an existing entry for the same bookId without updating its url, title or path. It
     * starts a task only if none is attached, so a repeat call during a running download does
     * nothing.
     */
    public void addDownload(String url, String bookId, String title, String savePath) {
        DownloadInfo2 info = getDownloadInfo(bookId);
        if (info == null) {
            info = new DownloadInfo2(bookId, url);
            info.savePath = savePath;
            info.title = title;
            downloads.add(info);
        }
        if (info.task == null) {
            info.task = new DownloadTask(info);
            info.task.executeOnExecutor(executor);
        }
    }

    /**
     * The entry stays in the list; the task's onCancelled resets it to state 0, so a later
     * addDownload resumes from the temp file.
     */
    public void cancelDownload(String bookId) {
        DownloadInfo2 info = getDownloadInfo(bookId);
        if (info != null && info.task != null) {
            info.task.cancel(true);
        }
    }

    public void deleteDownload(String bookId) {
        DownloadInfo2 info = getDownloadInfo(bookId);
        if (info != null) {
            if (info.task != null) {
                info.task.cancelDownload();
            }
            downloads.remove(info);
        }
    }

    void removeInfo(DownloadInfo2 info) {
        downloads.remove(info);
    }
}
