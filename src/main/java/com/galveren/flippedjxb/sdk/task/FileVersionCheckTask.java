/*
 * Decides whether downloaded parts of a book need updating by comparing module versions from a
 * server JSON with version files stored beside the downloaded content. checkVersions runs in the
 * background and returns one FileVersionInfo per outdated module. saveVersions then upserts those
 * rows and tells the listener through ERROR_CODE.UPDATE whether an update is pending. When nothing
 * new is outdated, it still reports true if earlier rows for the book remain in the database.
 * bookId is shared state: checkVersions sets it and saveVersions reads it.
 */
package com.galveren.flippedjxb.sdk.task;

import android.content.Context;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.iss.access.task.BackgroundTask;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.db.FileVersionInfo;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.api.FlippedApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FileVersionCheckTask extends BackgroundTask<Object, Object, ArrayList<FileVersionInfo>> {

    private DbAccess db;
    /**
     * Called without a null check in saveVersions, so it must be set before the task runs.
     */
    private SystemListener listener;
    private static Logger logger = Logger.getLogger("[更新]");
    private String bookId;

    public FileVersionCheckTask(Context context) {
        db = DbAccess.create(DBManager.getDaoConfig(context));
    }

    public void setListener(SystemListener listener) {
        this.listener = listener;
    }


    @Override
    protected ArrayList<FileVersionInfo> doInBackground(Object[] params) {
        return checkVersions(params);
    }


    @Override
    protected void onPostExecute(ArrayList<FileVersionInfo> fileVersionInfos) {
        saveVersions(fileVersionInfos);
    }


    protected ArrayList<FileVersionInfo> checkVersions(Object... params) {
        ArrayList<FileVersionInfo> data = new ArrayList<>();
        // params[0] is the server JSON text, [1] the book id, and [2] the file type, used both as
        // the JSON key and as the key suffix. [3] is the map of downloaded modules. A null [0]
        // skips everything and yields an empty list.
        if (params[0] != null) {
            //本地文件详单，key检测字段，value-true表示下载过
            HashMap<String, Boolean> fileDetails = (HashMap<String, Boolean>) params[3];
            try {
                bookId = params[1].toString();
                // The last two characters of the book id are dropped to get the id used in keys
                // and paths; for example, "ABC01" gives "ABC".
                String id = params[1].toString().substring(0, (params[1].toString().length() - 2));
                //解析信息
                JSONObject jsonObject = new JSONObject(params[0].toString());
                // Each key of this object is a module name mapped to its server version number.
                JSONObject typeObject = jsonObject.getJSONObject(params[2].toString());
                String filePath = SdkConfig.getInstance().getConfig().getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator + SDKClient.getService(FlippedApi.class).encode32(id) + File.separator;
                Iterator<String> typeKeys = typeObject.keys();
                while (typeKeys.hasNext()) {
                    String type = typeKeys.next();
                    int serverVersion = typeObject.getInt(type);
                    //检测
                    String key = id + "%" + type + "#" + params[2];
                    // A module is checked if the map marks its key id%module#type as true. The
                    // base module is also checked whenever the map has any entry, true or false,
                    // for the first unit.
                    if ((fileDetails.get(key) != null && fileDetails.get(key) == true)
                            || type.equals("base") && fileDetails.get(id + "%" + "MODULE 1 - Unit 1#" + params[2]) != null) {
                        BufferedReader reader = null;
                        // Stays 1 when the version file is missing, empty or not a number, so any
                        // server version above 1 then counts as outdated.
                        int localVersion = 1;
                        try {
                            if (type.equals("base")) {
                                // The base version file sits directly in the book folder. Other
                                // modules keep theirs inside a folder named by encode16 of the
                                // module, under a file name produced by encode32.
                                reader = new BufferedReader(new FileReader(filePath + "/" + SDKClient.getService(FlippedApi.class).encode32(params[2] + ".version")));
                            } else {
                                reader = new BufferedReader(new FileReader(filePath + SDKClient.getService(FlippedApi.class).encode16(type) + "/" + SDKClient.getService(FlippedApi.class).encode32("data/" + type + "/" + params[2] + ".version")));
                            }
                            String line = reader.readLine().trim();
                            localVersion = Integer.parseInt(line);
                        } catch (Exception e) {
                            logger.info("[读取本地文件发生异常：]" + e.getMessage());
                        } finally {
                            try {
                                if (reader != null) reader.close();
                            } catch (Exception e) {
                            }
                        }
                        logger.info("moduleName:" + type + "fileType:" + params[2] + "本地：" + localVersion + "服务器：" + serverVersion);
                        // An equal or newer local version adds nothing; the record stores the
                        // local version, not the server one.
                        if (localVersion < serverVersion) {

                            FileVersionInfo info = new FileVersionInfo();
                            info.setBookID(params[1].toString());
                            info.setFileType(params[2].toString());
                            info.setModuleName(type);
                            info.setVersion("" + localVersion);
                            data.add(info);
                        }
                        //重置状态
                        fileDetails.put(id + "%" + type + "#" + params[2], false);
                    }
                    logger.info("[匹配结束]");

                }
            } catch (JSONException e) {
                // Malformed JSON stops the loop, and whatever was found so far is returned.
                e.printStackTrace();
            }
        }
        return data;
    }


    protected void saveVersions(ArrayList<FileVersionInfo> data) {
        // Rows are matched on book, module and file type, so a repeated check overwrites the
        // stored version instead of adding rows. Save errors are ignored, and true is still
        // reported.
        if (!data.isEmpty()) {
            //保存
            try {
                for (FileVersionInfo item : data) {
                    FileVersionInfo older = db.findFirst(Selector.from(FileVersionInfo.class)
                            .where("bookID", "=", item.getBookID())
                            .and("moduleName", "=", item.getModuleName())
                            .and("fileType", "=", item.getFileType()));
                    if (older == null) {
                        older = new FileVersionInfo();
                        older.setBookID(item.getBookID());
                        older.setModuleName(item.getModuleName());
                        older.setFileType(item.getFileType());
                    }
                    older.setVersion(item.getVersion());
                    db.saveOrUpdate(older);
                }
            } catch (Exception e) {
            }
            listener.onMessage(FlippedConstans.ERROR_CODE.UPDATE, true);
            logger.info("[更新内容]需要更新");
        } else {
            try {
                // Uses the bookId left by checkVersions; rows saved by an earlier run for this
                // book still report an update as pending.
                if (db.count(Selector.from(FileVersionInfo.class).where("bookID", "=", bookId)) > 0L) {
                    //本地查询，还有需要更新的
                    listener.onMessage(FlippedConstans.ERROR_CODE.UPDATE, true);
                    logger.info("[更新内容]本地数据库需要更新");
                } else {
                    //一切ok
                    listener.onMessage(FlippedConstans.ERROR_CODE.UPDATE, false);
                }
            } catch (DbException e) {
                //非常规异常
                logger.info("moduleName:" + e.getMessage());
                // A count failure reports that no update is needed.
                listener.onMessage(FlippedConstans.ERROR_CODE.UPDATE, false);
            }
        }


    }
}
