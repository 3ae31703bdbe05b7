/*
 * Keeps one process-wide list of weak references to registered activities, so the list never keeps
 * an activity alive. Each addActivity first drops entries whose activity was collected or is
 * finishing, then appends. Registering the same activity twice stores it twice.
 */
package com.galveren.flippedjxb.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 记下电子书各页面，页面关闭后自动除去。
 */
public class SDKAppManager {

    private static final SDKAppManager MANAGER = new SDKAppManager();

    private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static SDKAppManager getManager() {
        return MANAGER;
    }

    public synchronized void addActivity(Activity activity) {
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity a = it.next().get();
            if (a == null || a.isFinishing()) {
                it.remove();
            }
        }
        activities.add(new WeakReference<Activity>(activity));
    }
}
