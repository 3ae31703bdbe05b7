/*
 * Removes downloaded book content and per-user book caches, and reports each outcome to an
 * optional DeleteSingleFileListener using codes from FlippedConstans.ERROR_CODE. A singleton keeps
 * the download manager and a database handle in static fields. Each delete method first drops the
 * last two characters of the book id. It then finds download tasks or records keyed by the
 * shortened id, cancels any matching tasks and deletes files. Paths come from the tasks, or are
 * rebuilt from the configured save path when no task supplies one. If no listener is set, results
 * are dropped without notice.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.content.Context;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.manager.DownloadManager;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class BookFileDeleter {

    /**
     * One listener is shared by every caller of the singleton, so setting a new one replaces the
     * old one for all later deletes.
     */
    private DeleteSingleFileListener listener;

    /**
     * Set on the first getInstance call; the instance methods depend on it.
     */
    private static DownloadManager downloadDao;

    /**
     * Opened on the first getInstance call from the shared DBManager configuration.
     */
    private static DbAccess database;

    private static BookFileDeleter instance;

    /**
     * Creates the instance and both static helpers on first use; later calls return the same
     * instance and ignore their context.
     */
    public static BookFileDeleter getInstance(Context context) {
        if (instance == null) {
            synchronized (BookFileDeleter.class) {
                instance = new BookFileDeleter();
                downloadDao = DownloadService
                        .getDownloadManager(context);
                database = DbAccess.create(DBManager.getDaoConfig(context));
            }
        }
        return instance;
    }

    public void setListener(DeleteSingleFileListener listener) {
        this.listener = listener;
    }

    /**
     * 删除文件
     */
    @SuppressWarnings("unchecked")
    public void deleteBookById(String bookId) {
        // FILE_NULL is reported when no task for the book itself was found, even though other
        // matching tasks were still cancelled and the folder delete was tried. Otherwise the
        // boolean returned by deleteAllfile chooses between onSuccess and FILE_DELETE_ERROR.
        try {
            String sp = "";
            // A null id is reported as BOOK_NULL before any trimming takes place.
            if (bookId == null) {
                if (listener != null)
                    listener.onError(FlippedConstans.ERROR_CODE.BOOK_NULL,
                            "书本ID为空");
                return;
            }
            boolean judge = false;
            // Drops the last two characters; for example, 12345ab becomes 12345, which is the
            // prefix used in download file names.
            bookId = bookId.substring(0, bookId.length() - 2);
            int size = downloadDao.size();
            ArrayList<DownloadInfo> DownloadInfoList = new ArrayList<DownloadInfo>();
            for (int i = 0; i < size; i++) {
                DownloadInfo info = downloadDao
                        .getDownload(i);
                // Any task whose file name starts with the trimmed id and % is cancelled. Only the
                // exact form id%token#BOOK marks the book itself and supplies its save path.
                if (info.getFileName().startsWith(bookId + "%")) {
                    // 判断是否是书本
                    if (info.getFileName().equals(bookId + "%"
                            + SdkConfig.getInstance().getToken()
                            + "#" + FileType.BOOK.value())) {
                        judge = true;
                        sp = info.getFileSavePath();
                    }
                    DownloadInfoList.add(info);
                }
            }
            // Tasks are gathered first and cancelled after the index loop, so any change
            // cancelDownload makes to the manager's list cannot shift the indices being read.
            for (DownloadInfo info : DownloadInfoList) {
                downloadDao.cancelDownload(info);
            }
            String savePath = sp;
            // When no book task is found, the folder is built by joining the save path, encode32
            // of bookDown, a separator and encode32 of the id, so the save path must end with a
            // separator.
            if (TextUtils.isEmpty(savePath) || savePath.equals("")) {
                savePath = SdkConfig.getInstance().getConfig()
                        .getSavePath()
                        + Crypto.encode32("bookDown")
                        + File.separator
                        + Crypto.encode32(bookId);
            }
            File fileSavePath = new File(savePath);
            // The delete is tried even when no book task matched; judge only decides what gets
            // reported.
            boolean result = FileUtil.deleteAllfile(fileSavePath);
            // 是否有任务
            if (!judge) {
                if (listener != null)
                    listener.onError(
                            FlippedConstans.ERROR_CODE.FILE_NULL,
                            "文件不存在");
            } else {
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else
                        listener.onError(
                                FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR,
                                "文件删除失败");
                }
            }

        } catch (DbException e) {
            // Only DbException is caught here, whereas deleteBookFiles catches every Exception.
            if (listener != null)
                listener.onError(
                        FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR, "文件删除失败："
                                + e.getMessage());
        }
    }

    /**
     * 删除书本包内文件
     */
    @SuppressWarnings("unchecked")
    public void deleteBookFiles(String bookID, String fileName) {
        // Cancels the tasks for a single file inside a book package, matched by the prefix
        // id%fileName#, and deletes that file's folder.
        try {
            // Every exception, including the one from a null or short bookID, is reported to the
            // listener.
            bookID = bookID.substring(0, bookID.length() - 2);
            int size = downloadDao.size();
            ArrayList<DownloadInfo> DownloadInfoList = new ArrayList<DownloadInfo>();
            String savePath = "";
            boolean judge = false;
            for (int i = 0; i < size; i++) {
                DownloadInfo info = downloadDao
                        .getDownload(i);
                if (info.getFileName().startsWith(
                        bookID + '%' + fileName + '#')) {
                    // Each match overwrites savePath, so when several tasks match, the last task's
                    // directory plus encode16(fileName) is used.
                    savePath = info.getFileSavePath()
                            + Crypto.encode16(fileName);
                    judge = true;
                    DownloadInfoList.add(info);
                }
            }
            for (DownloadInfo info : DownloadInfoList) {
                downloadDao.cancelDownload(info);
            }
            // The fallback is the book folder used by deleteBookById, one level deeper with
            // encode16(fileName) added.
            if (TextUtils.isEmpty(savePath) || savePath.equals("")) {
                savePath = SdkConfig.getInstance().getConfig()
                        .getSavePath()
                        + Crypto.encode32("bookDown")
                        + File.separator
                        + Crypto.encode32(bookID)
                        + File.separator
                        + Crypto.encode16(fileName);
            }
            File fileSavePath = new File(savePath);
            boolean result = FileUtil.deleteAllfile(fileSavePath);
            // 是否有任务
            if (!judge) {
                if (listener != null)
                    listener.onError(
                            FlippedConstans.ERROR_CODE.FILE_NULL,
                            "文件不存在");
            } else {
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else
                        listener.onError(
                                FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR,
                                "文件删除失败");
                }
            }
        } catch (Exception e) {
            if (listener != null)
                listener.onError(
                        FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR, "文件删除失败："
                                + e.getMessage());
        }
    }

    /**
     * 删除用户缓存
     */
    public void deleteUserBookCache(String bookId) {
        // Clears the logged-in user's cached data for one book, found under
        // data_cache/userId/bookId next to a download record's folders.
        try {
            String userId = UserManager.getUser().getUserID();
            // An empty user id counts as not logged in and is reported as FILE_DELETE_ERROR, not
            // USERID_NULL.
            if (TextUtils.isEmpty(userId)) {
                if (listener != null)
                    listener.onError(
                            FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR,
                            "文件删除失败：未登录");
            } else {
                bookId = bookId.substring(0, bookId.length() - 2);
                // Looks for one download record that matches the book, the user and the app id. If
                // none is found, nothing is deleted and FILE_NULL is reported.
                DownloadInfo downloadInfo = database.findFirst(Selector
                        .from(DownloadInfo.class)
                        .where("bookId", "=", bookId)
                        .and("userId", "=", userId)
                        .and("value", "=",
                                SdkConfig.getInstance().getAppId()));
                if (null != downloadInfo) {
                    // Goes up two folders from the record's file, so /s/a/b/f.zip gives /s/a/, and
                    // the cache path /s/a/data_cache/userId/bookId is built from that.
                    String cachePath = new File(downloadInfo
                            .getFileSavePath()).getParentFile()
                            .getParentFile().toString()
                            + File.separator;
                    // 删除缓存数据
                    FileUtil.removeAllFile(cachePath
                            + "data_cache" + File.separator
                            + userId + File.separator + bookId);
                    // Success is reported once removeAllFile returns, with no result checked.
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null)
                        listener.onError(
                                FlippedConstans.ERROR_CODE.FILE_NULL,
                                "文件不存在");
                }
            }
        } catch (Exception e) {
            if (listener != null)
                listener.onError(
                        FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR, "文件删除失败："
                                + e.getMessage());
        }
    }

    /**
     * 删除单个下载的文件
     */
    public void deleteDownloadedFile(String bookId, String fileKey) {
        // The trimming happens outside the try, so a null or too-short id throws straight to the
        // caller rather than reaching the listener.
        bookId = bookId.substring(0, bookId.length() - 2);
        // This is the exact task name, so id 12345ab and key k1 give 12345%k1.
        String key = bookId + "%" + fileKey;

        // Unlike the prefix scans above, this is a single lookup by the exact key, so at most one
        // task is cancelled.
        DownloadInfo info = downloadDao.findDownload(key);
        try {
            if (null != info) {
                String path = info.getFileSavePath();
                // The file is removed before its task is cancelled. The result of the delete is
                // reported to the listener.
                boolean result = FileUtil.deleteAllfile(new File(path));
                downloadDao.cancelDownload(info);
                if (listener != null) {
                    if (result) {
                        listener.onSuccess();
                    } else
                        listener.onError(
                                FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR,
                                "文件删除失败");
                }
            } else {
                if (listener != null) {
                    listener.onError(FlippedConstans.ERROR_CODE.FILE_NULL,
                            "文件不存在");
                }
            }
        } catch (DbException e) {
            if (listener != null) {
                listener.onError(FlippedConstans.ERROR_CODE.FILE_DELETE_ERROR,
                        "文件删除失败：" + e.getMessage());
            }
        }

    }


}
