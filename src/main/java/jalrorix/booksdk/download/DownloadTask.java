/*
 * Downloads one book archive into a temporary file next to savePath, resuming from any bytes
 * already there. It then moves the file into place and unzips it into the same folder. Each step
 * updates the shared DownloadInfo2 and posts a DownloadEvent on the default EventBus. AsyncTask
 * routes the outcome: onPostExecute marks success or failure, onCancelled resets the entry, and
 * both detach the task so a new one can start.
 */
package jalrorix.booksdk.download;

import android.os.AsyncTask;

import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;
import com.jalrorix.util.Logger2;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

import jalrorix.booksdk.BookManager;
import jalrorix.booksdk.event.DownloadEvent;

public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
    File targetFile;
    File tempFile;
    boolean userCancelled;
    DownloadInfo2 info;

    public DownloadTask(DownloadInfo2 info) {
        this.info = info;
    }

    @Override
    protected void onPreExecute() {
        info.state = 1; // preparing
        EventBus.getDefault().post(new DownloadEvent(info));
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        info.state = 2; // downloading
        targetFile = new File(info.savePath);
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        // Partial data lives at savePath plus ".tmp"; it is kept on cancel or error so the next
        // attempt can resume.
        tempFile = new File(targetFile.getAbsolutePath() + ".tmp");
        OkHttpClient mHttpClient = BookManager.getInstance().getHttpClient();

        long down = 0, alreadyDown = 0;
        Response response = null;
        RandomAccessFile outputStream = null;
        try {
            // resume from what is already in the temp file
            if (tempFile.exists()) {
                alreadyDown = tempFile.length();
            }
            Logger2.debug("download: " + info.downloadUrl);
            // Requests only the missing tail: with 5000 bytes in the temp file, the header reads
            // bytes=5000-.
            Request req = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(CommonUtils.formatUrl(info.downloadUrl))
                    .header("RANGE", "bytes=" + alreadyDown + "-")
                    .addHeader("Accept-Encoding", "deflate")
                    .addHeader("Accept", "*/*")
                    .build();
            response = mHttpClient.newCall(req).execute();
            if (response.isSuccessful()) {
                // Any successful status other than 206 Partial Content means the whole file was
                // sent, so writing restarts at offset 0.
                if (response.code() != 206) alreadyDown = 0;
                int mLen;
                byte[] buf = new byte[1024 * 10];
                long contentLength = response.body().contentLength();
                // Content length covers only this reply, so the resumed bytes are added: 5000 held
                // plus 15000 sent gives 20000; -1 means the size is unknown.
                info.totalBytes = contentLength >= 0 ? contentLength + alreadyDown : -1;
                InputStream inputStream = response.body().byteStream();
                outputStream = new RandomAccessFile(tempFile, "rw");
                outputStream.seek(alreadyDown);
                // Truncating to the write offset discards any bytes past it, and empties the file
                // when the download restarts from 0.
                outputStream.setLength(alreadyDown);
                int tempProgress;
                info.startTime = System.currentTimeMillis();
                while (!isCancelled() && (mLen = inputStream.read(buf)) > 0) {
                    outputStream.write(buf, 0, mLen);
                    down += mLen;
                    info.downloadedBytes = alreadyDown + down;
                    // Computes the percent in long arithmetic, for example 10000 * 100 / 20000 =
                    // 50. With an unknown size the percent stays unchanged, so no events are
                    // posted during the loop.
                    tempProgress = info.totalBytes > 0
                            ? (int) (info.downloadedBytes * 100 / info.totalBytes) : info.progress;
                    if (info.progress != tempProgress) {
                        info.progress = tempProgress;
                        long nowTimer = (System.currentTimeMillis() - info.startTime) / 1000;
                        if (nowTimer > 0) {
                            // Counts only bytes from this request over whole elapsed seconds:
                            // 30000 bytes after 3 s gives 10000 bytes per second. Within the first
                            // second, speed is not updated.
                            info.speed = (float) down / (float) nowTimer;
                        }
                        EventBus.getDefault().post(new DownloadEvent(info));
                    }
                }
                outputStream.close();
                // Clears any old file at savePath before renaming; when the task is cancelled, the
                // temp file stays in place for resuming.
                deleteFile(targetFile);
                if (!isCancelled()) tempFile.renameTo(targetFile);

                inputStream.close();
                if (!isCancelled()) {
                    info.state = 3; // downloaded, unpacking
                    EventBus.getDefault().post(new DownloadEvent(info));
                    FileUtils.unzip(targetFile, targetFile.getParentFile(), true);
                    return true;
                }
            }
            if (response.body() != null) {
                response.body().close();
            }
        } catch (Exception e) {
            closeQuietly(outputStream);
            closeQuietly(response);
            // Only the target is removed here, so the temp file survives for resuming.
            deleteFile(targetFile);
            e.printStackTrace();
        }
        return false;
    }

    private void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public void cancelDownload() {
        // Set before cancel so that onCancelled can tell this call apart from other cancellations.
        userCancelled = true;
        cancel(true);
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        if (userCancelled) {
        }
        info.state = 0; // not downloaded
        // Clearing task lets DownloadManager.addDownload start a fresh task for this entry.
        info.task = null;
        EventBus.getDefault().post(new DownloadEvent(info));
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        if (aBoolean) {
            info.state = 4; // done
            // On success the entry leaves the manager's list; on failure it stays with its task
            // cleared, so a retry can resume.
            DownloadManager.getInstance().removeInfo(info);
        } else {
            info.state = 5; // failed
        }
        info.task = null;
        EventBus.getDefault().post(new DownloadEvent(info));
    }
}
