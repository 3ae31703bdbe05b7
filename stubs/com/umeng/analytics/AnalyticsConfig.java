/*
 * Stand-in for Umeng analytics' AnalyticsConfig (com.umeng.analytics: served, but its classes fail
 * JVM verification on JDK 17). The channel is the one the APK carries, read with the app's Walle
 * channel reader (null when the APK has none).
 */
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {

    public static String getChannel(Context context) {
        return com.meituan.android.walle.WalleChannelReader.getChannel(context);
    }
}
