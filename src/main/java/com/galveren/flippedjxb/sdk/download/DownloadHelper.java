/*
 * Looks up the stored download state of a book, runs an auth step for a file ID, and starts data
 * migration after a permission check. getFileState builds a lookup key from the file name, the SDK
 * token and the BOOK file-type value, then queries the download table filtered by the configured
 * app ID. migrateData reports problems through the optional listener instead of throwing.
 */
package com.galveren.flippedjxb.sdk.download;

import android.content.Context;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.delete.BookAuthManager;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.task.DataMigrationTask;
import com.galveren.flippedjxb.utils.SDKUtils;

public class DownloadHelper {

	private static DbAccess db;
 
	/**
	 * 根据文件名获取文件状态
	 * 
	 * @param fileName
	 *            文件名
	 * @return 文件状态，查询不到时为未下载
	 */
	public static FileState getFileState(Context mContext, String fileName) {
		FileState fileState = FileState.UNDOWNLOAD;
		db = DbAccess.create(DBManager.getDaoConfig(mContext));
		try {
			DownloadService.getDownloadManager(mContext);
			// The key drops the last two characters of fileName, so the name needs at least two;
			// for example "abc01" with token T becomes "abc%T#" followed by the BOOK type value.
			String fileTempName = fileName.substring(0,
					fileName.length() - 2)
					+ "%" + SdkConfig.getInstance().getToken()
					+ "#" + FileType.BOOK.value();
			DownloadInfo fileInfo = db.findFirst(com.iss.access.db.sqlite.Selector
					.from(DownloadInfo.class).where("fileName", "=", fileTempName)
					.and("value", "=", SdkConfig.getInstance().getAppId()));
			if (fileInfo != null) {
				// No matching row, or a DbException from the query, leaves the UNDOWNLOAD default
				// in place.
				fileState = FileState.valueOf(fileInfo.getFileState());
			}
		} catch (DbException e) {
			// 查询失败时保持未下载状态
		}
		return fileState;
	}

	public static void removeDownload(Context mContext, String fileID) {
		BookAuthManager.markAuthPending(mContext, fileID);
		BookAuthManager.verifyOnlineAuth(mContext, fileID, (SystemListener) null);

	}

	/**
	 * 数据迁移
	 */
	public static void migrateData(Context context,
			SynDownloadListener synDownloadListener) {
		String permissionName = SDKUtils.checkPermission(context);
		// A non-empty result from the permission check is passed on as the error message, and
		// migration does not start.
		if (!TextUtils.isEmpty(permissionName)) {
			if (synDownloadListener != null) {
				synDownloadListener.onError(permissionName);
			}
			return;
		}
		try {
			DataMigrationTask dataMigrationTask = new DataMigrationTask(context);
			dataMigrationTask.setListener(synDownloadListener);
			dataMigrationTask.execute();
		} catch (Exception e) {
			if (synDownloadListener != null) {
				synDownloadListener.onError("数据迁移异常：" + e.getMessage());
			}
		}

	}

}
