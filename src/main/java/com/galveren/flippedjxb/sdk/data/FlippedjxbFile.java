/*
 * Holds one book or module as a DownloadParameter and passes download, pause and delete requests
 * to the DownloadManager and BookFileDeleter singletons. The constructors fill the parameter once,
 * and downloadFile sets its compel flag before each download. A download first needs an app ID in
 * SdkConfig and throws without one. It then reports error 101 for an empty book ID, or 9012 when
 * SDKUtils.checkPermission returns a message, through the optional listener. The int overload of
 * deleteFile removes either the voice files or the whole book, depending on the SPEECH/BOOK
 * constant.
 */
package com.galveren.flippedjxb.sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.delete.BookFileDeleter;
import com.galveren.flippedjxb.sdk.delete.DownloadManager;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.bean.DownloadParameter;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKUtils;

@Deprecated
public class FlippedjxbFile {

    /**
     * These two values select the deleteFile mode, and any value other than SPEECH deletes the
     * whole book.
     */
    public static final int SPEECH = 1;// 语音文件
    public static final int BOOK = 2;// 书本文件
    /**
     * Shared by every method, and the no-argument constructor leaves it empty, so a download from
     * it fails with error 101.
     */
    private DownloadParameter downloadParameter = new DownloadParameter();

    public FlippedjxbFile() {
        super();
    }

    /**
     * 构造函数
     *
     * @param bookID      书本ID
     * @param moduleName  模块名称
     * @param fileType    需要下载的文件类型
     * @param updateTime  当前版本
     */
    public FlippedjxbFile(String bookID, String moduleName, FileType fileType, String updateTime) {
        this.downloadParameter.setBookID(bookID);
        this.downloadParameter.setFileType(fileType);
        this.downloadParameter.setModuleName(moduleName);
        this.downloadParameter.setCurrVersion(updateTime);
    }

    /**
     * 构造函数
     *
     * @param bookID    书本ID
     */
    public FlippedjxbFile(String bookID) {
        // Fills the module name from SdkConfig.getToken(), with file type BOOK and an empty
        // version.
        this(bookID, SdkConfig.getInstance().getToken(), FileType.BOOK, "");
    }

    /**
     * 构造函数
     *
     * @param bookID     书本ID
     * @param moduleName 模块名称
     * @param fileType   需要下载的文件类型
     */
    public FlippedjxbFile(String bookID, String moduleName, FileType fileType) {
        // Uses an empty update time as the version.
        this(bookID, moduleName, fileType, "");
    }

    /**
     * 鉴权
     */
    private static void checkPerMission() {
        String appID = SdkConfig.getInstance().getAppId();
        if (TextUtils.isEmpty(appID)) {
            // This is thrown as an unchecked exception rather than reported through the listener,
            // so it reaches the caller even when a listener is given.
            throw new IllegalArgumentException("appID为空，请在Application中完成初始化");
        }
    }

    /**
     * 暂停文件下载[单文件]
     *
     * @param context    上下文
     */
    public void stopDownload(final Context context) {
        stopDownload(context, null);
    }

    /**
     * 暂停文件下载[单文件]
     *
     * @param context         上下文
     * @param listener        下载回调{@link DownloadSingleFileListener}
     */
    public void stopDownload(final Context context, final DownloadSingleFileListener listener) {
        DownloadManager.getInstance(context).resume(downloadParameter, listener);
    }

    /**
     * 删除下载[单文件]
     *
     * @param context 上下文
     */
    public void removeDownload(final Context context) {
        DownloadManager downloadManager = DownloadManager.getInstance(context);
        // No listener is set, so the caller gets no result from the delete.
        downloadManager.delete(downloadParameter);
    }

    /**
     * 下载文件[单文件]
     *
     * @param context               上下文
     * @param isFullScreenFileType  是否强制下载
     */
    public void downloadFile(final Context context, boolean isFullScreenFileType) {
        downloadFile(context, isFullScreenFileType, null);
    }

    /**
     * 下载文件[单文件]
     *
     * @param context               上下文
     * @param isFullScreenFileType  是否强制下载
     * @param listener              下载回调{@link DownloadSingleFileListener}
     */
    public void downloadFile(final Context context, boolean isFullScreenFileType, final DownloadSingleFileListener listener) {
        checkPerMission();
        if (TextUtils.isEmpty(downloadParameter.getBookID())) {
            // Without a listener, an empty book ID returns silently.
            if (listener != null) listener.onError(101, "书本ID为空");
            return;
        }
        // A non-empty string from the check is the error message, and an empty one means the check
        // passed.
        String error = SDKUtils.checkPermission(context);
        if (!TextUtils.isEmpty(error)) {
            if (listener != null) listener.onError(9012, error);
            return;
        }
        DownloadManager downloadManager = DownloadManager.getInstance(context);
        // The flag stays on the shared parameter, so it also applies to later calls on this
        // object.
        downloadParameter.setCompel(isFullScreenFileType);
        // 网络类型为0表示未联网
        if (NetUtils.getNetWorkType(context) == 0 && listener != null) {
            listener.onError(FlippedConstans.ERROR_CODE.NETWORKTYPE_INVALID, "请联网");
        } else {
            downloadManager.download(downloadParameter, listener);
        }
    }

    /**
     * 单个文件清除
     *
     * @param context 上下文
     * @param fileType    SPEECH 或 BOOK
     */
    public void deleteFile(final Context context, int fileType) {
        deleteFile(context, fileType, null);
    }

    /**
     * 单个文件清除
     *
     * @param context       上下文
     * @param fileType      SPEECH 或 BOOK
     * @param listener      清除状态回调{@link DeleteSingleFileListener}
     */
    public void deleteFile(final Context context, int fileType, DeleteSingleFileListener listener) {
        BookFileDeleter manager = BookFileDeleter.getInstance(context);
        // The listener is set on the singleton before the permission check, so it replaces any
        // earlier listener even when this returns early.
        manager.setListener(listener);
        String error = SDKUtils.checkPermission(context);
        if (!TextUtils.isEmpty(error)) {
            if (listener != null) listener.onError(9012, error);
            return;
        }
        if (fileType == SPEECH) { // 只删除语音文件
            // Only voice files are removed, by clearing the user's cache for this book.
            manager.deleteUserBookCache(downloadParameter.getBookID());
        } else {
            manager.deleteBookById(downloadParameter.getBookID());
        }
    }

    /**
     * 清除书本指定模块的文件
     *
     * @param context         上下文
     * @param bookID          书本ID
     * @param moduleName      模块名称
     * @param listener        清除状态回调{@link DeleteSingleFileListener}
     */
    public void deleteFile(final Context context, String bookID, String moduleName, DeleteSingleFileListener listener) {
        BookFileDeleter reader = BookFileDeleter.getInstance(context);
        reader.setListener(listener);
        // Unlike the int overload, this skips the permission check and works on the given IDs, not
        // on this object's parameter.
        reader.deleteBookFiles(bookID, moduleName);
    }
}
