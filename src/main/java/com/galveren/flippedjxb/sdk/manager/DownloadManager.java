/*
 * Tracks file downloads as DownloadInfo records and writes every state change to the database. The
 * constructor rewrites leftover state codes and loads all rows. startDownload either answers from
 * a record's current state or starts an HTTP download bound to a DownloadCallback. That callback
 * saves each event before forwarding it to the caller's listener. After a successful download, or
 * an HTTP 416 failure, it unzips the file with UnzipTask. pauseDownload, pauseAll, cancelDownload
 * and saveAndRelease stop or drop handlers and persist the list.
 */
package com.galveren.flippedjxb.sdk.manager;

import android.content.Context;

import com.iss.access.DbAccess;
import com.iss.access.HttpUtils;
import com.iss.access.db.converter.ColumnConverterFactory;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.iss.access.exception.HttpException;
import com.iss.access.http.HttpHandler;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.client.HttpRequest.HttpMethod;
import com.iss.access.util.L;
import com.galveren.flippedjxb.callback.DownloadListener;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Listener.UnzipFileListener;
import com.galveren.flippedjxb.sdk.converter.FileStateConverter;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.task.UnzipTask;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.UserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps an in-memory list of DownloadInfo records alongside the database. Lookups read only the
 * list, so a new record must be added to it as well as passed to db.saveOrUpdate.
 */
public class DownloadManager {
    /**
     * Created from DBManager's config in the constructor; saveAndRelease calls close on it after
     * its final save.
     */
    private DbAccess db;
    /**
     * Never null once the constructor returns; it may hold records of other app IDs, which
     * findDownload skips but size and getDownload count.
     */
    private List<DownloadInfo> downloadList;

    private Context context;

    public DownloadManager(Context context) {
        // Registered before the database is opened and queried, so columns of type FileState are
        // converted by FileStateConverter from the first query on.
        ColumnConverterFactory.registerColumnConverter(FileState.class, new FileStateConverter());
        this.context = context;
        this.db = DbAccess.create(DBManager.getDaoConfig(context));
        try {
            // Rows with fileState 2, 5 or 7 are set to 3 before findAll runs, so the loaded
            // records already carry the rewritten value.
            db.execNonQuery("update downloadInfo set fileState=3 where fileState=2 or fileState=7 or fileState=5");
            downloadList = db.findAll(Selector.from(DownloadInfo.class));
        } catch (DbException e) {
        }
        // A DbException from either statement, or a null from findAll, leaves the manager with an
        // empty list, so every lookup then finds nothing.
        if (downloadList == null) {
            downloadList = new ArrayList<DownloadInfo>();
        }
    }

    /**
     * @param fileName
     * @return DownloadInfo
     * @Title: findDownload
     * @Description: 查询下载信息
     */
    public DownloadInfo findDownload(String fileName) {
        // Linear scan that returns the first record whose file name equals fileName and whose
        // value equals the current app ID, or null when none matches.
        DownloadInfo info = null;
        for (int i = 0; i < downloadList.size(); i++) {
            if (downloadList.get(i).getFileName().equals(fileName)
                    && downloadList.get(i).getValue().equals(SdkConfig.getInstance().getAppId())) {
                info = downloadList.get(i);
                break;
            }
        }
        return info;
    }

    /**
     * @return int
     * @Title: size
     * @Description: 获取下载文件列表的大小
     */
    public int size() {
        // Counts every loaded record, including those of other app IDs.
        return downloadList.size();
    }

    /**
     * @param index
     * @return DownloadInfo
     * @Title: getDownload
     * @Description: 根据列表中的索引获取相应的下载
     */
    public DownloadInfo getDownload(int index) {
        // Indexes the whole list, not only the current app's records; an index outside 0 to
        // size()-1 throws IndexOutOfBoundsException.
        return downloadList.get(index);
    }

    /**
     * @param addr
     * @param fileName
     * @param saveDir
     * @param isCompel
     * @param downloadListener
     * @throws DbException
     * @Title: startDownload
     * @Description: 开始新的下载任务
     */
    public void startDownload(String addr, final String fileName, final String saveDir, final boolean isCompel,
                              final DownloadListener downloadListener)
            throws DbException {
        // An existing record is answered from its state, with no HTTP request, when it is unzipped
        // (unless isCompel) or mid-unzip. Otherwise it is restarted; an unknown name gets a new
        // record.
        DownloadInfo info = this.findDownload(fileName);
        // A fresh HttpUtils is made on each call.
        HttpUtils http = new HttpUtils();
        if (info != null) {
            if (info.getFileState() == FileState.UNZIPSUCCESS.value() && !isCompel) {
                // The listener gets onSuccess with a null response because nothing was downloaded.
                downloadListener.onSuccess(null);
            } else if (info.getFileState() == FileState.UNZIPLOADING.value() || info.getFileState() == FileState.DOWNLOADSUCCESS.value()) {
                // DOWNLOADSUCCESS is saved by the callback just before UnzipTask starts, so both
                // states mean an unzip is pending or running; a restart then is refused with code
                // 107.
                downloadListener.onFailure(new HttpException(107, "请等待解压完成！"), "请等待解压完成！");
            } else {
                // pauseDownload also saves the record. It does nothing for a record in
                // UNZIPSUCCESS, which reaches this branch only when isCompel is true.
                this.pauseDownload(info);// 确保把之前的下载任务停止
                // Names ending in "%META#book" go through http.downloadFromStart and all others through http.download,
                // with the same arguments and a callback bound to this record.
                HttpHandler<File> httpHandler = fileName.endsWith("%META#book")
                        ? http.downloadFromStart(HttpMethod.GET, addr, saveDir, null, true, false, new DownloadCallback
                        (info, downloadListener))
                        : http.download(HttpMethod.GET, addr, saveDir, null, true, false, new DownloadCallback(
                        info, downloadListener));
                // The listener hears onWaiting after the request is issued. The record is then
                // marked WAITINGDOWNLOAD until DownloadCallback's events overwrite the state.
                downloadListener.onWaiting();
                info.setHandler(httpHandler);
                info.setFileState(FileState.WAITINGDOWNLOAD.value());
                // The save path is replaced by the new saveDir, so a compelled re-download writes
                // to the new location.
                info.setFileSavePath(saveDir);
                // This record is already in the list, so only db.update is called.
                db.update(info, new String[0]);
            }
        } else {
            DownloadInfo finfo = new DownloadInfo();
            finfo.setFileName(fileName);
            // Setting value to the current app ID is what lets findDownload match this record
            // later.
            finfo.setValue(SdkConfig.getInstance().getAppId());
            finfo.setFileSavePath(saveDir);
            // bookId is the text before the first '%': "B12%META#book" gives "B12", and a name
            // with no '%' gives the whole name.
            finfo.setBookId(fileName.split("%")[0]);
            finfo.setUserId(UserManager.getUser().getUserID());
            HttpHandler<File> httpV2Handler = fileName.endsWith("%META#book")
                    ? http.downloadFromStart(HttpMethod.GET, addr, saveDir, null, true, false, new DownloadCallback
                    (finfo, downloadListener))
                    : http.download(HttpMethod.GET, addr, saveDir, null, true, false, new DownloadCallback
                    (finfo, downloadListener));
            downloadListener.onWaiting();
            finfo.setHandler(httpV2Handler);
            finfo.setFileState(FileState.WAITINGDOWNLOAD.value());
            // The record joins the list before db.saveOrUpdate so findDownload sees it at once.
            downloadList.add(finfo);
            db.saveOrUpdate(finfo);
        }
    }

    // 为默认单元添加已完成的pdf和text记录
    public void addDefaultUnits(String bookId) {
        // Both default records are named bookId + "%MODULE 1 - Unit 1#" + the file type's value,
        // and take their save path from the book record named with the current token.
        try {
            DownloadInfo info = findDownload(bookId + "%" + "MODULE 1 - Unit 1" + "#" + FileType.PDF.value());
            // If that book record is missing, the NullPointerException lands in the catch below
            // and neither default record is added.
            String saveDir = findDownload(bookId + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.BOOK.value()).getFileSavePath();
            if (info == null) {
                DownloadInfo finfo = new DownloadInfo();
                // Length and progress are both 100, so the record reads as fully downloaded
                // alongside its UNZIPSUCCESS state.
                finfo.setFileLength(100);
                finfo.setProgress(100);
                finfo.setFileName(bookId + "%" + "MODULE 1 - Unit 1" + "#" + FileType.PDF.value());
                finfo.setValue(SdkConfig.getInstance().getAppId());
                finfo.setFileSavePath(saveDir);
                finfo.setFileState(FileState.UNZIPSUCCESS.value());
                downloadList.add(finfo);
                db.saveOrUpdate(finfo);
            }
            // The TEXT record is checked on its own, so it is still added when the PDF record
            // already existed.
            if (findDownload(bookId + "%" + "MODULE 1 - Unit 1" + "#" + FileType.TEXT.value()) == null) {
                DownloadInfo finfo = new DownloadInfo();
                finfo.setFileLength(100);
                finfo.setProgress(100);
                finfo.setFileName(bookId + "%" + "MODULE 1 - Unit 1" + "#" + FileType.TEXT.value());
                finfo.setValue(SdkConfig.getInstance().getAppId());
                finfo.setFileSavePath(saveDir);
                finfo.setFileState(FileState.UNZIPSUCCESS.value());
                downloadList.add(finfo);
                db.saveOrUpdate(finfo);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels a live handler, then removes the record from both the list and the database. The
     * unzip error callbacks use this too, so a later startDownload treats that file as new.
     */
    public void cancelDownload(DownloadInfo downloadInfo) throws DbException {
        HttpHandler<File> httpHandler = downloadInfo.getHandler();
        if (httpHandler != null && !httpHandler.isCancelled()) {
            httpHandler.cancel();
        }
        downloadList.remove(downloadInfo);
        db.delete(downloadInfo);
    }

    /**
     * @param downloadInfo
     * @throws DbException
     * @Title: pauseDownload
     * @Description: 暂停指定的下载
     */
    public void pauseDownload(DownloadInfo downloadInfo) throws DbException {
        // Records already in UNZIPSUCCESS are left as they are. Others have their handler stopped,
        // not cancelled, and are saved without a state change here.
        HttpHandler<File> httpHandler = downloadInfo.getHandler();
        if (downloadInfo.getFileState() != FileState.UNZIPSUCCESS.value()) {
            if (httpHandler != null && !httpHandler.isCancelled()) {
                httpHandler.stop();
            }
            db.saveOrUpdate(downloadInfo);
        }
    }

    /**
     * @throws DbException
     * @Title: pauseAll
     * @Description: 暂停所有下载，并保存入数据库
     */
    public void pauseAll() throws DbException {
        // Unlike pauseDownload, this stops every live handler whatever the record's state.
        for (DownloadInfo downloadInfo : downloadList) {
            HttpHandler<File> handler = downloadInfo.getHandler();
            if (handler != null && !handler.isCancelled()) {
                handler.stop();
            }
        }
        // The whole list goes to db.saveOrUpdateAll in one call, after every live handler has had stop() called.
        db.saveOrUpdateAll(downloadList);
    }

    /**
     * @throws DbException
     * @Title: saveAndRelease
     * @Description:  保存下载数据，并释放资源
     */
    public void saveAndRelease() throws DbException {
        for (DownloadInfo downloadInfo : downloadList) {
            HttpHandler<File> handler = downloadInfo.getHandler();
            if (handler != null) {
            }
        }
        // Every record is written, including those of other app IDs, before the database is
        // closed.
        db.saveOrUpdateAll(downloadList);
        db.close();
    }

    /**
     * @param downloadInfos
     * @Title: saveDownloadInfos
     * @Description:  保存下载信息集合至数据库，并加入列表
     */
    public void saveDownloadInfos(ArrayList<DownloadInfo> downloadInfos) {
        // The database write comes first; the list is extended only if saveOrUpdateAll returns
        // without a DbException. The records are added as given, so findDownload sees only those
        // whose value matches the current app ID.
        try {
            db.saveOrUpdateAll(downloadInfos);
            downloadList.addAll(downloadInfos);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * @ClassName: DownloadCallback
     * @Description: 下载文件回调
     */
    public class DownloadCallback extends RequestCallBack<File> {
        /**
         * The listener passed to startDownload; it hears each event after the record has been
         * saved.
         */
        private RequestCallBack<File> delegate;
        /**
         * The record this callback updates. For a new download it is the same object that was
         * added to downloadList, so lookups see the changes at once.
         */
        private DownloadInfo info;

        /**
         * Private, so only the manager creates these callbacks.
         */
        private DownloadCallback(DownloadInfo info, RequestCallBack<File> delegate) {
            this.delegate = delegate;
            this.info = info;
        }

        public void setDelegate(RequestCallBack<File> delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object getUserTag() {
            // No tag is kept here; the tag is read from and written to the delegate, or is null
            // without one.
            return delegate == null ? null : delegate.getUserTag();
        }

        @Override
        public void setUserTag(Object userTag) {
            if (delegate != null) {
                delegate.setUserTag(userTag);
            }
        }

        @Override
        public void onStart() {
            if (null != info.getHandler()) {
            }
            // Each event follows the same order: set the state, save it, then forward. A
            // DbException is only logged, and forwarding still happens.
            info.setFileState(FileState.STARTEDDOWNLOAD.value());
            try {
                db.saveOrUpdate(info);
            } catch (DbException e) {
                L.e(e.getMessage(), e);
            }
            if (delegate != null) {
                delegate.onStart();
            }
        }

        @Override
        public void onCancelled() {
            if (null != info.getHandler()) {
            }
            // The record is marked PAUSEDOWNLOAD and saved before the delegate hears of the
            // cancel.
            info.setFileState(FileState.PAUSEDOWNLOAD.value());
            try {
                db.saveOrUpdate(info);
            } catch (DbException e) {
                L.e(e.getMessage(), e);
            }
            if (delegate != null) {
                delegate.onCancelled();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            if (null != info.getHandler()) {
            }
            // total and current are stored as fileLength and progress; for example, 512 of 2048
            // bytes saves progress 512 and length 2048.
            info.setFileState(FileState.DOWNLOADLOADING.value());
            info.setFileLength(total);
            info.setProgress(current);
            try {
                db.saveOrUpdate(info);
            } catch (DbException e) {
                L.e(e.getMessage(), e);
            }
            if (delegate != null) {
                delegate.onLoading(total, current, isUploading);
            }
        }

        @Override
        public void onSuccess(com.iss.access.http.ResponseInfo<File> httpV2Response) {
            if (null != info.getHandler()) {
            }
            // DOWNLOADSUCCESS is saved before unzipping starts, which is the window in which
            // startDownload refuses a restart.
            info.setFileState(FileState.DOWNLOADSUCCESS.value());
            try {
                db.saveOrUpdate(info);
            } catch (DbException e) {
                L.e(e.getMessage(), e);
            }
            if (delegate != null) {
                delegate.onSuccess(httpV2Response);
            }
            // The delegate has already had onSuccess with the HTTP response. It gets a second
            // onSuccess, with null, once the unzip finishes.
            final UnzipTask unzipTask = new UnzipTask();
            unzipTask.setListener(new UnzipFileListener() {
                @Override
                public void onProgress() {
                    info.setFileState(FileState.UNZIPLOADING.value());
                    // The values -1, -1 tell the listener this is unzip progress rather than byte
                    // progress.
                    delegate.onLoading(-1, -1, false);
                    try {
                        db.saveOrUpdate(info);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String saveFilePath) {
                    try {
                        // The save path becomes the unzip output path, which startDownload and
                        // addDefaultUnits later read.
                        info.setFileSavePath(saveFilePath);
                        info.setFileState(FileState.UNZIPSUCCESS.value());
                        db.saveOrUpdate(info);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    if (delegate != null) {
                        delegate.onSuccess(null);
                    }
                }

                @Override
                public void onError(int code, String message) {
                    try {
                        // An unzip failure drops the record entirely and reports code 204 to the
                        // delegate.
                        cancelDownload(info);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    if (delegate != null) {
                        delegate.onFailure(new HttpException(204, "decompression failed"), "decompression" +
                                " " +
                                "failed");
                    }
                }
            });
            // The downloaded file's path and name are passed to the unzip task.
            unzipTask.execute(httpV2Response.result.getPath(), httpV2Response.result.getName());
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // HTTP 416 (Range Not Satisfiable) is handled by unzipping the file at the record's
            // saved path instead of marking an error.
            if (416 == error.getExceptionCode()) {
                // Name and path are read before the unzip starts, because its success handler
                // overwrites the save path.
                final String name = info.getFileName();
                final String path = info.getFileSavePath();
                final UnzipTask unzipTask = new UnzipTask();
                unzipTask.setListener(new UnzipFileListener() {
                    @Override
                    public void onProgress() {
                        info.setFileState(FileState.UNZIPLOADING.value());
                        delegate.onLoading(-1, -1, false);
                        try {
                            db.saveOrUpdate(info);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(String saveFilePath) {
                        try {
                            info.setFileState(FileState.UNZIPSUCCESS.value());
                            info.setFileSavePath(saveFilePath);
                            db.saveOrUpdate(info);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        if (delegate != null) {
                            delegate.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        try {
                            // As on the download-success path, an unzip failure removes the
                            // record, so the file must be fetched again.
                            cancelDownload(info);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        delegate.onFailure(new HttpException(204, "Maybe you need to " +
                                "download it again."), "Maybe you need to download it again.");
                    }

                });
                unzipTask.execute(path, name);
            } else {
                if (null != info.getHandler()) {
                }
                // Every other failure marks DOWNLOADERROR, and the delegate gets the original
                // error and message.
                info.setFileState(FileState.DOWNLOADERROR.value());
                try {
                    db.saveOrUpdate(info);
                } catch (DbException e) {
                    L.e(e.getMessage(), e);
                }
                if (delegate != null) {
                    delegate.onFailure(error, msg);
                }
            }
        }
    }
}
