package com.jalrorix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.google.android.exoplayer.lib.FormatUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The network state, and plain file downloads.
 */
public class NetworkUtils {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Whether a network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Whether the connected network is Wi-Fi. */
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "WIFI", "ETHERNET", "2G", "3G", "4G"... or "no network" (the player library's one reading). */
    public static String getNetworkType(Context context) {
        return FormatUtil.getNetworkType2(context);
    }

    /**
     * Downloads a url into a file, through a ".tmp" file that replaces it only when complete.
     * False on an error answer or a failed transfer.
     */
    public static boolean downloadFile(OkHttpClient client, String url, File file) {
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful() || response.body() == null) {
                    return false;
                }
                InputStream in = response.body().byteStream();
                FileUtils.writeToFile(in, tmp);
            } finally {
                response.close();
            }
            return (!file.exists() || file.delete()) && tmp.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
    }
}
