package com.valletix.jalrorix.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.launcher.ARouter;
import com.galveren.flippedjxb.sdk.FlippedjxbConfig;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.ienglish.entrance.Flippedjxb;
import com.easemob.easeui.KefuHelper;
import com.hyphenate.chat.ChatClient;
import com.jalrorix.commonlib.model.AppType;
import com.jalrorix.util.AppHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.http.HttpClientHolder;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.valletix.jalrorix.event.BackgroundEvent;
import com.valletix.jalrorix.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Method;

import jalrorix.booksdk.BookConfig;
import jalrorix.booksdk.BookManager;

/**
 * Makes ready what the screens take for granted: the server's address (the test environment's when
 * switched to it in the settings), the routes, the book reader's folders, the e-textbook SDK, the
 * service chat and the analytics.
 */
public class JalrorixApplication extends Application {
    private static final String TAG = "JalrorixApplication";

    /** The test environment's server address, used instead of the normal one when switched to. */
    public static final String DEV_BASE_URL_PROPERTY = "jalrorix.dev_base_url";
    /** The e-textbook SDK's server address; the app's own server when not set. */
    public static final String JXB_BASE_URL_PROPERTY = "jalrorix.jxb_base_url";

    /**
     * The route tables (the app's and ARouter's own). ARouter finds them by scanning the APK's dex
     * files, which finds nothing when the classes are not in an APK (as under Robolectric). Its
     * build plugin's way is taken instead: each table is registered by name before init, which
     * then skips the scan.
     */
    static final String[] ROUTE_TABLES = {
            "com.alibaba.android.arouter.routes.ARouter$$Root$$tlc",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$tlc",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$evaluation",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$evaluation",
            "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi",
            "com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi",
    };

    @Override
    public void onCreate() {
        super.onCreate();
        AppHelper.attach(this);
        String devUrl = System.getProperty(DEV_BASE_URL_PROPERTY);
        if (CommonUtils.isDevMode(this) && devUrl != null) {
            System.setProperty(HttpClientHolder.BASE_URL_PROPERTY, devUrl);
        }
        registerRouteTables();
        ARouter.init(this);
        BookManager.getInstance().configure(new BookConfig.BookConfigBuilder()
                .setBooksDir(AppUtils.getDownloadDir(this))
                .setCacheDir(getCacheDir())
                .setServerUrl(AppUtils.getApiHost(this))
                .setHttpClient(HttpClientHolder.getClient())
                .build());
        // the e-textbook SDK keeps its files in a "jxb" folder of the download folder, as the
        // settings' storage change sets it; it has no signing key of its own
        Flippedjxb.getInstance().initConfig(new FlippedjxbConfig.Builder()
                .setSavePath(new File(AppUtils.getDownloadDir(this), "jxb").getAbsolutePath()).build());
        SdkConfig.getInstance().setBaseUrl(System.getProperty(JXB_BASE_URL_PROPERTY, AppUtils.getApiHost(this)));
        SDKClient.getService(FlippedApi.class).saveCredentials("YOUR_JXB_APP_ID", "YOUR_JXB_APP_SECRET", null);
        ChatClient.getInstance().init(this, new ChatClient.Options()
                .setAppkey(CommonUtils.isDevMode(this) ? "YOUR_APP_KEY_TEST" : "YOUR_APP_KEY")
                .setTenantId("YOUR_TENANT_ID"));
        KefuHelper.getInstance().init(AppType.JALRORIX);
        SensorsDataAPI.startWithConfigOptions(this, new SAConfigOptions(AppUtils.getApiHost(this) + "/sa"));
        // the app is in the background while none of its screens is started
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                if (started++ == 0) {
                    EventBus.getDefault().post(new BackgroundEvent(false));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--started == 0) {
                    EventBus.getDefault().post(new BackgroundEvent(true));
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    static void registerRouteTables() {
        try {
            Method register = LogisticsCenter.class.getDeclaredMethod("register", String.class);
            register.setAccessible(true);
            for (String name : ROUTE_TABLES) {
                try {
                    Class.forName(name);
                    register.invoke(null, name);
                } catch (ClassNotFoundException e) {
                    Logger2.warn(TAG, "no route table " + name);
                }
            }
        } catch (ReflectiveOperationException e) {
            Logger2.error(TAG, "route tables not registered: " + e);
        }
    }
}
