/*
 * Syncs a book's system state for a per-book SystemListener. It logs in first when the user has a
 * third ID but no user ID. It then fetches usable modules, online or from local data depending on
 * network type. For each module it requests version info and runs a FileVersionCheckTask. Finally
 * it reports permission and device-binding state. Results reach the listener as numeric codes
 * through onMessage. The listeners map, keyed by book ID, and the fileNameFlags map are shared by
 * all these callbacks.
 */
package com.galveren.flippedjxb.sdk.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.iss.access.exception.HttpException;
import com.iss.access.http.callback.RequestCallBack;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Help.CacheHelp;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.Listener.UseModuleListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.delete.BookAuthManager;
import com.galveren.flippedjxb.sdk.delete.HttpApi;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.db.FileVersionInfo;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;
import com.galveren.flippedjxb.sdk.task.FileVersionCheckTask;
import com.galveren.flippedjxb.utils.DateUtils;
import com.galveren.flippedjxb.utils.NetUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步系统信息：登录、可用单元、权限及版本信息查询
 */
public class ModuleSyncManager {
    private static Logger LOGGER = Logger.getLogger(ModuleSyncManager.class);

    private DbAccess db;
    private Context context;
    // 记录每一个bookID下载的模块文件
    private HashMap<String, Boolean> fileNameFlags = new HashMap<String, Boolean>();
    //  bookID，systemListener集合
    private HashMap<String, SystemListener> listeners = new HashMap<String, SystemListener>();


    public ModuleSyncManager(Context context) {
        this.context = context;
        try {
            db = DbAccess.create(DBManager.getDaoConfig(context));
            // Every stored download whose file name contains '#' is flagged true; version check
            // tasks receive this map. A DbException leaves it empty.
            List<DownloadInfo> infos = db.findAll(Selector.from(DownloadInfo.class));
            if (infos != null) {
                for (DownloadInfo downloadInfo : infos) {
                    if (downloadInfo.getFileName().contains("#")) {
                        fileNameFlags.put(downloadInfo.getFileName(), true);
                    }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param bookID:         教材ID
     * @param systemListener: 通知SDK方使用
     * @Title: syncSystem
     * @Description: 根据教材ID登陆SDK同步系统信息
     *
     */
    public void syncSystem(final String bookID, SystemListener systemListener) {
        // A null listener keeps any earlier one for this bookID. The callbacks below look the
        // listener up without a null check, so one must be registered for bookID by this or an
        // earlier call.
        if (systemListener != null) listeners.put(bookID, systemListener);

        //判断用户是否登陆 如果用户已经登陆 执行下列方法 否则先执行登陆方法
        if (!TextUtils.isEmpty(UserManager.getUser().getThirdID()) && TextUtils.isEmpty(UserManager
                .getUser()
                .getUserID())) {
            // The stored token is passed as login's thirdID argument.
            login(UserManager.getUser().getToken(), new UserListener() {
                @Override
                public void onMessage(int message, String code) {
                    // 8003 moves on to loading modules, 9003 and 8007 are forwarded unchanged, and
                    // any other code becomes 8008. Login sends 8003 before 9003 or 8007, so
                    // modules load first and the bind or auth message follows.
                    if (message == 8003) {
                        loadUseModules(bookID); //登陆成功，查询可用单元
                    } else if (message == 9003) {
                        LOGGER.info("[同步系统信息]需要绑定手机");
                        listeners.get(bookID).onMessage(message, code);
                    } else if (message == 8007) {
                        LOGGER.info("[同步系统信息]需要绑定手机");
                        listeners.get(bookID).onMessage(message, code);
                    } else {
                        LOGGER.info("[同步系统信息]用户登录失败:" + code);
                        listeners.get(bookID).onMessage(8008, "网络连接好像不太好");
                    }
                }
            });
        } else {
            loadUseModules(bookID);
        }
    }

    /**
     * 加载可用单元，该方法为从UseModuleListener回调
     *
     * @param bookID
     */
    private void loadUseModules(final String bookID) {
        requestUseModules(bookID, new UseModuleListener() {
            @Override
            public void onUseModuleString(LinkedHashMap<String, String> allUnitMap, String strModules)
            {
                listeners.get(bookID).onUseModuleString(allUnitMap, strModules);
                // Modules are fetched only when a user ID is known. strModules is split on commas,
                // so "A,B" makes two downloadModuleFile calls, one per converted type.
                if (!TextUtils.isEmpty(UserManager.getUser().getUserID())) {
                    String[] modules = strModules.split(",");
                    for (String module : modules) {
                        downloadModuleFile(bookID, FileType.stringToFileType(module));
                    }
                    // Book permission and binding are reported after the version requests for
                    // every module have been issued.
                    notifyBookState(bookID);
                    notifyBingState(bookID);
                } else {
                    LOGGER.info("[同步系统信息]用户未登陆");
                    // Without a user ID, the listener gets 8006, 8005 and 8004, each with false,
                    // in that order.
                    listeners.get(bookID).onMessage(8006, false);
                    listeners.get(bookID).onMessage(8005, false);
                    listeners.get(bookID).onMessage(8004, false);
                }
            }

            @Override
            public void onError(int code, String message) {
                LOGGER.info("[同步系统信息]可用单元信息查询出错，暂停所有权限查询，用户返回");
                // The error code and message from the module query are passed through unchanged.
                listeners.get(bookID).onMessage(code, message);
            }
        });
    }

    /**
     * 发送查询可用单元信息
     *
     * @param bookID
     * @param listener
     */
    private void requestUseModules(String bookID, UseModuleListener listener) {
        // A network type of 0 is treated as offline and sends the query to local data.
        if (NetUtils.getNetWorkType(context) != 0) {
            //有网络 网络查询书城信息，系统数据查询
            BookAuthManager.fetchUseModules(context, bookID, listener);
        } else {
            //无网络 本地查询书城信息，系统数据查询
            BookAuthManager.loadUseModules(context, bookID, listener);
        }
    }

    /**
     * 通知当前的使用状态
     *
     * @param bookID
     */
    private void notifyBookState(String bookID) {
        // Offline, the listener gets 8006 with the locally stored permission result.
        if (NetUtils.getNetWorkType(context) != 0) {
            //有网络 网络查询书城信息
            BookAuthManager.verifyOnlineAuth(context, bookID, listeners.get(bookID));
        } else {
            //无网络 本地查询书城信息
            listeners.get(bookID).onMessage(8006, BookAuthManager
                    .hasLocalPermission(context, bookID));
        }
    }

    /**
     * 通知当前手机绑定状态
     *
     * @param bookID
     */
    private void notifyBingState(String bookID) {
        // Offline, the listener gets 8005 with the user's stored binding flag.
        if (NetUtils.getNetWorkType(context) != 0) {
            //有网络 认定绑定关系
            BookAuthManager.bindDevice(context, listeners.get(bookID));
        } else {
            //无网络 判断绑定状态，通知界面
            listeners.get(bookID).onMessage(8005, UserManager.getUser().isBing());
        }
    }

    /**
     * 下载模块文件版本信息
     *
     * @param bookID
     * @param type
     */
    private void downloadModuleFile(final String bookID, final FileType type) {
        // The file type's value is the callback's user tag; both callbacks read it back through
        // getUserTag to know which file type the response is for.
        HttpApi.getOfflineVersion(UserManager.getUser().getUserID(), bookID, new RequestCallBack<String>(type
                .value()) {
            @Override
            public void onSuccess(com.iss.access.http.ResponseInfo<String> responseInfo) {
                FileVersionCheckTask task = new FileVersionCheckTask(context);
                task.setListener(listeners.get(bookID));
                // SERIAL_EXECUTOR runs these tasks one at a time, so the shared fileNameFlags map
                // is never used by two checks at once.
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, responseInfo.result, bookID, getUserTag
                        (), fileNameFlags);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // 请求失败，判断本地数据库是否有“版本信息”缓存数据
                try {
                    // On a failed request, 8004 with true is sent only if a cached FileVersionInfo
                    // exists for this book and file type; otherwise nothing is sent.
                    FileVersionInfo versionInfo = db.findFirst(Selector.from(FileVersionInfo.class)
                            .where("bookID", "=", bookID)
                            .and("fileType", "=", getUserTag()));
                    if (versionInfo != null) {
                        listeners.get(bookID).onMessage(8004, true);
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查询版本信息
     *
     * @param bookID
     */
    public void checkVersionInfo(String bookID) {
        try {
            // Only the absence of any version row for the book is reported, as 8004 with false;
            // when rows exist, nothing is sent.
            Long ownerBook = db.count(Selector.from(FileVersionInfo.class)
                    .where("bookID", "=", bookID));
            if (ownerBook == 0) {
                listeners.get(bookID).onMessage(8004, false);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 登陆接口
     *
     * @param thirdID
     * @param userListener
     */
    public void login(String thirdID, UserListener userListener) {
        /*请求登陆*/
        HttpApi.checkSdkPermission(thirdID, "", new RequestCallBack<String>(userListener) {
            @Override
            public void onSuccess(com.iss.access.http.ResponseInfo<String> arg0) {
                // The listener is read back from the user tag given to the callback's constructor.
                UserListener userListener = (UserListener) getUserTag();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(arg0.result);
                    // The "success" field is compared as the string "true".
                    if (jsonObject.getString("success").equals(true + ""))//登录成功
                    {
                        JSONObject userInfo = new JSONObject(jsonObject.getString("data"));
                        String userCode = userInfo.getString("downloadUrl");
                        SdkConfig.getInstance().setUserCode(userCode);
                        String userToken = userInfo.getString("token");
                        String userID = userInfo.getString("userId");
                        String appDeadLine = userInfo.getString("appDeadLine");
                        boolean needBindMobile = userInfo.getBoolean("needBindMobile");//是否需要绑定手机
                        boolean needAuth = userInfo.getBoolean("needAuth");//是否需要验证
                        String authMessage = userInfo.getString("authMessage");//验证信息
                        // The cache lifetime argument works out to 604800, which is seven days
                        // counted in seconds; the login failure path reads this value back.
                        CacheHelp.getmAcache().put("appDeadLine", appDeadLine, 7 * 24 * 60 * 60);
                        FlippedjxbUser user = UserManager.getUser();
                        user.setToken(userToken);
                        user.setUserID(userID);
                        UserManager.saveUser(user);
                        // 8003 is always sent first, then at most one of 9003 or 8007, with
                        // binding checked before auth.
                        userListener.onMessage(8003, "登陆成功");
                        if (needBindMobile) {
                            // 需要绑定手机
                            userListener.onMessage(9003, "绑定手机");
                        } else if (needAuth) {
                            // 需要验证
                            userListener.onMessage(8007, authMessage);
                        }
                    } else {
                        String code = jsonObject.getString("code");
                        // Server code "301" or "302" becomes 9001, "1" becomes 8001, and anything
                        // else becomes 8002. A missing field throws JSONException, which also
                        // yields 8002.
                        if (code.equals("301") || code.equals("302")) {
                            userListener.onMessage(9001, "app失效");
                        } else if (code.equals("1")) {
                            userListener.onMessage(8001, "请重新登录");
                        } else {
                            userListener.onMessage(8002, "服务器错误");
                        }
                    }
                } catch (JSONException e) {
                    userListener.onMessage(8002, "json解析异常:" + e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException arg0, String arg1) {
                try {
                    // 判断appID 是否有效
                    long stringToLong1 = DateUtils.stringToLong(CacheHelp.
                            getmAcache().getAsString("appDeadLine"), "yyyy-MM-dd");
                    // The appID is reported as expired only when the cached deadline is more than
                    // one day (86,400,000 ms) before now; otherwise the failure is reported as a
                    // busy server.
                    if (stringToLong1 < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                        ((UserListener) getUserTag()).onMessage(9001, "appID已失效");
                    } else {
                        ((UserListener) getUserTag()).onMessage(8002, "服务器繁忙");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // no deadline cached yet: the caller still hears that the login failed
                    ((UserListener) getUserTag()).onMessage(8002, "服务器繁忙");
                }
            }
        });
    }
}
