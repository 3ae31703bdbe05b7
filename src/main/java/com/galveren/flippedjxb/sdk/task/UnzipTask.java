/*
 * Extracts a zip file on a background thread into a folder derived from its path, deletes the
 * archive, and reports the folder or a failure to an UnzipFileListener. The listener is called
 * without null checks, so it must be set before execution.
 */
package com.galveren.flippedjxb.sdk.task;

import com.iss.access.task.BackgroundTask;
import com.galveren.flippedjxb.sdk.Listener.UnzipFileListener;
import com.galveren.flippedjxb.sdk.verify.ZipExtractor;

import java.io.File;

public class UnzipTask extends BackgroundTask<Object, Object, Object> {

    private ZipExtractor unzipper;
    private UnzipFileListener listener;

    public UnzipTask() {
        this.unzipper = new ZipExtractor(10240);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return unzip(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        notifyResult((String) o);
    }

    public void setListener(UnzipFileListener listener) {
        this.listener = listener;
    }

    /**
     * args[0] is the archive path and args[1] the text removed from it to form the target folder;
     * for example, "/data/a.zip" with ".zip" gives "/data/a". The result is "error" when args[0]
     * is null or extraction throws. Whenever args[0] is non-null, the archive is deleted whether
     * extraction worked or not.
     */
    protected String unzip(Object... args) {
        // Sends one progress tick before work starts; the listener's onProgress carries no amount.
        publishProgress(1);
        String path = "error";
        if (args[0] != null) {
            try {
                unzipper.extract(args[0].toString(), args[0].toString().replace(args[1].toString(), ""));
                path = args[0].toString().replace(args[1].toString(), "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            //删除
            File file = new File((String) args[0]);
            file.delete();
        }
        return path;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        listener.onProgress();
    }

    protected void notifyResult(String path) {
        // The "error" result reaches onError with code 204; any other value is treated as the
        // extracted folder.
        if (path.equals("error")) {
            listener.onError(204, "error");
        } else {
            listener.onSuccess(path);
        }
    }
}
