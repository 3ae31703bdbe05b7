/*
 * Answers questions about books, their modules and device binding for the current user, using a
 * local SQLite store reached through DbAccess and a remote service reached through HttpApi.
 * Download checks map a book ID, module and file type to a key of the form "id%part#type" and look
 * up that key with the app ID. Local permission reads a signed expiry record, while network calls
 * report results to SystemListener or UseModuleListener using numeric codes such as 8002 for
 * server errors and 8008 for no network. Every method reopens the shared static dbManager, so
 * asynchronous callbacks use whichever handle was assigned last.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.content.Context;
import android.text.TextUtils;

import com.iss.access.db.sqlite.WhereBuilder;
import com.iss.access.exception.DbException;
import com.iss.access.exception.HttpException;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.Listener.UseModuleListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.db.DownloadInfoByBook;
import com.galveren.flippedjxb.sdk.db.FileVersionInfo;
import com.galveren.flippedjxb.sdk.db.FlippedAuthInfo;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;
import com.galveren.flippedjxb.sdk.task.BookAuthTask;
import com.galveren.flippedjxb.utils.DateUtils;
import com.galveren.flippedjxb.utils.NetUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAuthManager {
    /**
     * Shared database handle that each method reassigns from the current Context before use;
     * callbacks in fetchUseModules read this field when they run, not when they were created.
     */
    private static com.iss.access.DbAccess dbManager;
    private static Logger logger = Logger.getLogger(BookAuthManager.class);

    /**
     * 解析解压文件路径
     *
     * @param params  bookID,moduleName,FileType
     */
    private static String resolveUnzipPath(Context context, String... params) {
        // The lookup key is built as "<id>%<token or module>#<type>". If params has neither 1 nor
        // 3 elements, filename stays empty and that empty key is used in the lookup.
        String filename = "";
        String[] strings = params.clone();
        if (strings.length == 1) {
            if (strings[0].equals(FileType.DICT.value())) {
                filename = FileType.DICT.value() + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.DICT.value();
            } else if (strings[0].equals(FileType.GRAMMERS.value())) {
                filename = FileType.GRAMMERS.value() + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.GRAMMERS.value();
            } else {
                // Drops the last two characters of the argument to get the book ID, so "ABCDE"
                // becomes "ABC"; an argument shorter than two characters makes substring throw.
                String bookId = strings[0].substring(0, strings[0].length() - 2);
                filename = bookId + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.BOOK.value();
            }
        } else if (strings.length == 3) {
            String bookId = strings[0].substring(0, strings[0].length() - 2);
            // For this one module name, with a book ID containing "A", the whole-book record keyed
            // by the token is used instead of a module record.
            if (strings[1].equals("MODULE 1 - Unit 1") && strings[0].contains("A")) {
                filename = bookId + "%" + SdkConfig.getInstance().getToken() + "#" + FileType.BOOK.value();
            } else {
                filename = bookId + "%" + strings[1] + "#" + strings[2];
            }

        } else {
            new RuntimeException("error parameter");
        }

        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        DownloadInfo downloadInfo = null;
        try {
            // Records are matched on both the file name key and the app ID stored in the "value"
            // column, so several apps can keep separate records for one book.
            downloadInfo = dbManager.findFirst(com.iss.access.db.sqlite.Selector.from(DownloadInfo.class).where("fileName", "=", filename).and("value", "=", SdkConfig.getInstance().getAppId()));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // A path counts only when the record reached the unzip-success state and the directory
        // still exists and holds at least one entry; in every other case the method returns an
        // empty string.
        if (downloadInfo != null && downloadInfo.getFileState() == FileState.UNZIPSUCCESS.value()) {
            File unzipDir = new File(downloadInfo.getFileSavePath());
            if (unzipDir.exists() && unzipDir.isDirectory() && unzipDir.listFiles().length > 0) {
                return downloadInfo.getFileSavePath();
            }
        }

        return "";
    }

    /**
     * 检查书本或各模块文件是否已下载并解压
     */
    public static boolean isDownloaded(Context context, String bookId, String moduleName, String[] fileTypeArray) {
        boolean isDownload = true;
        logger.info("[检查是否下载]参数:bookId-" + bookId + "  moduleName-" + moduleName + "  fileTypeArray-" + Arrays.toString(fileTypeArray));
        // Both moduleName empty and fileTypeArray null select the whole-book check. An empty
        // moduleName with a non-null array goes to the per-type loop, and a non-empty moduleName
        // with a null array reaches fileTypeArray.length while the array is null.
        if (TextUtils.isEmpty(moduleName) && fileTypeArray == null) {
            if (TextUtils.isEmpty(resolveUnzipPath(context, bookId))) {
                isDownload = false;
            }
        } else {
            // Each file type is checked even after one fails, so the result is true only when
            // every type has a populated unzip directory; an empty array leaves the result true.
            for (int i = 0, length = fileTypeArray.length; i < length; i++) {
                if (TextUtils.isEmpty(resolveUnzipPath(context, bookId, moduleName, fileTypeArray[i]))) {
                    isDownload = false;
                }
            }
        }
        logger.info("[检查是否下载]结果-"+isDownload);

        return isDownload;
    }

    /**
     * @return 本地判断书本权限
     */
    public static boolean hasLocalPermission(Context context, String bookID) {
        logger.info("[本地书本权限]参数：bookID-"+bookID);
        boolean ret = false;
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        try {
            // Permission records are keyed by book ID and the current user's ID, so each user has
            // their own expiry for the same book.
            FlippedAuthInfo authInfo = dbManager.findFirst(com.iss.access.db.sqlite.Selector.from(FlippedAuthInfo.class)
                    .where("flippedId", "=", bookID)
                    .and("userID", "=", UserManager.getUser().getUserID()));
            if (authInfo != null) {
                // The expiry date is trusted only if its signature over lost date, book ID and
                // third-party user ID verifies; otherwise ret stays false.
                if (SignUtil.verify(authInfo.getLostDate(), bookID, UserManager.getUser().getThirdID(), authInfo.getSign())) {
                    // The parsed expiry is compared with now minus 24 hours, so access continues
                    // for up to one day after the stored expiry time.
                    ret = DateUtils.stringToLong(authInfo.getLostDate(), "yyyy-MM-dd") > System.currentTimeMillis() - 24 * 60 * 60 * 1000;
                } else {
                    //签名校验失败，过期时间可能被直接修改
                    new IllegalArgumentException(context.getString(R.string.system_toast));
                }
            }
        } catch (Exception e) {
        }
        // Any exception during lookup or verification, including a missing current user, is
        // swallowed, and the result is then false.
        logger.info("[本地书本权限]结果："+ret);
        return ret;
    }

    /**
     * 保存待验证的书本权限
     */
    public static void markAuthPending(Context context, String bookID) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        try {
            // An existing record keeps its lost date and signature. Only a new record gets the
            // default date and a signature over that date, the book ID and the third-party ID.
            FlippedAuthInfo flippedAuthInfo = dbManager.findFirst(com.iss.access.db.sqlite.Selector.from(FlippedAuthInfo.class).where("flippedId", "=", bookID).and("userID", "=", UserManager.getUser().getUserID()));
            if (flippedAuthInfo == null) {
                flippedAuthInfo = new FlippedAuthInfo();
                flippedAuthInfo.setFlippedId(bookID);
                flippedAuthInfo.setLostDate(SdkConfig.getInstance().getDefaultDate());
                flippedAuthInfo.setUserID(UserManager.getUser().getUserID());
                flippedAuthInfo.setSign(SignUtil.sign(SdkConfig.getInstance().getDefaultDate(), bookID, UserManager.getUser().getThirdID()));
            }
            // In both cases the pay state is set to waiting-for-authorization before saving, so
            // getPayState reports that state until something else updates it.
            flippedAuthInfo.setPayState(PayState.WAITEAUTH.value());
            dbManager.saveOrUpdate(flippedAuthInfo);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 联网获取书本权限
     */
    public static void verifyOnlineAuth(final Context context, String bookID, final SystemListener systemListener) {
        // The offline message is sent only when a listener exists. With no network and a null
        // listener, the else branch still sends the request.
        if (NetUtils.getNetWorkType(context) == 0 && systemListener != null) {
            systemListener.onMessage(8008, "请检查您的网络连接");
        } else {
            logger.info("[联网书本权限]参数：bookID-"+bookID);
            // The book ID is passed as the callback's user tag so onSuccess can hand it to the
            // task without capturing the parameter.
            HttpApi.getBookAuth(bookID, new com.iss.access.http.callback.RequestCallBack<String>(bookID) {
                @Override
                public void onSuccess(com.iss.access.http.ResponseInfo<String> responseInfo) {
                    BookAuthTask bookAuthTask = new BookAuthTask(context);
                    bookAuthTask.setListener(systemListener);
                    // Parsing and storing the auth response is delegated to BookAuthTask on the
                    // HTTP library's executor, with the raw response text and the book ID as
                    // arguments.
                    bookAuthTask.executeOnExecutor(com.iss.access.HttpUtils.TASK_EXECUTOR, responseInfo.result, (String) getUserTag());
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (systemListener != null){
                        // Exception code 0 is treated as no connection and reported as 8008; any
                        // other code becomes 8002 with the error message.
                        if (error.getExceptionCode() == 0){
                            systemListener.onMessage(8008, "请检查您的网络连接");
                        }else {
                            systemListener.onMessage(8002, "权限服务器繁忙" + error.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取下载信息
     *
     * @param moduleId 模块
     */
    public static DownloadInfo getDownloadInfo(Context context, String bookID, String moduleId, FileType fileType) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        DownloadInfo downloadInfo = null;
        try {
            // Unlike resolveUnzipPath, the book ID is used here as given, with no characters
            // trimmed, and moduleId takes the place of the token.
            downloadInfo = dbManager.findFirst(com.iss.access.db.sqlite.Selector.from(DownloadInfo.class)
                    .where("fileName", "=", bookID + "%" + moduleId + "#" + fileType.value())
                    .and("value", "=", SdkConfig.getInstance().getAppId())
            );
        } catch (DbException e) {
            e.printStackTrace();
        }
        return downloadInfo;
    }

    /**
     * 获取本地文件版本号
     *
     * @param bookId  课本id
     */
    public static List<FileVersionInfo> getFileVersions(Context context, String bookId) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        List<FileVersionInfo> fileVersionList = null;
        try {
            // Returns null if the query throws; otherwise returns every version row for the book
            // across all modules and file types.
            fileVersionList = dbManager.findAll(com.iss.access.db.sqlite.Selector.from(FileVersionInfo.class).where("bookID", "=", bookId));
        } catch (DbException e) {
            e.printStackTrace();
        }
        return fileVersionList;
    }

    /**
     * 删除本地文件版本记录
     */
    public static void deleteFileVersion(Context context, String bookID, String moduleName, String fileType) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        try {
            // Only rows matching book ID, module name and file type together are removed.
            dbManager.delete(FileVersionInfo.class, WhereBuilder.where("bookID", "=", bookID).and("moduleName", "=", moduleName).and("fileType", "=", fileType));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定设备
     */
    public static void bindDevice(Context context, final SystemListener systemListener) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        logger.info("[联网绑定设备]");
        // The listener travels as the callback's user tag, and each callback method reads it back
        // from getUserTag.
        HttpApi.getBindedDevices(UserManager.getUser().getUserID(), new com.iss.access.http.callback.RequestCallBack<String>(systemListener) {
            @Override
            public void onSuccess(com.iss.access.http.ResponseInfo<String> responseInfo) {
                try {
                    // The flag reported with 8005 starts true and becomes false when any entry in
                    // the returned array equals this device's ID; an empty array leaves it true.
                    boolean isBinded = true;
                    JSONArray jsonArray = new JSONArray(responseInfo.result);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (jsonArray.getString(i).equals(SdkConfig.getInstance().getDeviceId())) {
                            isBinded = false;
                        }
                    }
                    FlippedjxbUser user = UserManager.getUser();
                    user.setBing(isBinded);
                    // The flag is saved on the user before the listener is told, so later reads of
                    // UserManager see the new value. A JSON parse failure skips the save and
                    // reports 8002.
                    UserManager.saveUser(user);
                    ((SystemListener) getUserTag()).onMessage(8005, isBinded);
                } catch (Exception e) {
                    ((SystemListener) getUserTag()).onMessage(8002, e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (getUserTag() != null) {
                    // Code 440 is reported as an inaccurate system clock (8009), code 0 as no
                    // network (8008), and anything else as a busy server (8002).
                    if (error.getExceptionCode() == 440) {
                        ((SystemListener) getUserTag()).onMessage(8009, "安卓系统时间不准确!");
                    } else if (error.getExceptionCode() == 0) {
                        ((SystemListener) getUserTag()).onMessage(8008, "请联网!");
                    } else {
                        ((SystemListener) getUserTag()).onMessage(8002, "绑定服务器繁忙" + msg);
                    }
                }

            }
        });
    }

    /**
     * 解绑设备
     */
    public static void unbindDevice(final SystemListener systemListener) {
        // Unbinding needs only the user ID. On success the user's bind flag is cleared and the
        // server's "left" field is passed to the listener with code 8011.
        HttpApi.switchDevice(UserManager.getUser().getUserID(), new com.iss.access.http.callback.RequestCallBack<String>(systemListener) {
            @Override
            public void onSuccess(com.iss.access.http.ResponseInfo<String> responseInfo) {
                SystemListener s = (SystemListener) getUserTag();
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // A missing "left" key throws JSONException here, before the user is changed,
                    // so the flag stays as it was.
                    String left = jsonObject.getString("left");
                    FlippedjxbUser user = UserManager.getUser();
                    user.setBing(false);
                    UserManager.saveUser(user);
                    s.onMessage(8011, left);
                } catch (JSONException e) {
                    if (s != null) {
                        s.onMessage(8002, "绑定信息解析错误");
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                SystemListener s = (SystemListener) getUserTag();
                if (s != null) {
                    // Code 442 means the monthly binding limit was reached (8010). Codes 0 and 440
                    // map to the same messages as in bindDevice, and any other code passes the
                    // server message through with 8002.
                    if (error.getExceptionCode() == 442) {
                        s.onMessage(8010, "设备绑定失败，已达到当月最大绑定次数");
                    } else if (error.getExceptionCode() == 0) {
                        s.onMessage(8008, "请联网!");
                    } else if (error.getExceptionCode() == 440) {
                        s.onMessage(8009, "安卓系统时间不准确!");
                    } else {
                        s.onMessage(8002, msg);
                    }
                }

            }
        });

    }

    /**
     * 获取支付状态
     */
    public static PayState getPayState(Context context, String bookID) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        // Stays 0 if the query throws; a missing record maps to NOPAY, and otherwise the stored
        // int is converted back through PayState.valueOf.
        int payState = 0;
        try {
            FlippedAuthInfo authInfo = dbManager.findFirst(com.iss.access.db.sqlite.Selector.from(FlippedAuthInfo.class).where("flippedId", "=", bookID).and("userID", "=", UserManager.getUser().getUserID()));

            if (authInfo == null) {
                payState = PayState.NOPAY.value();
            } else {
                payState = authInfo.getPayState();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return PayState.valueOf(payState);
    }

    /**
     * 获取书本可用模块
     */
    public static void fetchUseModules(final Context context, final String bookID, final UseModuleListener useModuleListener) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        // The book ID is the callback's user tag and is used as the bookID column for the rows
        // written below.
        HttpApi.getBookUsableModules(bookID, new com.iss.access.http.callback.RequestCallBack<String>(bookID) {
            @Override
            public void onSuccess(com.iss.access.http.ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // The response must hold "success" equal to the string "true" and a "data"
                    // object that maps module names to file-type strings.
                    if (jsonObject.getString("success").equals("true")) {
                        String data = jsonObject.getString("data");
                        JSONObject useModulesJson = new JSONObject(data);
                        Iterator<String> keys = useModulesJson.keys();
                        String modulesType = "";
                        LinkedHashMap<String, String> modulesMap = new LinkedHashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = (String) useModulesJson.get(key);
                            modulesMap.put(key, value);
                            // Types are gathered in order of first appearance. Dedup uses
                            // substring containment on the comma list built so far, so a value
                            // already present as part of that text is not added again.
                            if (!modulesType.contains(value)) {
                                modulesType += value + ",";
                            }
                            // Each module gets one DownloadInfoByBook row per book, created when
                            // missing and otherwise updated with the latest file type;
                            // loadUseModules reads these rows later.
                            DownloadInfoByBook downloadInfoByBook = dbManager.findFirst(com.iss.access.db.sqlite.Selector.from(DownloadInfoByBook.class).where("bookID", "=", getUserTag()).and("moduleName", "=", key));
                            if (downloadInfoByBook == null) {
                                downloadInfoByBook = new DownloadInfoByBook();
                                downloadInfoByBook.setBookID(getUserTag().toString());
                                downloadInfoByBook.setModuleName(key);
                            }
                            downloadInfoByBook.setFileType(value);
                            dbManager.saveOrUpdate(downloadInfoByBook);
                        }
                        // Removes the trailing comma, for example "a,b," becomes "a,b". This needs
                        // at least one key in the data object, since an empty string would make
                        // the end index -1.
                        modulesType = modulesType.substring(0, modulesType.length() - 1);
                        if (useModuleListener != null) {
                            useModuleListener.onUseModuleString(modulesMap, modulesType);
                        }
                    } else {
                        // On a failure response the listener is called without a null check, and
                        // the server's "data" text is joined with the book ID.
                        useModuleListener.onError(8002, jsonObject.getString("data") + getUserTag());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (useModuleListener != null) {
                    // Network errors mirror verifyOnlineAuth: code 0 maps to 8008 and any other
                    // code to 8002.
                    if (error.getExceptionCode() == 0) {
                        useModuleListener.onError(8008, "请联网!");
                    } else {
                        useModuleListener.onError(8002, "绑定服务器繁忙" + msg);
                    }
                }
            }
        });
    }

    /**
     * 获取本地可用模块信息
     */
    public static void loadUseModules(final Context context, final String bookID, final UseModuleListener useModuleListener) {
        dbManager = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
        String useModules = "";
        try {
            // Uses the module rows saved by fetchUseModules first and only calls the network when
            // none exist for this book.
            List<DownloadInfoByBook> dibs = dbManager.findAll(com.iss.access.db.sqlite.Selector.from(DownloadInfoByBook.class).where("bookID", "=", bookID));
            if (dibs != null && dibs.size() > 0) {
                LinkedHashMap<String, String> modulesMap = new LinkedHashMap<String, String>();
                for (DownloadInfoByBook downloadInfoByBook : dibs) {
                    // Rows (M1,"a"), (M2,"b") and (M3,"a") give a map of three modules and the
                    // type list "a,b".
                    modulesMap.put(downloadInfoByBook.getModuleName(), downloadInfoByBook.getFileType());
                    if (!useModules.contains(downloadInfoByBook.getFileType())) {
                        useModules += downloadInfoByBook.getFileType() + ",";
                    }
                }
                useModules = useModules.substring(0, useModules.length() - 1);
                // The listener is called directly here without a null check, unlike the success
                // path in fetchUseModules.
                useModuleListener.onUseModuleString(modulesMap, useModules);
            } else {
                // The network fallback delivers its result later, through the same listener.
                fetchUseModules(context, bookID, useModuleListener);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
