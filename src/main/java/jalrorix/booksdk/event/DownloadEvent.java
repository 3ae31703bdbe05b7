/*
 * Wraps the live DownloadInfo2 itself, so subscribers read its current values, not a snapshot.
 */
package jalrorix.booksdk.event;

import jalrorix.booksdk.download.DownloadInfo2;

public class DownloadEvent {
    public DownloadInfo2 downloadInfo;

    public DownloadEvent(DownloadInfo2 downloadInfo) {
        this.downloadInfo = downloadInfo;
    }
}
