/*
 * Static helpers that turn raw values into display text: byte counts into B/K/M/G sizes,
 * millisecond positions into clock strings, and the active connection into a label. formatTime
 * writes through one shared StringBuilder and Formatter, which every call reuses after clearing.
 */
package com.google.android.exoplayer.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.exoplayer2.C;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;

public class FormatUtil {

	private static StringBuilder formatBuilder = new StringBuilder();
	/**
	 * The formatter appends into formatBuilder, so reading the builder gives only what was
	 * formatted since it was last cleared.
	 */
	private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

	/**
	 * @Description 格式化文件大小
	 */
	public static String formatSize(long size) {
		// Sizes below 1024 keep their exact count, e.g. 512 gives "512B".
		if (size < 1024f) {
			return size + "B";
		} else if (size < 1024f * 1024f) {
			// The ".00" pattern always shows two decimals, e.g. 1536 gives 1.5, printed "1.50K".
			return new DecimalFormat(".00").format(size / 1024f) + "K";
		} else if (size < 1024f * 1024f * 1024f) {
			return new DecimalFormat(".00").format(size / (1024f * 1024f)) + "M";
		} else {
			return new DecimalFormat(".00").format(size / (1024f * 1024f * 1024f)) + "G";
		}
	}

	/**
	 * @Description 格式化时间
	 */
	public static String formatTime(long timeMs) {
		// an unset time is shown as zero
		timeMs = timeMs == C.TIME_UNSET ? 0 : timeMs;
		// Adding 500 before the integer divide rounds to the nearest second, e.g. 1499 becomes 1 s
		// and 1500 becomes 2 s.
		timeMs += 500;

		long totalSeconds = timeMs / 1000;
		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		// Hours do not wrap at a day, so 90,000,000 ms shows as "25:00:00".
		long hours = totalSeconds / 3600;

		// Without this reset, earlier results would stay in front of the new text.
		formatBuilder.setLength(0);
		// Under an hour the hours field is dropped, e.g. 65,000 ms gives "01:05".
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * @Description 获取当前网络连接状态
	 */
	public static String getNetworkType2(Context context) {
		String strNetworkType = "no network";

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// A missing or unavailable connection keeps the "no network" result.
		if (networkInfo != null && networkInfo.isAvailable()) {
			int networkType = networkInfo.getType();
			// Ethernet is tested first, and only on API 13 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				strNetworkType = "ETHERNET";
			} else if (networkType == ConnectivityManager.TYPE_WIFI) {
				strNetworkType = "WIFI";
			} else {
				// Any type other than Ethernet or Wi-Fi is graded by the telephony network type;
				// types not listed fall to the default label.
				int networkTypeDetail = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType();
				switch (networkTypeDetail) {
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					strNetworkType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					strNetworkType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					strNetworkType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					strNetworkType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					strNetworkType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					strNetworkType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
					strNetworkType = "4G";
					break;
				default:
					strNetworkType = "unkonw network";
					break;
				}
			}
		}
		return strNetworkType;
	}
}
