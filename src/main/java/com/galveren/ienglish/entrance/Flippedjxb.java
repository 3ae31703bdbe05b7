package com.galveren.ienglish.entrance;

import android.content.Context;
import android.text.TextUtils;

import com.galveren.flippedjxb.sdk.FlippedjxbConfig;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.Listener.IUser;
import com.galveren.ienglish.proxy.ProxyFactory;

/**
 * 电子教材入口：getService(IFlipped.class) / getService(IUser.class) 返回 ProxyFactory 做的代理，
 * 调用由 ProxyHandler 分给 FlippedFacade、UserImpl 或 DefaultImpl。
 */
public class Flippedjxb {

    private static final ProxyFactory proxyFactory = new ProxyFactory();
    private static Flippedjxb instance;

    private Flippedjxb() {
    }

    public static synchronized Flippedjxb getInstance() {
        if (instance == null) {
            instance = new Flippedjxb();
        }
        return instance;
    }

    public static <T> T getService(Class<T> service) {
        return proxyFactory.getProxy(service);
    }

    /**
     * 配置书本保存目录
     */
    public void initConfig(FlippedjxbConfig config) {
        SDKClient.getService(FlippedApi.class).initConfig(config);
    }

    public static FileState getBookState(Context context, String bookID) {
        return getService(IFlipped.class).getBookState(context, bookID);
    }

    public static void syncBookInfo(Context context, String bookID) {
        getService(IFlipped.class).syncBookInfo(context, bookID);
    }

    /**
     * The app's user becomes the SDK's third ID. A changed (or emptied) one starts a new SDK user,
     * whose own user ID the next sync fetches; the same one keeps the user as it is.
     */
    public static void setUserID(String userID) {
        if (!TextUtils.equals(userID, SDKClient.getService(FlippedApi.class).getUser(null).getThirdID())) {
            getService(IUser.class).loginByPhoneAndUserID("", userID);
        }
    }
}
