/*
 * Moves completed downloads recorded in an older download database into the current
 * DownloadManager, reporting start, per-row progress and outcome to a SynDownloadListener. migrate
 * opens the legacy database from a fixed location on external storage and reads the finished rows.
 * It converts each row into DownloadInfo records in the current naming scheme, saves them as one
 * batch, and then deletes the read rows from the source. Progress is published as (done, total)
 * pairs that notifyProgress forwards, and the Boolean from migrate picks onSuccess or onError in
 * notifyResult.
 */
package com.galveren.flippedjxb.sdk.task;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.db.model.DbModel;
import com.iss.access.db.sqlite.SqlInfo;
import com.iss.access.task.BackgroundTask;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.manager.DownloadManager;
import com.galveren.flippedjxb.sdk.service.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DataMigrationTask extends BackgroundTask<String, Integer, Boolean> {

    /**
     * Optional; each callback is guarded by a null check.
     */
    private SynDownloadListener listener;
    /**
     * The current download store: findDownload prevents duplicates, and saveDownloadInfos receives
     * the converted batch.
     */
    private DownloadManager downloadService;
    /**
     * Points at the legacy database, not the app's own; it is created inside migrate.
     */
    private DbAccess db;
    private Logger logger = Logger.getLogger(DataMigrationTask.class);
    private Context context;

    public DataMigrationTask(Context context) {
        this.context = context;
        downloadService = DownloadService.getDownloadManager(context);
    }

    public void setListener(SynDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Fires before any migration work starts.
        if (listener != null) listener.onStart();
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        return migrate(strings);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notifyProgress(values);

    }


    /**
     * Returns false only if an exception is thrown. Source rows are deleted only after their records
     * are saved, so a failure leaves them for the next run.
     */
    protected Boolean migrate(String... strings) {
        Boolean isSuccess = true;
        boolean isOwner = false;
        // A fresh config rather than DBManager's, so the legacy file is opened at its own location
        // and under its own name.
        DbAccess.DaoConfig daoConfig = new DbAccess.DaoConfig(context);

        try {
            if ("jxb".equals("jxb")) {
                logger.info("[数据迁移]自营产品");
                isOwner = true;
                daoConfig.setDbName("xutils_ienglish_db");
                daoConfig.setDbDir(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "flippednse" + File.separator + "db");
                daoConfig.setDbUpgradeListener(new DbAccess.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {

                    }
                });
            } else {
                isOwner = false;
                daoConfig.setDbDir(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".flippedjxb");
                daoConfig.setDbName("flipped.db");
                daoConfig.setDbUpgradeListener(new DbAccess.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbAccess db, int oldVersion, int newVersion) {

                    }
                });
                logger.info("[数据迁移]代理商产品-" + daoConfig.getDbDir());
            }

            db = DbAccess.create(daoConfig);
            //获取下载表信息
            List<DbModel> list = null;
            try {
                // Finished rows are selected by unZipState in one layout and by fileState in the
                // other. The delete statements further down reuse the same conditions, so the rows
                // removed are the ones matched here.
                if (isOwner) {
                    list = db.findDbModelAll(new SqlInfo("SELECT * FROM downloadInfo WHERE unZipState = 'success'"));
                } else {
                    list = db.findDbModelAll(new SqlInfo("SELECT * FROM downloadInfo WHERE fileState = '8'"));
                }
            } finally {
                // Closed before conversion. The source rows are deleted only after the converted
                // records are saved.
                db.close();
            }
            ArrayList<DownloadInfo> datas = new ArrayList<>();
            if (list != null && list.size() > 0) {

                // Progress starts at (0, total) and then reports i + 1 before each row is
                // converted, so the last update is (total, total). With no rows, a single (0, 0)
                // is sent instead and the result is still true.
                publishProgress(0, list.size());
                for (int i = 0; i < list.size(); i++) {
                    DbModel model = list.get(i);
                    publishProgress(i + 1, list.size());
                    String fileName = "";
                    String bookCode = "";
                    String fileSavePath = "";
                    if (isOwner) {
                        // In this layout the type column supplies the value used as fileName,
                        // while bookId and targetPath give the book code and the path.
                        fileName = model.getString("type");
                        bookCode = model.getString("bookId");
                        fileSavePath = model.getString("targetPath");
                    } else {
                        // Expects "code%name". A value with no "%" throws, which aborts the whole
                        // migration and leaves the source rows in place.
                        String bookInfo[] = model.getString("fileName").split("%");
                        fileName = bookInfo[1];
                        bookCode = bookInfo[0];
                        fileSavePath = model.getString("fileSavePath");
                    }
                    // Only rows under the current save path are migrated. Others are dropped,
                    // since they are deleted from the source with the rest.
                    if (fileSavePath.contains(SdkConfig.getInstance().getConfig().getSavePath())) {
                        // A row missing any of the three values can still be migrated if its
                        // original fileName equals one of two fixed labels; it then becomes a
                        // GRAMMERS or DICT entry named type%token#type. Other incomplete rows
                        // produce nothing.
                        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(bookCode) || TextUtils.isEmpty(fileSavePath)) {
                            if (model.getString("fileName").equals("语法库")) {
                                // Each new record is checked against the current store first, so
                                // running the migration again does not create a second entry.
                                if (downloadService.findDownload(FileType.GRAMMERS.value() + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.GRAMMERS.value()) == null) {
                                    DownloadInfo downloadInfo = new DownloadInfo();
                                    downloadInfo.setFileName(FileType.GRAMMERS.value() + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.GRAMMERS.value());
                                    downloadInfo.setValue(SdkConfig.getInstance().getAppId());
                                    downloadInfo.setFileSavePath(fileSavePath);
                                    // A progress and length of 100 together with UNZIPSUCCESS make
                                    // the record read as a completed, unpacked download.
                                    downloadInfo.setProgress(100);
                                    downloadInfo.setFileLength(100);
                                    downloadInfo.setFileState(FileState.UNZIPSUCCESS.value());
                                    datas.add(downloadInfo);
                                }
                            } else if (model.getString("fileName").equals("离线词典")) {
                                if (downloadService.findDownload(FileType.DICT.value() + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.DICT.value()) == null) {
                                    DownloadInfo downloadInfo = new DownloadInfo();
                                    downloadInfo.setFileName(FileType.DICT.value() + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.DICT.value());
                                    downloadInfo.setValue(SdkConfig.getInstance().getAppId());
                                    downloadInfo.setFileSavePath(fileSavePath);
                                    downloadInfo.setProgress(100);
                                    downloadInfo.setFileLength(100);
                                    downloadInfo.setFileState(FileState.UNZIPSUCCESS.value());
                                    datas.add(downloadInfo);
                                }
                            }
                        } else {
                            //判断是否为全库下载
                            if (fileName.equals("all") || fileName.equals(SdkConfig.getInstance().getToken())) {
                                if (downloadService.findDownload(bookCode + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.BOOK.value()) == null) {
                                    DownloadInfo downloadInfo = new DownloadInfo();
                                    downloadInfo.setFileName(bookCode + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.BOOK.value());
                                    downloadInfo.setValue(SdkConfig.getInstance().getAppId());
                                    downloadInfo.setFileSavePath(fileSavePath);
                                    downloadInfo.setProgress(100);
                                    downloadInfo.setFileLength(100);
                                    downloadInfo.setFileState(FileState.UNZIPSUCCESS.value());
                                    datas.add(downloadInfo);
                                }
                            } else {
                                //分解其余
                                String[] lists = new String[]{"text", "audio", "mp4", "voice", "pdf", "word"};
                                for (int j = 0; j < lists.length; j++) {
                                    String fileTypes = bookCode + "%" + fileName + "#" + lists[j];
                                    DownloadInfo downloadInfo = downloadService.findDownload(fileTypes);
                                    if (downloadInfo == null) {
                                        downloadInfo = new DownloadInfo();
                                        downloadInfo.setFileName(fileTypes);
                                        downloadInfo.setValue(SdkConfig.getInstance().getAppId());
                                        downloadInfo.setFileSavePath(fileSavePath);
                                        downloadInfo.setProgress(100);
                                        downloadInfo.setFileLength(100);
                                        downloadInfo.setFileState(FileState.UNZIPSUCCESS.value());
                                        datas.add(downloadInfo);
                                    }
                                }
                            }

                        }
                    }
                }
                //保存
                if (!datas.isEmpty()) {
                    // Everything is saved in one batch after the loop. If an exception is thrown
                    // mid-loop, nothing is saved and nothing is deleted.
                    downloadService.saveDownloadInfos(datas);
                }
                // Runs only after the batch save has returned; the finally closes the connection
                // whether or not the delete succeeds.
                try {
                    if (isOwner) {
                        db.execNonQuery("DELETE FROM downloadInfo WHERE unZipState = 'success'");
                    } else {
                        db.execNonQuery("DELETE FROM downloadInfo WHERE fileState = '8'");
                    }
                } finally {
                    db.close();
                }
                // The logged count is the number of rows read from the source, not the number of
                // records created; one row can yield anywhere from zero to six records.
                logger.info("[数据迁移]迁移成功-" + list.size() + "条记录");
            } else {
                publishProgress(0, 0);
            }

        } catch (Exception e) {
            // An exception from opening, reading, converting, saving or deleting turns into false,
            // which notifyResult reports through onError.
            isSuccess = false;
            logger.info("[数据迁移]异常信息：" + e.getMessage());
        }
        return isSuccess;

    }


    /**
     * Expects exactly two values, (done, total), as published by migrate.
     */
    protected void notifyProgress(Integer... values) {
        super.onProgressUpdate(values);
        if (listener != null) listener.onProgress(values[0], values[1]);
    }

    protected void notifyResult(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (listener != null) {
            // A true result calls onSuccess; false sends a fixed user-facing message to onError.
            if (aBoolean == true) {
                listener.onSuccess();
            } else {
                listener.onError("非常抱歉，数据迁移异常，部分资源可能需要重新下载");
            }
        }
    }
}
