package com.valletix.jalrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.android.arouter.exception.InitException;
import com.alibaba.android.arouter.launcher.ARouter;
import com.easemob.easeui.KefuHelper;
import com.example.evaluation.EvaluationActivity;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.jalrorix.commonlib.model.AppType;
import com.valletix.jalrorix.common.app.JalrorixApplication;
import com.valletix.jalrorix.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The manifest's Application makes the route tables known: a route opens its screen. */
    @Test
    public void applicationRegistersRouteTables() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(JalrorixApplication.class, app.getClass());
        restart(app);
        ARouter.getInstance().build("/jalrorixEvaluation/openEvaluation").withString(EvaluationActivity.EXTRA_URL, "u").navigation();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(EvaluationActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The start gives the e-textbook SDK its folder and server, and the service chat this app's type. */
    @Test
    public void applicationConfiguresTheSdks() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(new File(AppUtils.getDownloadDir(app), "jxb").getAbsolutePath() + File.separator,
                SdkConfig.getInstance().getStoragePath());
        assertTrue(SdkConfig.getInstance().getBaseUrl().startsWith(AppUtils.getApiHost(app)));
        assertEquals(AppType.JALRORIX, KefuHelper.getInstance().getAppType());
    }

    /** ARouter is one per process: an earlier test's app may hold it, so it starts again with this one. */
    public static void restart(Application app) {
        ARouter.openDebug();
        try {
            ARouter.getInstance().destroy();
        } catch (InitException notYet) {
            // nothing held it
        }
        app.onCreate();
    }
}
