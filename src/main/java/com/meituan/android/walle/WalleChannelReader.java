/*
 * Reads the app's packaging channel from its own installed APK. getApkPath takes the source
 * directory from ApplicationInfo, getChannelInfo passes that file to ChannelReader, and getChannel
 * falls back to a caller-supplied default when no channel info is found. A failure while reading
 * the path is swallowed and yields null.
 */
package com.meituan.android.walle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

public final class WalleChannelReader {

    @Nullable
    public static String getChannel(@NonNull Context context) {
        // Passes null as the default, so this overload returns null when the APK carries no
        // channel info.
        return getChannel(context, null);
    }

    @Nullable
    public static String getChannel(@NonNull Context context, @NonNull String defaultChannel) {
        // The default survives only when no channel info is found; if info exists, its channel is
        // returned even when that value is null.
        String channel = defaultChannel;
        ChannelInfo channelInfo = getChannelInfo(context);
        if(channelInfo != null) {
            channel = channelInfo.getChannel();
        }

        return channel;
    }

    @Nullable
    public static ChannelInfo getChannelInfo(@NonNull Context context) {
        ChannelInfo channelInfo = null;
        String sourceDir = getApkPath(context);
        // A null or empty path skips reading the APK, so the method returns null.
        if(!TextUtils.isEmpty(sourceDir)) {
            channelInfo = ChannelReader.get(new File(sourceDir));
        }

        return channelInfo;
    }

    @Nullable
    private static String getApkPath(@NonNull Context context) {
        String sourceDir = null;

        try {
            ApplicationInfo pm = context.getApplicationInfo();
            if(pm != null) {
                sourceDir = pm.sourceDir;
            }
        } catch (Throwable e) {
            // 读取失败时返回 null
        }

        return sourceDir;
    }
}
