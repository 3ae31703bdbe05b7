/*
 * Builds and sends signed requests to the SDK server. params() adds the common fields; userParams
 * and withBook add the user ID, token and book code on top of them. send() then appends a sign
 * computed over the parameters present at that point and issues the call through one shared
 * client. Each public method is a static wrapper that returns at once, and its result arrives
 * later in the RequestCallBack.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.text.TextUtils;

import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.verify.DownloadUrlBuilder;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.RequestParams;
import com.iss.access.http.client.HttpRequest.HttpMethod;

/**
 * SDK 服务器接口。地址为 SdkConfig 的服务器地址加接口路径；每个请求都带 app_id、设备、用户、时间戳，
 * 并以 sign 签名（见 {@link DownloadUrlBuilder#buildParamString(RequestParams)}）。失败时状态码交给回调。
 */
public class HttpApi {

    /**
     * One client shared by all calls, created when the class loads.
     */
    private static final com.iss.access.HttpUtils HTTP = new com.iss.access.HttpUtils();

    /**
     * Relies on UserManager.getUser() never returning null. The timestamp is in whole seconds, so
     * 1234567 ms is sent as "1234".
     */
    private static RequestParams params() {
        RequestParams params = new RequestParams();
        SdkConfig config = SdkConfig.getInstance();
        add(params, "app_id", config.getSdkId());
        add(params, "device", config.getDeviceId());
        // Any device that is not flagged as a pad is reported as mobile.
        add(params, "device_type", config.isPad() ? "pad" : "mobile");
        add(params, "third_id", UserManager.getUser().getThirdID());
        add(params, "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    /**
     * 带用户和当前登录凭证的参数。
     */
    private static RequestParams userParams(String userID) {
        RequestParams params = params();
        add(params, "user_id", userID);
        add(params, "token", UserManager.getUser().getToken());
        return params;
    }

    /**
     * Null or empty values are left out instead of being sent blank, so a user without a token
     * sends no token field, and the sign then covers only the fields that are present.
     */
    private static void add(RequestParams params, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.addQueryStringParameter(name, value);
        }
    }

    private static void send(HttpMethod method, String path, RequestParams params, RequestCallBack<String> callback) {
        // The sign must be added last, because it is computed from params as they stand; anything
        // added afterwards would not be covered by it.
        params.addQueryStringParameter("sign", DownloadUrlBuilder.buildParamString(params));
        // With no base URL set, the address is just the endpoint path.
        HTTP.send(method, SdkConfig.getInstance().getBaseUrl() + path, params, callback);
    }

    /**
     * Takes the user ID from the stored user, whereas direct userParams callers pass one in.
     */
    private static RequestParams withBook(String bookID) {
        RequestParams params = userParams(UserManager.getUser().getUserID());
        add(params, "book_code", bookID);
        return params;
    }

    /** 书本权限：{"success":"true","data":{"userId","appDeadLine","bookAuthList":[{"bookCode","bookDeadLine"}]}} */
    public static void getBookAuth(String bookID, RequestCallBack<String> callback) {
        // Read-only query for the user's rights on one book.
        send(HttpMethod.GET, "api/v1/books/auth", withBook(bookID), callback);
    }

    /** 用户已绑定的设备标识（JSON 数组） */
    public static void getBindedDevices(String userID, RequestCallBack<String> callback) {
        // Lists the devices bound to the given user.
        send(HttpMethod.GET, "api/v1/devices", userParams(userID), callback);
    }

    /** 把本机绑到用户名下：{"left": 本月剩余次数}；440 设备时间不准，442 本月次数已用完 */
    public static void switchDevice(String userID, RequestCallBack<String> callback) {
        // POST because it changes the binding, and each successful call counts against the monthly
        // quota.
        send(HttpMethod.POST, "api/v1/devices/switch", userParams(userID), callback);
    }

    /** 书本可用模块：{"success":"true","data":{模块名: "文件类型,文件类型"}} */
    public static void getBookUsableModules(String bookID, RequestCallBack<String> callback) {
        // The response's data map is what UseModuleListener and SystemListener receive as the
        // module map.
        send(HttpMethod.GET, "api/v1/books/modules", withBook(bookID), callback);
    }

    /** 上报一次下载完成 */
    public static void downloadReport(String userID, String bookID, String moduleName, FileType fileType,
                                      RequestCallBack<String> callback) {
        // Book code goes in the query string, while module and type go in the body.
        RequestParams params = userParams(userID);
        add(params, "book_code", bookID);
        params.addBodyParameter("module", moduleName);
        // fileType must not be null, because value() is called on it.
        params.addBodyParameter("type", fileType.value());
        send(HttpMethod.POST, "api/v1/downloads/report", params, callback);
    }

    /** 各模块文件的服务器版本：{文件类型: {模块名: 版本}} */
    public static void getOfflineVersion(String userID, String bookID, RequestCallBack<String> callback) {
        // Uses the passed user ID rather than the stored one, unlike withBook.
        RequestParams params = userParams(userID);
        add(params, "book_code", bookID);
        send(HttpMethod.GET, "api/v1/offline/version", params, callback);
    }

    /**
     * 登录：{"success":"true","data":{"downloadUrl","token","userId","appDeadLine","needBindMobile","needAuth","authMessage"}}，
     * 失败时 {"success":"false","code":...}。
     *
     * @param token  上次登录的凭证，首次登录为空
     * @param mobile 绑定的手机号，可为空
     */
    public static void checkSdkPermission(String token, String mobile, RequestCallBack<String> callback) {
        // Unlike the other calls it sends no user_id, and the token is the previous login's, left
        // out when empty.
        RequestParams params = params();
        add(params, "token", token);
        // Mobile goes in the body, and only when given.
        if (!TextUtils.isEmpty(mobile)) {
            params.addBodyParameter("mobile", mobile);
        }
        send(HttpMethod.POST, "api/v1/users/login", params, callback);
    }

    /** 发送短信验证码：{"success":true|false,"data":说明} */
    public static void sendCode(String mobile, RequestCallBack<String> callback) {
        RequestParams params = userParams(UserManager.getUser().getUserID());
        // Added without the empty check, so an empty mobile is still sent.
        params.addBodyParameter("mobile", mobile);
        send(HttpMethod.POST, "api/v1/sms/code", params, callback);
    }

    /** 用验证码绑定手机号：成功时 data 为 {"userId"} */
    public static void bindMobile(String mobile, String code, RequestCallBack<String> callback) {
        RequestParams params = userParams(UserManager.getUser().getUserID());
        params.addBodyParameter("mobile", mobile);
        // Both values go in the body with no empty check.
        params.addBodyParameter("code", code);
        send(HttpMethod.POST, "api/v1/users/mobile", params, callback);
    }

    /** 确认本机授权：{"success":true|false} */
    public static void addAuth(RequestCallBack<String> callback) {
        // Sends only the user fields, with no extra parameters.
        send(HttpMethod.POST, "api/v1/users/auth", userParams(UserManager.getUser().getUserID()), callback);
    }

    /** 在线资源目录：{"data":目录,"url_prefix":资源地址前缀} */
    public static void getOnlineMeta(String fileType, String bookID, RequestCallBack<String> callback) {
        RequestParams params = withBook(bookID);
        // Unlike add(), this and the other direct query parameters are added even when empty.
        params.addQueryStringParameter("type", fileType);
        send(HttpMethod.GET, "api/v1/online/meta", params, callback);
    }

    /** 在线资源地址：{"url","subtitle"} */
    public static void getOnlineUrl(String fileType, String bookID, String path, RequestCallBack<String> callback) {
        RequestParams params = withBook(bookID);
        params.addQueryStringParameter("type", fileType);
        // The path selects one resource listed in the online meta catalogue.
        params.addQueryStringParameter("path", path);
        send(HttpMethod.GET, "api/v1/online/url", params, callback);
    }

    /** 某页的离线数据 */
    public static void getOfflineData(String fileType, String bookID, String page, RequestCallBack<String> callback) {
        RequestParams params = withBook(bookID);
        params.addQueryStringParameter("type", fileType);
        // The page number is sent as text exactly as given.
        params.addQueryStringParameter("page", page);
        send(HttpMethod.GET, "api/v1/offline/page", params, callback);
    }
}
