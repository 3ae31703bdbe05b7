/*
 * Runs one request through doInBackground, which opens the connection and then either reads the
 * body as UTF-8 text or streams it into a file through download, returning a ResponseInfo or an
 * HttpException rather than throwing. onProgressUpdate turns an empty progress call into onStart
 * and a total-and-current pair into onLoading, and onPostExecute chooses onSuccess or onFailure by
 * the result's type. The connection field is shared with cancel, which disconnects it to break a
 * blocked read.
 */
package com.iss.access.http;

import com.iss.access.exception.HttpException;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.client.HttpRequest;
import com.iss.access.task.BackgroundTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 执行中的请求。target 为空时读取响应文本，否则把响应写入 target 文件：
 * autoResume 时从已有文件末尾续传（服务器回 206 则追加，回 200 则重写）；
 * autoRename 时按响应头 Content-Disposition 里的文件名改名。
 * 状态码 300 及以上按失败回调，状态码即 {@link HttpException#getExceptionCode()}；连接失败时为 0。
 * stop() 或 cancel() 停止请求，之后只回调 onCancelled。
 */
public class HttpHandler<T> extends BackgroundTask<Object, Long, Object> {

    private static final long PROGRESS_INTERVAL = 300;

    private final HttpRequest request;
    private final RequestCallBack<T> callback;
    private final String target;
    private final boolean autoResume;
    private final boolean autoRename;
    /**
     * Volatile because doInBackground sets it while cancel reads it from another thread.
     */
    private volatile HttpURLConnection connection;

    public HttpHandler(HttpRequest request, String target, boolean autoResume, boolean autoRename, RequestCallBack<T> callback) {
        this.request = request;
        this.target = target;
        this.autoResume = autoResume;
        this.autoRename = autoRename;
        this.callback = callback;
    }

    /**
     * @return 请求的回调
     */
    public RequestCallBack<T> getRequestCallBack() {
        return callback;
    }

    /**
     * 停止请求（下载暂停），已写入的部分留在文件里供续传。
     */
    public void stop() {
        cancel(true);
    }

    public void cancel() {
        cancel(true);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Disconnecting after marking the task cancelled makes a blocked connect or read throw an
        // IOException, which doInBackground then treats as a cancel rather than as a failure.
        boolean first = super.cancel(mayInterruptIfRunning);
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
        return first;
    }

    @Override
    protected Object doInBackground(Object... params) {
        publishProgress();
        try {
            File file = target == null ? null : new File(target);
            // The resume offset is the existing file's length only when resuming into a regular
            // file; otherwise the request starts at byte 0.
            long start = file != null && autoResume && file.isFile() ? file.length() : 0;
            connection = request.open(start);
            // Checked before the response is read, so a cancel that arrives while open is
            // connecting stops here with a null result.
            if (isCancelled()) {
                return null;
            }
            int code = connection.getResponseCode();
            // The error is returned rather than thrown so that onPostExecute can route it to
            // onFailure; its message is the error body, or the status message when that body is
            // missing or empty.
            if (code >= 300) {
                InputStream error = connection.getErrorStream();
                String body = error == null ? "" : new String(readAll(error), "UTF-8");
                return new HttpException(code, body.length() > 0 ? body : connection.getResponseMessage());
            }
            if (file == null) {
                return new ResponseInfo<String>(new String(readAll(connection.getInputStream()), "UTF-8"));
            }
            // Only 206 keeps the offset: with a 1000-byte file on disk, 206 appends from byte
            // 1000, while 200 means the whole body was sent, so the file is rewritten from 0.
            return new ResponseInfo<File>(download(file, code == 206 ? start : 0));
        } catch (IOException e) {
            // After a cancel the IOException comes from the disconnect and yields null; any other
            // I/O error gets code 0, and String.valueOf turns a missing message into "null".
            return isCancelled() ? null : new HttpException(String.valueOf(e.getMessage()), e);
        } finally {
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private File download(File file, long start) throws IOException {
        long length = connection.getHeaderFieldLong("Content-Length", -1);
        // Content-Length counts only the bytes being sent, so the offset is added: 1000 on disk
        // plus 500 sent gives 1500; without the header total stays -1.
        long total = length < 0 ? -1 : start + length;
        long current = start;
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = connection.getInputStream();
        // Appends only when resuming from a positive offset; otherwise old contents are truncated.
        OutputStream out = new FileOutputStream(file, start > 0);
        try {
            byte[] buffer = new byte[8192];
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // On cancel the partial file is kept for a later resume, and the final progress
                // report and the rename are skipped.
                if (isCancelled()) {
                    return file;
                }
                out.write(buffer, 0, n);
                current += n;
                long now = System.currentTimeMillis();
                // Limits onLoading to one report per 300 ms; lastReport starts at 0, so the first
                // chunk always reports.
                if (now - lastReport >= PROGRESS_INTERVAL) {
                    lastReport = now;
                    publishProgress(total, current);
                }
            }
        } finally {
            out.close();
            in.close();
        }
        publishProgress(total, current);
        String disposition = connection.getHeaderField("Content-Disposition");
        if (autoRename && disposition != null && disposition.contains("filename=")) {
            // Takes the text after filename=; a quoted value ends at its closing quote and an
            // unquoted one at the next ';' or the end, e.g. attachment; filename="a b.zip" yields
            // a b.zip.
            String name = disposition.substring(disposition.indexOf("filename=") + 9).trim();
            int end = name.startsWith("\"") ? name.indexOf('"', 1) : name.indexOf(';');
            name = (end < 0 ? name : name.substring(0, end)).replace("\"", "").trim();
            // getName drops any directory part of the header value, so the file stays in its
            // folder; if the name is empty or renameTo fails, the original file is returned.
            File renamed = new File(file.getParentFile(), new File(name).getName());
            if (name.length() > 0 && file.renameTo(renamed)) {
                return renamed;
            }
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is total and values[1] is current as published by download; isUploading is
        // false because only downloads publish progress here.
        if (values.length == 0) {
            callback.onStart();
        } else {
            callback.onLoading(values[0], values[1], false);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        // Any result that is not an HttpException goes to onSuccess through an unchecked cast, so
        // T has to match the ResponseInfo type that doInBackground built.
        if (result instanceof HttpException) {
            callback.onFailure((HttpException) result, ((HttpException) result).getMessage());
        } else {
            callback.onSuccess((ResponseInfo<T>) result);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
