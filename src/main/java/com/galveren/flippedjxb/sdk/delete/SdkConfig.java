/*
 * Process-wide singleton holding the SDK's runtime settings: storage location, server address, app
 * credentials and device details. The host app fills it through the setters. HttpApi reads it when
 * building requests, and SignUtil reads the sign key when signing records. getConfig falls back to
 * a default FlippedjxbConfig on first use if none was set.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.os.Environment;

import com.galveren.flippedjxb.sdk.FlippedjxbConfig;

import java.io.File;

/**
 * SDK 运行设置：保存目录、服务器地址、接入凭证、设备标识。
 * 服务器地址（setBaseUrl）由接入应用设置，没有设置时所有请求都按未联网失败。
 */
public class SdkConfig {

    /**
     * 整本书（不分模块）下载时代替模块名的标记。
     */
    private static final String WHOLE_BOOK = "book";
    /**
     * 没有阅读权限的书本记的失效日期。
     */
    private static final String DEFAULT_DATE = "1970-01-01";

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static SdkConfig instance;

    private FlippedjxbConfig config;
    /**
     * Empty until setBaseUrl is called, so request URLs are then just the endpoint path, and the
     * page URLs are only "h5/...".
     */
    private String baseUrl = "";
    private String appId;
    private String appSecret;
    private String signKey;
    private String deviceId;
    private boolean pad;
    private String userCode;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public void setConfig(FlippedjxbConfig config) {
        this.config = config;
    }

    /**
     * @return 接入应用设置的配置；没有设置时保存在外部存储的 flippedjxb 目录
     */
    public FlippedjxbConfig getConfig() {
        if (config == null) {
            // The default is built once and kept until setConfig replaces it.
            config = new FlippedjxbConfig.Builder().setSavePath(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "flippedjxb").build();
        }
        return config;
    }

    /**
     * @return SDK 自己的数据库、日志和缓存所在目录
     */
    public String getStoragePath() {
        return getConfig().getSavePath();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 服务器地址，如 "https://host/"。
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public String getAboutUsUrl() {
        // Built from the current baseUrl, so it follows later setBaseUrl calls; the same holds for
        // getQuestionUrl.
        return baseUrl + "h5/about.html";
    }

    public String getQuestionUrl() {
        return baseUrl + "h5/question.html";
    }

    public void setCredentials(String appId, String appSecret, String signKey) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.signKey = signKey;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * @return 请求里的 app_id
     */
    public String getSdkId() {
        // Returns the same value as getAppId.
        return appId;
    }

    public String getSignKey() {
        return signKey;
    }

    /**
     * @return 当前用户的登录凭证
     */
    public String getSessionId() {
        // Reads the stored user's token on every call, so it follows re-logins.
        return UserManager.getUser().getToken();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isPad() {
        return pad;
    }

    public void setPad(boolean pad) {
        this.pad = pad;
    }

    /**
     * 登录时服务器给出的下载地址。
     */
    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getToken() {
        // Returns the whole-book marker "book", not a login token.
        return WHOLE_BOOK;
    }

    public String getDefaultDate() {
        return DEFAULT_DATE;
    }
}
