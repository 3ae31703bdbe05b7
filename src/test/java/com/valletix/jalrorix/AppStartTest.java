package com.valletix.jalrorix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.android.arouter.exception.InitException;
import com.alibaba.android.arouter.launcher.ARouter;
import com.example.evaluation.EvaluationActivity;
import com.valletix.jalrorix.common.app.JalrorixApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
