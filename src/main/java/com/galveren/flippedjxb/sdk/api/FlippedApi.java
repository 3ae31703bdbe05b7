/*
 * Declares the SDK's public surface: configuration and credentials, the cached user and phone
 * binding, download and permission checks, in-app broadcasts, online and offline content requests,
 * string encoding, reading progress, and login and authorization checks. Callers get it through
 * SDKClient.getService(FlippedApi.class), and FlippedApiImpl is the implementation. Calls that
 * reach the server answer later through a SystemListener, a phone listener or a RequestCallBack.
 * Local checks and config getters return directly.
 */
package com.galveren.flippedjxb.sdk.api;

import android.content.Context;

import com.iss.access.http.callback.RequestCallBack;
import com.galveren.flippedjxb.sdk.FlippedjxbConfig;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;

import java.io.Serializable;

/**
 * 说明: flippedjxb 外部接口
 */
public interface FlippedApi {

    /**
     * 初始化配置信息
     */
    public void initConfig(FlippedjxbConfig config);

    /**
     * 获取配置信息
     */
    public String getAppId();
    /**
     * The implementation reads this from the SdkConfig singleton, not from a field of its own.
     */
    public String getAppSecret();
    /**
     * The implementation reads the save path from the config passed to initConfig, so initConfig
     * has to run before this.
     */
    public String getSavePath();

    /**
     * 保存凭证
     */
    public void saveCredentials(String signKey, String appId, String appSecret);

    /**
     * 设置设备唯一标示
     */
    public void setToken(String token);

    /**
     * The implementation stores the flag in the SdkConfig singleton and does nothing else.
     */
    public void setDebugMode(boolean isDebug);

    /**
     * Checks device connectivity only and makes no server request.
     */
    public boolean isOnline();

    /**
     * 从服务器获取用户信息
     */
    public void fetchSystemData(Context context, String thirdID, SystemListener listener);

    /**
     * 保存用户信息
     */
    public void saveUser(String userID, String thirdID);

    /**
     * 获取用户信息
     */
    public FlippedjxbUser getUser(Context context);

    /**
     * 清除用户信息
     */
    public void clearUser(Context context);

    /**
     * The implementation hands off to BookAuthManager.bindDevice, and the result comes back on the
     * listener.
     */
    public void loadAuthStatus(Context context, SystemListener listener);

    /**
     * 判断用户是否已绑定【本地记录】
     */
    public boolean isBound(Context context);

    /**
     * 绑定手机号【验证码方式】
     */
    public void bindPhone(Context context, PhoneBingListener listener);

    /**
     * 判断整本书是否已下载
     */
    public boolean isBookDownloaded(Context context, String bookID);

    /**
     * 判断当前模块文件是否已下载
     */
    public boolean isModuleDownloaded(Context context, String bookID, String file);

    /**
     * 判断本地是否有阅读权限
     */
    public boolean hasAuthorization(Context context, String bookID);

    /**
     * 发送登录广播
     */
    public void sendLoginBroadcast(Context context, Serializable ser);

    /**
     * 发送支付广播
     */
    public void sendOrderPay(Context context, String bookID, Serializable ser);
    /**
     * Uses the same action and extras as sendOrderPay plus a "bookType" extra, so receivers must
     * handle that extra being absent.
     */
    public void sendOrderPayWithType(Context context, String bookID, Serializable ser, String bookType);

    /**
     * 发送页面关闭广播
     */
    public void sendActivityFinish(Context context, String bookID, Serializable ser);

    /**
     * 获取在线书籍标记
     */
    public void getOnlineMeta(String earthID, String bookPart, RequestCallBack<String> listener);

    /**
     * 获取在线地址
     */
    public void getOnlineUrl(String bookID, String fileName, String pageNo, RequestCallBack<String> listener);

    /**
     * 获取离线数据
     */
    public void getOfflineData(String bookID, String fileName, String pageID, RequestCallBack<String> listener);

    /**
     * 加密算法
     */
    public String encode16(String data);
    /**
     * Like encode16, this is a direct pass-through to the Crypto class.
     */
    public String encode32(String data);

    /**
     * 解密算法
     */
    public String decode16(String data);
    /**
     * Like decode16, this is a direct pass-through to the Crypto class.
     */
    public String decode32(String data);

    /**
     * 加密字符串解密
     */
    public String decodeText(String data) throws Exception;

    /**
     * 获取书籍支付状态
     */
    public PayState getPayState(Context context, String bookID);

    /**
     * 查询阅读进度
     */
    public int getEndReadNum(Context context, String moduleName);

    /**
     * 更新阅读进度
     */
    public void updateEndReadNum(Context context, int currPage, String name);

    /**
     * When no user ID is cached, the implementation logs in first and then continues with the
     * device step, and the result reaches the listener.
     */
    public void checkLogin(Context context, SystemListener listener);
    /**
     * Asks the server about the book, unlike hasAuthorization, which only checks local records.
     */
    public void checkAuth(Context context, String bookID, SystemListener listener);

    /**
     * 停止所有下载
     */
    public void pauseAllDownloads(Context context);

    /**
     * 授权确认弹窗
     */
    public void authorizePhone(Context context, String data, PhoneAuthListener listener);

}
